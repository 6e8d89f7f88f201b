/*
 * Keeps a double together with its source text, and supplies a strict parser that checks text
 * against a regular expression before it reaches Double.valueOf.
 */
package coldfusion.runtime;

import java.util.regex.Pattern;

/**
 * A decimal number, with the text it was written as. parseDouble reads CFML's number syntax:
 * digits with an optional sign, decimal point and exponent ("1", "-2.5", ".5", "1e3"); Java's
 * other forms ("NaN", "Infinity", "1d", hexadecimal) are not numbers in CFML.
 */
public class CFDouble extends CFNumber
{
    private static final long serialVersionUID = 1L;

    /**
     * Matches "1.", "-2.5", ".5" and "+1e3". It rejects surrounding spaces, a lone ".", and "e5",
     * so none of these reaches Double.valueOf.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    public final double value;

    public CFDouble(String image, double value)
    {
        super(image);
        this.value = value;
    }

    /**
     * The narrowing casts truncate toward zero and saturate: 2.9 gives 2, and 1e20 gives
     * Integer.MAX_VALUE.
     */
    public int intValue() { return (int) value; }

    public long longValue() { return (long) value; }

    public float floatValue() { return (float) value; }

    public double doubleValue() { return value; }

    public boolean equals(Object o)
    {
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // Double.hashCode.
        return o instanceof CFDouble && Double.compare(((CFDouble) o).value, value) == 0;
    }

    public int hashCode()
    {
        return Double.hashCode(value);
    }

    /**
     * @throws NumberFormatException if s is not a number in CFML's syntax
     */
    public static double parseDouble(String s)
    {
        // With throwError true the null branch is never reached, so the unboxing here cannot meet
        // null.
        Double d = parseDouble(s, true);
        return d.doubleValue();
    }

    /**
     * The value of s, or null when s is not a number and throwError is false.
     */
    public static Double parseDouble(String s, boolean throwError)
    {
        if (s != null && NUMBER.matcher(s).matches()) {
            return Double.valueOf(s);
        }
        if (throwError) {
            throw new NumberFormatException("Not a number: " + s);
        }
        return null;
    }
}
