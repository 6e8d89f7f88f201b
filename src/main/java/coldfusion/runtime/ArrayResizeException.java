package coldfusion.runtime;

/**
 * The array could not be resized. Only one-dimensional arrays can be resized to a larger size.
 */
public class ArrayResizeException extends ExpressionException
{
}
