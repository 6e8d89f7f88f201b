/*
 * Error for using a non-struct value as a scope; it records the value's class name, or the text
 * null when the value is null.
 */
package coldfusion.runtime;

/**
 * A value of type {typeName} cannot be used as a scope. Only structs and scopes can be used here.
 */
public class ScopeCastException extends ExpressionException
{
    public String typeName;

    public ScopeCastException(Object value) {
        this.typeName = value == null ? "null" : value.getClass().getName();
    }
}
