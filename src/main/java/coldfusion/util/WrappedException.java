/*
 * Interface for exceptions that expose the throwable they wrap through getRootCause.
 */
package coldfusion.util;

/**
 * An exception that carries another throwable as its cause, so that NeoException.unwrap can reach
 * the throwable that really went wrong.
 */
public interface WrappedException
{
    Throwable getRootCause();
}
