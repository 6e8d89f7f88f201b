/*
 * Base for exceptions whose CFML type is a name each subclass supplies through getType; they can
 * be built with a cause or without one.
 */
package coldfusion.runtime;

/**
 * An error of a named CFML type occurred. A cfcatch block matches it by the exact type name that
 * getType returns, or by the type any.
 */
public abstract class AdvancedCFException extends NeoException
{
    public AdvancedCFException() {
    }

    public AdvancedCFException(Throwable cause) {
        super(cause);
    }

    /**
     * The CFML type name that cfcatch matches against.
     */
    public abstract String getType();
}
