/*
 * Hands out each category's logger by delegating to Logger's own static lookup.
 */
package coldfusion.log;

/**
 * The server's logging as a service: the loggers of the log categories (see Logger for where
 * their files are written).
 */
public class LoggingService
{
    public Logger getLogger(String category)
    {
        return Logger.getLogger(category);
    }
}
