/*
 * Applies only the settings that were given. An attribute that was not set stays null or -1, and
 * doStartTag skips it. enableCfoutputOnly reaches the page's CFOutput only when the page has one,
 * and requestTimeout goes to RequestMonitor.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestMonitor;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

/**
 * cfsetting: enableCfoutputOnly="true" turns on the dropping of text written outside cfoutput
 * blocks and "false" takes one true back, so the setting nests (CFOutput); requestTimeout gives
 * the request a new time limit, in seconds from now (RequestMonitor). The server writes no
 * debugging output, so showDebugOutput has nothing to change.
 */
public class SettingTag extends GenericTag
{
    /**
     * Boxed so that null can be told apart from false, which takes back one earlier true.
     */
    private Boolean enableCfoutputOnly;
    private double requestTimeout = -1;

    public void setEnableCfoutputOnly(boolean on)
    {
        this.enableCfoutputOnly = on;
    }

    public void setShowDebugOutput(boolean show)
    {
    }

    public void setRequestTimeout(double seconds)
    {
        this.requestTimeout = seconds;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
        if (enableCfoutputOnly != null && cfout != null)
            cfout.setEnableCfoutputOnly(enableCfoutputOnly);
        // The timeout is rounded up to whole seconds, so 2.1 becomes 3, and 0 is passed on as 0.
        if (requestTimeout >= 0)
            RequestMonitor.overrideRequestTimeout((long) Math.ceil(requestTimeout));
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        enableCfoutputOnly = null;
        requestTimeout = -1;
        super.release();
    }
}
