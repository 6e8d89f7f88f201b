/*
 * Reports a custom serializer that failed. The cause must not be null, since its message, or its
 * text when there is none, becomes the reason.
 */
package coldfusion.runtime;

/**
 * The custom serializer {serializer} could not be used. {reason}
 */
public class InvalidSerializerException extends ApplicationException
{
    public String serializer;
    public String reason;


    public InvalidSerializerException(String serializer, Throwable cause) {
        super(cause);
        this.serializer = serializer;
        this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
}
