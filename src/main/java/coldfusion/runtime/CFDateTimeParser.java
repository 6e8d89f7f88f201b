/*
 * Falls back from DateUtils to a strict match of the trimmed text against a few time-of-day
 * patterns; the first pattern that reads the whole text wins.
 */
package coldfusion.runtime;

import coldfusion.util.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date and time strings that CFML accepts as dates: the forms DateUtils knows, and a time
 * of day alone, which falls on the OLE zero day (December 30, 1899). Text that is no date gives null.
 */
public final class CFDateTimeParser
{
    /**
     * The 24-hour forms come first. "3:30 PM" fails "HH:mm" because parsing stops before " PM", so
     * it falls through to "hh:mm a".
     */
    private static final String[] TIME_PATTERNS = { "HH:mm:ss", "HH:mm", "hh:mm:ss a", "hh:mm a", "h:mm a" };

    private CFDateTimeParser()
    {
    }

    public static Date parseDateTime(String s)
    {
        if (s == null)
            return null;
        try {
            return DateUtils.parseDateTime(s);
        } catch (IllegalDateArgumentException e) {
            String text = s.trim();
            for (String pattern : TIME_PATTERNS) {
                // A new format is made for each attempt, so no SimpleDateFormat instance is shared
                // between calls or threads.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd " + pattern, Locale.US);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = format.parse("1899-12-30 " + text, pos);
                // 11 is the length of the "1899-12-30 " prefix, so the index check accepts only a
                // match that uses all of the text; "10:30 foo" is rejected by every pattern.
                if (d != null && pos.getIndex() == text.length() + 11)
                    return d;
            }
            return null;
        }
    }
}
