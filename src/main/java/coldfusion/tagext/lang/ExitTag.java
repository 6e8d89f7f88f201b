/*
 * Implements cfexit by throwing, never by returning, so doEndTag never runs. Inside a ModuleTag,
 * the ExitException carries the method up to ModuleTag.runTemplate, which returns it as the pass's
 * result. Anywhere else a plain AbortException ends the request.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AbortException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

/**
 * cfexit: in a custom tag's template, leaves the template (ExitException, which the ModuleTag that
 * runs it takes): exitTag goes on after the custom tag's end tag, exitTemplate goes on with its
 * body in start mode and after its end tag in end mode, and loop, in end mode, runs its body and
 * the template again. Outside a custom tag it ends the request as cfabort does.
 */
public class ExitTag extends GenericTag
{
    private String method = "exitTag";

    public void setMethod(String method)
    {
        this.method = method;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        if (findAncestorWithClass(this, ModuleTag.class) == null)
            throw new AbortException();
        throw new ExitException(method);
    }

    public void release()
    {
        method = "exitTag";
        super.release();
        // onTagEnd runs here because doStartTag never returns normally, which leaves release as
        // the only later step; method goes back to its default so a reused handler starts clean.
        onTagEnd();
    }

    /**
     * The custom tag template was left with cfexit method="{method}".
     */
    public static class ExitException extends AbortException
    {
        public String method;

        public ExitException(String method)
        {
            this.method = method;
        }
    }
}
