package coldfusion.compiler;

import jakarta.servlet.jsp.tagext.TagInfo;

/**
 * The tag {tagName} has no attribute {attribute}.
 */
public class TagAttributeNotFoundException extends ParseException
{
    public String tagName;

    public String attribute;

    TagAttributeNotFoundException(TagInfo tagInfo, String attribute)
    {
        this.tagName = (tagInfo == null) ? null : tagInfo.getTagName();
        this.attribute = attribute;
    }
}
