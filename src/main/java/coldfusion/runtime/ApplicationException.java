/*
 * A general CFML application error, built with or without a wrapped cause.
 */
package coldfusion.runtime;

/**
 * An application error occurred. The operation could not be completed.
 */
public class ApplicationException extends NeoException
{
    public ApplicationException() {
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
