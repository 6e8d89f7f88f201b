/*
 * Keeps the wrapped throwable both as the standard cause and in its own field for getRootCause.
 */
package coldfusion.util;

/**
 * Carries a checked throwable through code that may only throw unchecked ones. Its message is the
 * message of the wrapped throwable, and NeoException.unwrap reaches that throwable through
 * getRootCause.
 */
public class RuntimeWrapper extends RuntimeException implements WrappedException
{
    private static final long serialVersionUID = 1L;

    private final Throwable rootCause;

    public RuntimeWrapper(Throwable rootCause)
    {
        super(rootCause == null ? null : rootCause.getMessage(), rootCause);
        this.rootCause = rootCause;
    }

    public Throwable getRootCause()
    {
        return rootCause;
    }

    /**
     * Prints as the wrapped throwable, so logs show its class and message rather than this
     * wrapper's; a null cause falls back to the standard form.
     */
    public String toString()
    {
        return rootCause == null ? super.toString() : rootCause.toString();
    }
}
