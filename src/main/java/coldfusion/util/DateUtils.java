/*
 * Parses date strings by trying a fixed list of SimpleDateFormat patterns in order and returning
 * the first that reads the whole text. Before the loop, parseDateTime unwraps ODBC braces and
 * rewrites a trailing Z as an offset. compareDate reduces a comparison to its sign.
 */
package coldfusion.util;

import coldfusion.runtime.IllegalDateArgumentException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the runtime: parsing the date strings that the engine itself writes (JSON,
 * ODBC and ISO 8601 forms, and the usual US forms) and comparing dates.
 */
public class DateUtils
{
    /** True when the JVM's default locale is an English one, so English month names are native. */
    public static final boolean IS_ENGLISH_DEFAULT_LOCALE =
            Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());

    /** Tried in order; each must consume the whole (trimmed) string. */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd", "MMMM, dd yyyy HH:mm:ss Z", "MMMM, dd yyyy HH:mm:ss", "MMMM, dd yyyy",
        "MMMM dd, yyyy HH:mm:ss", "MMMM dd, yyyy", "MMM dd, yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE MMM dd HH:mm:ss zzz yyyy", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy hh:mm a",
        "MM/dd/yyyy"
    };

    private DateUtils()
    {
    }

    /**
     * Parses a date-time string; an ODBC literal such as {ts '2024-04-20 10:00:00'} is read by its
     * inner text. Throws IllegalDateArgumentException when no known form fits.
     */
    public static Date parseDateTime(String s)
    {
        String text = s.trim();
        // Example: {ts '2024-04-20 10:00:00'} leaves 2024-04-20 10:00:00. Braces without a quoted
        // part are kept as they are and go on to the patterns.
        if (text.startsWith("{") && text.endsWith("}")) {
            int open = text.indexOf('\'');
            int close = text.lastIndexOf('\'');
            if (open != -1 && close > open)
                text = text.substring(open + 1, close).trim();
        }
        // The T at index 10 limits this to ISO forms like 2024-04-20T10:00:00Z, which becomes
        // 2024-04-20T10:00:00+00:00 so that the offset patterns read it as UTC.
        if (text.endsWith("Z") && text.indexOf('T') == 10)
            text = text.substring(0, text.length() - 1) + "+00:00";
        for (String pattern : PATTERNS) {
            // A new format is built for each attempt because SimpleDateFormat keeps mutable state
            // and isn't thread-safe; Locale.US fixes month and day names to English.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects values such as month 13 instead of rolling them into the next
            // year.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(text, pos);
            // Requiring the position at the end of the text stops a pattern from accepting just a
            // prefix, for example yyyy-MM-dd matching the start of a full timestamp.
            if (d != null && pos.getIndex() == text.length())
                return d;
        }
        throw new IllegalDateArgumentException(s);
    }

    /** -1, 0 or 1 as d1 is before, at the same time as, or after d2 (to the millisecond). */
    public static int compareDate(Date d1, Date d2)
    {
        // signum pins the result to -1, 0 or 1 whatever magnitude compareTo returns; a null date
        // throws.
        return Integer.signum(d1.compareTo(d2));
    }
}
