/*
 * Parse error naming a tag and the attribute it lacks, positioned at the tag's token.
 */
package coldfusion.compiler;

/**
 * The tag {tagName} requires the attribute {attribute}.
 */
public class RequiredAttributeException extends ParseException
{
    public String tagName;

    public String attribute;

    RequiredAttributeException(Token tag, String attribute)
    {
        super(tag);
        // A null tag leaves tagName null instead of failing while the error is built.
        this.tagName = (tag == null) ? null : tag.image;
        this.attribute = attribute;
    }
}
