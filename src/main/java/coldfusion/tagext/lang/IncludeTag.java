/*
 * Resolves the template to one file, runs it in the current page context through runPage, and then
 * lets the rest of the page go on. A leading / or \ maps the path through the page context's real
 * path, and any other path is taken beside the calling page. An unmapped or missing file raises
 * MissingIncludeException before anything runs.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.MissingIncludeException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.io.File;
import java.io.IOException;

/**
 * cfinclude: runs another page here, in the including page's variables scope (and the local scope
 * of the function it is in), writing where the including page writes. The template is a path
 * relative to the including page's folder, or, starting with /, a path under the web root or
 * under a mapping of the server.
 */
public class IncludeTag extends GenericTag
{
    private String template;

    public void setTemplate(String template)
    {
        this.template = template;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        File file;
        if (template.startsWith("/") || template.startsWith("\\")) {
            String real = getfContext().getRealPath(template, true);
            file = real == null ? null : new File(real);
        } else {
            file = new File(callingPageDir(), template);
        }
        if (file == null || !file.isFile())
            throw new MissingIncludeException(template);
        try {
            // The canonical form resolves .. steps, so sub/../a.cfm becomes a.cfm in the page's
            // folder; an IOException from it surfaces as a JspException.
            runPage(file.getCanonicalFile());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        template = null;
        super.release();
    }
}
