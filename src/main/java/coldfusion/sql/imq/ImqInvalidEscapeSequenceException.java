/*
 * Takes the escape character as a char and stores it as a one-character String for the
 * {escapeChar} placeholder.
 */
package coldfusion.sql.imq;

/**
 * The LIKE pattern has an invalid escape sequence: its escape character {escapeChar} must be followed by %, _ or the escape character itself.
 */
public class ImqInvalidEscapeSequenceException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String escapeChar;

    public ImqInvalidEscapeSequenceException(char escapeChar)
    {
        this.escapeChar = String.valueOf(escapeChar);
    }
}
