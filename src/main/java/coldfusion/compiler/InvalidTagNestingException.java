package coldfusion.compiler;

/**
 * The tag {tagName} must be nested inside a {parentTag} tag.
 *
 * For example cfelse outside cfif, or cfcatch outside cftry.
 */
public class InvalidTagNestingException extends ParseException
{
    public String tagName;

    public String parentTag;

    InvalidTagNestingException(Token tag, String parentTag)
    {
        super(tag);
        this.tagName = tag.image;
        this.parentTag = parentTag;
    }
}
