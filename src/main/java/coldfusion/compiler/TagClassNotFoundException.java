/*
 * Parse error wrapping the failure that kept a tag handler class from loading, with the tag name
 * and class name taken from its TagInfo.
 */
package coldfusion.compiler;

import jakarta.servlet.jsp.tagext.TagInfo;

/**
 * The handler class of the tag {tagName} could not be loaded.
 */
public class TagClassNotFoundException extends ParseException
{
    public String tagName;

    public String className;

    TagClassNotFoundException(Throwable cause, TagInfo tagInfo)
    {
        super(cause);
        // A null TagInfo leaves both names null.
        this.tagName = (tagInfo == null) ? null : tagInfo.getTagName();
        this.className = (tagInfo == null) ? null : tagInfo.getTagClassName();
    }
}
