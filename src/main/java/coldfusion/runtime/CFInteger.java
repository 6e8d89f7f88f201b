/*
 * An int-valued CFNumber whose conversions all widen from int.
 */
package coldfusion.runtime;

/**
 * A whole number that fits in an int, with the text it was written as.
 */
public class CFInteger extends CFNumber
{
    private static final long serialVersionUID = 1L;

    public final int value;

    public CFInteger(String image, int value)
    {
        super(image);
        this.value = value;
    }

    public int intValue() { return value; }

    public long longValue() { return value; }

    /**
     * A float holds ints exactly only up to 2^24, so 16777217 becomes 16777216.0.
     */
    public float floatValue() { return value; }

    public double doubleValue() { return value; }

    public boolean equals(Object o)
    {
        // Only another CFInteger can be equal, so a CFLong or CFDouble with the same value is not.
        return o instanceof CFInteger && ((CFInteger) o).value == value;
    }

    public int hashCode()
    {
        return Integer.hashCode(value);
    }
}
