/*
 * The base of errors raised while evaluating expressions. The cause constructor wraps whatever
 * stopped the evaluation.
 */
package coldfusion.runtime;

/**
 * An error occurred while evaluating an expression. The expression could not be evaluated.
 */
public class ExpressionException extends NeoException
{
    public ExpressionException() {
    }

    public ExpressionException(Throwable cause) {
        super(cause);
    }
}
