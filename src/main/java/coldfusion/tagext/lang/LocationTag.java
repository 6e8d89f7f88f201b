/*
 * Builds the redirect target, replaces the page's response with a bare redirect, and stops the
 * request by throwing AbortException, so nothing after the tag runs and doEndTag is never reached.
 * The order is fixed: the status code is checked first and the token appended next. The commit
 * state is then checked before any output is cleared, and only after that are the status and the
 * Location header set.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.NoOperScope;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.util.Map;

/**
 * cflocation: redirects the browser to url (status statusCode, 302 by default, one of 300 to 307)
 * and ends the request; what the page wrote is dropped (after cfflush it can't redirect: an
 * error). With addToken (the default) the session's or client's urltoken (CFID, CFTOKEN) is added
 * to the url's query string when the application keeps one.
 */
public class LocationTag extends GenericTag
{
    private String url;
    private boolean addToken = true;
    private int statusCode = HttpServletResponse.SC_FOUND;

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setAddToken(boolean addToken)
    {
        this.addToken = addToken;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        if (statusCode < 300 || statusCode > 307)
            throw new IllegalAttributeValueException("cflocation", "statuscode", "it must be from 300 to 307");
        String target = url;
        // SESSION is tried before CLIENT, and the loop stops at the first non-empty token, so at
        // most one token is added; with addToken false the loop body never runs.
        for (int i = 0; addToken && i < 2; i++) {
            // a scope the application doesn't keep is a NoOperScope, which refuses to be read
            Map scope = ((NeoPageContext) pageContext).SymTab_findBuiltinScope(i == 0 ? "SESSION" : "CLIENT");
            Object token = scope == null || scope instanceof NoOperScope ? null : scope.get("urltoken");
            if (token != null && !"".equals(token)) {
                // before a #fragment, which the browser keeps to itself
                int hash = target.indexOf('#') < 0 ? target.length() : target.indexOf('#');
                String base = target.substring(0, hash);
                // Example: a.cfm?b=2#top with token T becomes a.cfm?b=2&T#top, and a.cfm with no
                // query becomes a.cfm?T.
                target = base + (base.indexOf('?') < 0 ? "?" : "&") + token + target.substring(hash);
                break;
            }
        }
        // A committed response has already sent its status and headers, so a redirect can no
        // longer be set; this is checked before anything is cleared.
        if (pageContext.getResponse().isCommitted())
            throw new PageFlushedException(target);
        CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
        try {
            // Dropping the buffered output leaves the redirect response with no body from the
            // page.
            if (cfout != null)
                cfout.clearBuffer();
        } catch (IOException e) {
            throw new JspException(e);
        }
        HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
        response.setStatus(statusCode);
        response.setHeader("Location", target);
        throw new AbortException();
    }

    /**
     * The tag cflocation cannot redirect to {url}: the page has already been flushed (cfflush).
     */
    public static class PageFlushedException extends ApplicationException
    {
        public String url;

        public PageFlushedException(String url)
        {
            this.url = url;
        }
    }

    public void release()
    {
        url = null;
        addToken = true;
        statusCode = HttpServletResponse.SC_FOUND;
        super.release();
        // onTagEnd runs here because doStartTag always ends by throwing; the reset restores the
        // defaults, addToken true and status 302.
        onTagEnd();
    }
}
