/*
 * Parse error recording the name of a tag that could not be resolved; it carries no source token.
 */
package coldfusion.compiler;

/**
 * The tag {tagName} is not a known tag.
 *
 * It is neither a tag of the tag library nor a custom tag (cf_) nor a tag of an imported prefix.
 */
public class TagInfoNotFoundException extends ParseException
{
    public String tagName;

    TagInfoNotFoundException(String tagName)
    {
        this.tagName = tagName;
    }
}
