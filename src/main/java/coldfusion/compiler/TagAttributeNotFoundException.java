/*
 * Parse error recording a tag name and an attribute it does not have; it is built from names
 * alone, without a source token.
 */
package coldfusion.compiler;

/**
 * The tag {tagName} has no attribute {attribute}.
 */
public class TagAttributeNotFoundException extends ParseException
{
    public String tagName;

    public String attribute;

    TagAttributeNotFoundException(String tagName, String attribute)
    {
        this.tagName = tagName;
        this.attribute = attribute;
    }
}
