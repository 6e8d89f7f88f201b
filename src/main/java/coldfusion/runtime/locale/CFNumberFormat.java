/*
 * Parses a locale-formatted number string into a double, rejecting text that the locale's number
 * format cannot read in full.
 */
package coldfusion.runtime.locale;

import coldfusion.runtime.Cast;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Locale-aware number parsing: LSParseNumber reads numbers with the locale's decimal and grouping
 * separators ("1.234,5" in German is 1234.5).
 */
public class CFNumberFormat extends CFLocaleBase
{
    public static double LsParseNumber(String number, Locale locale)
    {
        if (number == null) {
            throw new Cast.NumberConversionException(null);
        }
        // Trailing text fails the whole-text check, so "12 kg" is an error, not 12.
        Object value = parseWhole(NumberFormat.getNumberInstance(locale), number);
        if (value == null) {
            throw new Cast.NumberConversionException(number);
        }
        // The format may give a Long or a Double; either becomes a double.
        return ((Number) value).doubleValue();
    }
}
