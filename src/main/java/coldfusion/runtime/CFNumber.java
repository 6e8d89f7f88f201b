/*
 * Base for the number wrappers: it stores the source text that toString returns, while subclasses
 * hold the value and define equality.
 */
package coldfusion.runtime;

/**
 * A number as it was written in a page: its value together with its text (image), which is what
 * the number prints as.
 */
public abstract class CFNumber extends Number
{
    private static final long serialVersionUID = 1L;

    public final String image;

    protected CFNumber(String image)
    {
        this.image = image;
    }

    public String toString()
    {
        return image;
    }
}
