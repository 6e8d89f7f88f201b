/*
 * Error for using a non-array value as an array; it carries the value's fully qualified class
 * name.
 */
package coldfusion.runtime;

/**
 * A value of type {typeName} cannot be used as an array. Only arrays and lists can be used here.
 */
public class NonArrayException extends ExpressionException
{
    public String typeName;

    public NonArrayException(Class type) {
        this.typeName = type.getName();
    }
}
