/*
 * Passes one argument to the nearest enclosing InvokeTag when its start tag runs; the tag never
 * evaluates a body of its own. With no enclosing InvokeTag it fails at once. Every field is reset
 * in release because a JSP container may reuse one handler for the next use of the tag.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

/**
 * Tag handler for cfinvokeargument: an argument (name and value) of the cfinvoke it is written in;
 * with omit="yes" the argument is left out.
 */
public class InvokeArgumentTag extends GenericTag
{
    private String name;
    private Object value;
    private boolean omit;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void setOmit(boolean omit)
    {
        this.omit = omit;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // findAncestorWithClass walks up the parent chain, so a cfinvokeargument nested in other
        // tags inside cfinvoke still finds the cfinvoke.
        InvokeTag invoke = (InvokeTag) findAncestorWithClass(this, InvokeTag.class);
        if (invoke == null)
            throw new InvokeArgumentOutsideInvokeException();
        if (!omit)
            invoke.setArgument(name, value);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        name = null;
        value = null;
        omit = false;
        super.release();
    }

    /**
     * cfinvokeargument can only be used inside cfinvoke.
     */
    public static class InvokeArgumentOutsideInvokeException extends ApplicationException
    {
    }
}
