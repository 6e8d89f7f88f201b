/*
 * Carries the value a delete looked for and did not find in the array.
 */
package coldfusion.runtime;

/**
 * The value {value} was not found in the array. Only a value that the array holds can be deleted.
 */
public class ArrayDeleteException extends ExpressionException
{
    public Object value;

    public ArrayDeleteException(Object value) {
        this.value = value;
    }
}
