/*
 * Marks the page's CFOutput as inside an open cfoutput block before the query loop of QueryLoop
 * starts. doFinally unmarks it once the loop ends, even after an exception. counted pairs each
 * cfoutput(true) with exactly one cfoutput(false).
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.QueryLoop;

import jakarta.servlet.jsp.JspException;

/**
 * cfoutput: its body's #expressions# are written to the page, once, or once per row (or group) of
 * its query. While it runs the page's output counts it as an open cfoutput block (see
 * CFOutput.cfoutput). The encodefor attribute is applied by the compiler to each expression.
 */
public class OutputTag extends QueryLoop
{
    protected String encodefor;
    /**
     * True only while this tag has counted itself open, so doFinally never closes a block it did
     * not open.
     */
    private boolean counted;

    public void setEncodefor(String format)
    {
        this.encodefor = format;
    }

    public String getTagPublicName()
    {
        return "cfoutput";
    }

    public int doStartTag() throws JspException
    {
        CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
        // Without a CFOutput nothing is counted, and the loop still runs.
        if (cfout != null) {
            cfout.cfoutput(true);
            counted = true;
        }
        return super.doStartTag();
    }

    public void doFinally()
    {
        if (counted) {
            // Cleared first, so a second doFinally call does not close the block again.
            counted = false;
            CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
            if (cfout != null)
                cfout.cfoutput(false);
        }
        super.doFinally();
    }

    public void release()
    {
        encodefor = null;
        super.release();
    }
}
