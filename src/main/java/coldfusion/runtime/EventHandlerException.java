/*
 * Wraps an error thrown in an application event handler. It names the handler and takes the
 * cause's message, or its text when there is none, as the reason.
 */
package coldfusion.runtime;

/**
 * An error occurred in the application event handler {eventName}. {reason}
 */
public class EventHandlerException extends ApplicationException
{
    public String eventName;
    public String reason;


    public EventHandlerException(Throwable cause, String eventName) {
        super(cause);
        this.eventName = eventName;
        this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
}
