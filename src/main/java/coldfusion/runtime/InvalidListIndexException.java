/*
 * Reports a list index outside 1 to the list's length, and names the list function that received
 * it, so the message can show all three values.
 */
package coldfusion.runtime;

/**
 * Invalid list index {index} in {functionName}. The index must be between 1 and {length}, the number of elements in the list.
 */
public class InvalidListIndexException extends ExpressionException
{
    public String functionName;
    public int index;
    public int length;

    public InvalidListIndexException(String functionName, int index, int length) {
        this.functionName = functionName;
        this.index = index;
        this.length = length;
    }
}
