/*
 * Unchecked counterpart of ServiceException with the same three constructors, for failures thrown
 * through methods that declare no checked exception.
 */
package coldfusion.server;

/**
 * A service refused a request (a bad setting, a missing entry) or failed where no checked
 * exception may be thrown.
 */
public class ServiceRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(String message)
    {
        super(message);
    }

    public ServiceRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ServiceRuntimeException(Throwable cause)
    {
        // The message is the cause's toString (class name and message); a null cause gives a null
        // message and no cause.
        super(cause == null ? null : cause.toString(), cause);
    }
}
