/*
 * Records the start and end of a range that ArraySet rejected, for the error message.
 */
package coldfusion.runtime;

/**
 * The range {start} to {end} is not valid for ArraySet. The start index must be at least 1 and not greater than the end index.
 */
public class ArraySetRangeException extends ExpressionException
{
    public int start;
    public int end;

    public ArraySetRangeException(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
