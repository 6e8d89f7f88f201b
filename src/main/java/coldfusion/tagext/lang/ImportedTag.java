/*
 * Reuses CustomTag's template lookup, with the imported folder as uri, and adds the prefix the
 * folder was imported under so the public name reads prefix:name, for example ui:button.
 */
package coldfusion.tagext.lang;

/**
 * A tag of a folder of CFML templates imported with cfimport (prefix:name runs name.cfm of the
 * folder) as a custom tag.
 */
public class ImportedTag extends CustomTag
{
    protected String prefix;
    protected boolean isCFTag;

    /**
     * The tag's name, the imported folder, the prefix it was imported under, and whether the name
     * is also the name of a built-in tag.
     */
    public void setName(String name, String uri, String prefix, boolean isCFTag)
    {
        // This goes through CustomTag.setName, so a leading cf_ is stripped here too.
        setName(name, uri);
        this.prefix = prefix;
        this.isCFTag = isCFTag;
    }

    public String getTagPublicName()
    {
        return prefix + ":" + tagName;
    }

    public void release()
    {
        prefix = null;
        isCFTag = false;
        super.release();
    }
}
