/*
 * index is the element's 1-based position, as NumericListMetricCallable passes i + 1.
 */
package coldfusion.runtime;

/**
 * The array element at position {index} is not numeric. This function needs an array of numbers.
 */
public class ValueNotNumericException extends ExpressionException
{
    public int index;

    public ValueNotNumericException(int index) {
        this.index = index;
    }
}
