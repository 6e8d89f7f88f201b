/*
 * Parse error for an end tag with no opening tag, positioned at the end tag's token, whose image
 * becomes tagName (null when the token is null).
 */
package coldfusion.compiler;

/**
 * The end tag {tagName} has no matching start tag.
 */
public class UnmatchedEndTagException extends ParseException
{
    public String tagName;

    UnmatchedEndTagException(Token tag)
    {
        super(tag);
        this.tagName = (tag == null) ? null : tag.image;
    }
}
