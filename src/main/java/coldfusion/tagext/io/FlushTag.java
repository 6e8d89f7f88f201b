/*
 * Flushes the page's CFOutput at the tag. When a positive interval is given, it also sets that
 * output's flush interval so that later output is flushed as it grows.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;

/**
 * cfflush: sends what the page has written so far to the browser (the response is then
 * committed). With interval, the page's output is sent again whenever that many more characters
 * have been written.
 */
public class FlushTag extends GenericTag
{
    /**
     * -1 means no interval, and any value of zero or below leaves the output's interval unchanged.
     */
    private int interval = -1;

    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
        try {
            // With no CFOutput on the page, the tag does nothing.
            if (cfout != null) {
                cfout.flush();
                // The flush happens before the interval is set, so output written before the tag
                // is sent at once.
                if (interval > 0)
                    cfout.setFlushInterval(interval);
            }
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
        interval = -1;
        super.release();
    }
}
