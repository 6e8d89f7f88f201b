/*
 * Holds an exact decimal together with its trimmed source text, which is what it prints as.
 */
package coldfusion.runtime;

import java.math.BigDecimal;

/**
 * A number too large for a double (read from JSON, for example), kept exactly with the text it
 * was written as.
 */
public class CFBigDecimal extends BigDecimal
{
    private static final long serialVersionUID = 1L;

    private final String image;

    public CFBigDecimal(String image)
    {
        super(image.trim());
        this.image = image.trim();
    }

    public String toString()
    {
        // Returns the trimmed text instead of BigDecimal's own form, so "0.0000001" does not print
        // as "1E-7".
        return image;
    }
}
