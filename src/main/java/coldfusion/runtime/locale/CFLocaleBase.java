/*
 * Provides a shared parsing helper for the locale-aware functions, plus the error raised for
 * unreadable date and time strings.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.ExpressionException;

import java.text.Format;
import java.text.ParsePosition;

/**
 * Base of the locale-aware (LS) functions: parsing that must use up the whole text.
 */
public abstract class CFLocaleBase
{
    /**
     * The value of text read with format, or null when format cannot read all of it (surrounding
     * white space aside).
     */
    protected static Object parseWhole(Format format, String text)
    {
        String s = text.trim();
        ParsePosition position = new ParsePosition(0);
        // parseObject with a position reports failure by returning null rather than by throwing.
        Object value = format.parseObject(s, position);
        // The position shows how far the format read. For "12abc" it stops at 2 of 5, so partial
        // reads are rejected; trimming first lets " 12 " pass.
        if (value == null || position.getIndex() != s.length()) {
            return null;
        }
        return value;
    }

    /**
     * {dateTime} is an invalid date or time string. Use a date and time in a format of the current
     * locale.
     */
    public static class InvalidDateTimeException extends ExpressionException
    {
        public String dateTime;

        public InvalidDateTimeException(String dateTime)
        {
            this.dateTime = dateTime;
        }
    }
}
