/*
 * Checked failure of a service, carrying a message, a cause or both, which callers must catch or
 * declare.
 */
package coldfusion.server;

/**
 * A service could not start, stop, load or store its settings.
 */
public class ServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ServiceException(Throwable cause)
    {
        // With only a cause, the message is the cause's toString (class name and message); a null
        // cause gives a null message.
        super(cause == null ? null : cause.toString(), cause);
    }
}
