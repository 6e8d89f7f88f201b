/*
 * Error for a failed search operation, which can wrap the underlying cause through NeoException.
 */
package coldfusion.runtime;

/**
 * A search engine error occurred. The search operation could not be completed.
 */
public class SearchEngineException extends NeoException
{
    public SearchEngineException() {
    }

    public SearchEngineException(Throwable cause) {
        super(cause);
    }
}
