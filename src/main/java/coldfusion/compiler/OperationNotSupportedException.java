/*
 * An error for an increment or decrement of a reference that holds no value; variable takes the
 * token's image, or null without a token, for the message.
 */
package coldfusion.compiler;

/**
 * The increment or decrement operator cannot be applied to {variable}.
 *
 * Only a variable or member that holds a value can be incremented; a container in the middle of
 * a reference cannot.
 */
public class OperationNotSupportedException extends ParseException
{
    public String variable;

    OperationNotSupportedException(Token t)
    {
        super(t);
        variable = (t == null) ? null : t.image;
    }
}
