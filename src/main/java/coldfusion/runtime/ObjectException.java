/*
 * Error for object creation or member use, which can wrap the underlying cause through
 * NeoException.
 */
package coldfusion.runtime;

/**
 * An error occurred while using an object. The object could not be created or its member could not be used.
 */
public class ObjectException extends NeoException
{
    public ObjectException() {
    }

    public ObjectException(Throwable cause) {
        super(cause);
    }
}
