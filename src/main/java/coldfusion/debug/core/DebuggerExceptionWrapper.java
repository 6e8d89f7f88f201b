/*
 * An unchecked exception that ends a request the line debugger stopped. The static check rethrows
 * it from the catch-target lookup, so it passes every cfcatch.
 */
package coldfusion.debug.core;

/**
 * Thrown by the line debugger to end the request it stopped (the debugging session was ended or
 * the user asked to stop). No cfcatch may handle it: throwDebuggerWrapperException, which the
 * catch-target lookup calls, throws it on instead.
 */
public class DebuggerExceptionWrapper extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DebuggerExceptionWrapper(String reason)
    {
        super(reason);
    }

    /** Throws t on when it is the debugger's stop; does nothing otherwise. */
    public static void throwDebuggerWrapperException(Throwable t)
    {
        // Any other throwable, and null, return normally.
        if (t instanceof DebuggerExceptionWrapper)
            throw (DebuggerExceptionWrapper) t;
    }
}
