/*
 * Reports an index outside 1 to the array's length. pop and shift on an empty array raise it with
 * length 0.
 */
package coldfusion.runtime;

/**
 * The index {index} is out of range for an array of length {length}. Array indexes start at 1 and end at the length of the array.
 */
public class InvalidArrayIndexException extends ExpressionException
{
    public int index;
    public int length;

    public InvalidArrayIndexException(int index, int length) {
        this.index = index;
        this.length = length;
    }
}
