/*
 * Records the out-of-range swap position together with the array's length at that time.
 */
package coldfusion.runtime;

/**
 * The position {position} is outside the array, whose length is {length}. Swap positions must be between 1 and the length of the array.
 */
public class ArraySwapRangeException extends ExpressionException
{
    public int position;
    public int length;

    public ArraySwapRangeException(int position, int length) {
        this.position = position;
        this.length = length;
    }
}
