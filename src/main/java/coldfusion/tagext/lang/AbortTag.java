/*
 * Always ends the request by throwing. An AbortException is thrown normally, or a CustomException
 * of type Application when showError is set.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.CustomException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

/**
 * cfabort: the request ends here with what the page has written so far (AbortException, which no
 * cfcatch takes). With showError the request ends instead with an Application error of that
 * message.
 */
public class AbortTag extends GenericTag
{
    private String showError;

    public void setShowError(String message)
    {
        this.showError = message;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // The error type is Application and its message is the showError text.
        if (showError != null)
            throw new CustomException("Application", showError, "", "", null);
        // doStartTag never returns normally, and its int result is never produced.
        throw new AbortException();
    }

    public void release()
    {
        showError = null;
        super.release();
        onTagEnd();
    }
}
