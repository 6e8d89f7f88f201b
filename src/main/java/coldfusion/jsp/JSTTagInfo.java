/*
 * Describes a template-based tag as a TagInfo with no handler class, so
 * JRunTagLibraryInfo.getTagClass throws ClassNotFoundException for it.
 */
package coldfusion.jsp;

import jakarta.servlet.jsp.tagext.TagAttributeInfo;
import jakarta.servlet.jsp.tagext.TagInfo;
import jakarta.servlet.jsp.tagext.TagLibraryInfo;

/**
 * A tag that is a CFML template rather than a handler class: a cf_ custom tag (no library; the
 * template is found by name) or a tag of a folder imported with cfimport (the library's URI is the
 * folder). It takes any attribute and may have a body.
 */
public class JSTTagInfo extends TagInfo
{
    public JSTTagInfo(String tagName, TagLibraryInfo taglib)
    {
        super(tagName, null, "JSP", null, taglib, null, new TagAttributeInfo[0]);
    }
}
