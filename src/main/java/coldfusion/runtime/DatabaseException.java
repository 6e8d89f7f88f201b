/*
 * Marks a database operation that failed, optionally wrapping the error that caused it.
 */
package coldfusion.runtime;

/**
 * A database error occurred. The database operation could not be completed.
 */
public class DatabaseException extends NeoException
{
    public DatabaseException() {
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }
}
