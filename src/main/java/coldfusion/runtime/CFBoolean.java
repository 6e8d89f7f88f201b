/*
 * Pairs a truth value with the text it was written as; it prints as that text but compares by
 * truth value alone.
 */
package coldfusion.runtime;

import java.io.Serializable;

/**
 * A boolean as it was written ("yes", "true", "1"...): its truth value together with its text
 * (image), which is what it prints as.
 */
public class CFBoolean implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final String image;
    public final boolean value;

    public CFBoolean(String image, boolean value)
    {
        this.image = image;
        this.value = value;
    }

    public boolean equals(Object o)
    {
        // Equality ignores image, so "yes" and "true" are equal; hashCode also uses only value,
        // which keeps the two consistent in hash maps.
        return o instanceof CFBoolean && ((CFBoolean) o).value == value;
    }

    public int hashCode()
    {
        return Boolean.hashCode(value);
    }

    public String toString()
    {
        return image;
    }
}
