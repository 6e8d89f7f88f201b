/*
 * Carries the errors of query of queries parsing and evaluation as SQLExceptions. Each one has
 * either a message of its own or a wrapped NeoException, whose message stands in when none was
 * given.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.NeoException;

import java.sql.SQLException;

/**
 * The SQL of a query over the page's queries is invalid, names what the queries don't have, or
 * can't be evaluated. It is an SQLException, as a database's errors are; one made from a Query Of
 * Queries runtime error carries that error's message and is caused by it.
 *
 * @message Query Of Queries error: {message}
 */
public class imqException extends SQLException
{
    private static final long serialVersionUID = 1L;

    public imqException(String message)
    {
        super(message);
    }

    public imqException(NeoException cause)
    {
        // The message is left null so that getMessage falls back to the cause's message.
        super(null, cause);
    }

    /** The message given, or else that of the runtime error this one was made from. */
    public String getMessage()
    {
        String message = super.getMessage();
        return message == null && getCause() != null ? getCause().getMessage() : message;
    }
}
