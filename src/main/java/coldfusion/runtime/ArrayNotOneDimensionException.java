package coldfusion.runtime;

/**
 * The array must be one-dimensional. This function only works on one-dimensional arrays.
 */
public class ArrayNotOneDimensionException extends ExpressionException
{
}
