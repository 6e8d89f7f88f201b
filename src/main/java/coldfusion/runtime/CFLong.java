/*
 * A long-valued CFNumber; its conversions narrow or widen from long.
 */
package coldfusion.runtime;

/**
 * A whole number too large for an int, with the text it was written as.
 */
public class CFLong extends CFNumber
{
    private static final long serialVersionUID = 1L;

    public final long value;

    public CFLong(String image, long value)
    {
        super(image);
        this.value = value;
    }

    /**
     * Narrowing keeps the low 32 bits, so 4294967297 becomes 1.
     */
    public int intValue() { return (int) value; }

    public long longValue() { return value; }

    /**
     * float rounds values beyond 2^24, and double rounds values beyond 2^53.
     */
    public float floatValue() { return value; }

    public double doubleValue() { return value; }

    public boolean equals(Object o)
    {
        return o instanceof CFLong && ((CFLong) o).value == value;
    }

    public int hashCode()
    {
        return Long.hashCode(value);
    }
}
