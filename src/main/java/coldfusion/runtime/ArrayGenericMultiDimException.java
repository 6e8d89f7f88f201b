package coldfusion.runtime;

/**
 * Only an array one dimension lower can be added to a multi-dimensional array. Scalar values and arrays of another dimension are not allowed here.
 */
public class ArrayGenericMultiDimException extends ExpressionException
{
}
