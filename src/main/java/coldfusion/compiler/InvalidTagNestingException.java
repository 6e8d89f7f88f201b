/*
 * A parse error placed at the misplaced tag's token, naming that tag and the tag that must enclose
 * it.
 */
package coldfusion.compiler;

/**
 * The tag {tagName} must be nested inside a {parentTag} tag.
 *
 * Move the {tagName} tag into the body of a {parentTag} tag.
 */
public class InvalidTagNestingException extends ParseException
{
    public String tagName;

    public String parentTag;

    InvalidTagNestingException(Token tag, String parentTag)
    {
        super(tag);
        // The tag name is taken from the token's image as written.
        this.tagName = tag.image;
        this.parentTag = parentTag;
    }
}
