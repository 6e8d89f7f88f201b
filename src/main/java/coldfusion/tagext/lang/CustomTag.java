/*
 * Runs a cf_ custom tag through ModuleTag's start and end passes, changing only how the template
 * file is found. setName stores the bare tag name and an optional folder. findTemplate, which
 * ModuleTag.doStartTag calls, turns them into one .cfm file: with no folder the ModuleTag name
 * search applies, and with a folder only that folder is tried.
 */
package coldfusion.tagext.lang;

import java.io.File;

/**
 * A cf_ custom tag (cf_name): runs name.cfm as cfmodule does, looked for in the calling page's
 * folder and then the custom tag folder.
 */
public class CustomTag extends ModuleTag
{
    protected String tagName;
    protected String uri;

    /**
     * The tag's name (with or without its cf_ prefix) and the folder its template is in (null for
     * one found by name).
     */
    public void setName(String name, String uri)
    {
        // The prefix test ignores case, so CF_Greet and Greet both store Greet.
        this.tagName = name.regionMatches(true, 0, "cf_", 0, 3) ? name.substring(3) : name;
        this.uri = uri;
    }

    public String getTagPublicName()
    {
        return "cf_" + tagName;
    }

    protected File findTemplate()
    {
        if (uri == null)
            return findByName(tagName + ".cfm");
        File dir = new File(uri);
        if (!dir.isAbsolute() || !dir.isDirectory())
            dir = uri.startsWith("/") ? realPath(uri) : new File(callingPageDir(), uri);
        File f = dir == null ? null : anyCase(dir, tagName + ".cfm");
        if (f == null || !f.isFile())
            throw new TemplateNotFoundException(uri + "/" + tagName + ".cfm");
        return f.getAbsoluteFile();
    }

    public void release()
    {
        tagName = null;
        uri = null;
        super.release();
    }
}
