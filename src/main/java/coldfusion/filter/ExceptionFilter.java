/*
 * Sits outermost in the filter chain and turns any uncaught error into an HTML error response.
 * invoke unwraps the error, ignores cfabort, reports the error to the request monitor and logs it
 * with its page through ApplicationExceptionWrapper. It then either appends to output already
 * flushed or resets the response to a fresh 500. The location comes from a parse error's line or
 * the first tag-context frame.
 */
package coldfusion.filter;

import coldfusion.compiler.AbstractParseException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.NeoException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * The outermost filter of a page request: an error that nothing in the page caught is logged and
 * answered with status 500 and a page giving its message, its detail and the page (and line) it
 * occurred in; after cfflush has sent part of the page, that text follows what was sent. cfabort
 * is not an error: the request ends with what the page has written.
 */
public class ExceptionFilter extends FusionFilter
{
    public ExceptionFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable
    {
        try {
            next.invoke(context);
        } catch (Throwable t) {
            Throwable error = NeoException.unwrap(t);
            // An abort leaves the response as the page wrote it, with its status untouched.
            if (error instanceof AbortException)
                return;
            coldfusion.monitor.event.RequestMonitorEventProcessor.onError(error);
            HttpServletResponse response = context.getResponse();
            // With no response to write to, the original throwable goes on to the caller.
            if (response == null)
                throw t;
            ApplicationExceptionWrapper wrapper = new ApplicationExceptionWrapper(error, context.getPagePath());
            // The log entry carries the message with the page path appended by
            // ApplicationExceptionWrapper.
            if (context.getServletContext() != null)
                context.getServletContext().log(wrapper.getMessage(), error);
            if (response.isCommitted()) {
                // the page was flushed (cfflush): the error follows what it wrote
                if (context.pageContext != null && context.pageContext.getCFOutput() != null)
                    context.pageContext.getCFOutput().flush();
            } else {
                // Buffered page output is discarded, and reset clears headers and status, so the
                // error page replaces the partial page rather than following it.
                if (context.pageContext != null && context.pageContext.getCFOutput() != null)
                    context.pageContext.getCFOutput().clearBuffer();
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/html;charset=UTF-8");
            }
            PrintWriter w = response.getWriter();
            w.print("<html><head><title>Error</title></head><body><h2>" + escape(wrapper.getErrorMessage()) + "</h2>");
            String detail = error instanceof NeoException ? ((NeoException) error).getDetail() : null;
            if (detail != null && detail.length() > 0)
                w.print("<p>" + escape(detail) + "</p>");
            String where = context.getPagePath();
            List frames = ExceptionScope.tagContext(error);
            // A parse error with a known line wins over the tag context, and its page file, when
            // known, replaces the request's page path. Otherwise the first tag-context frame gives
            // Template and Line.
            if (error instanceof AbstractParseException && ((AbstractParseException) error).getLine() > 0) {
                // a translation error names the page it is in and its line there
                AbstractParseException pex = (AbstractParseException) error;
                where = (pex._getPageFile() != null ? pex._getPageFile().getPath() : where) + ": line " + pex.getLine();
            } else if (!frames.isEmpty())
                where = ((Map) frames.get(0)).get("Template") + ": line " + ((Map) frames.get(0)).get("Line");
            // Without a page path or a frame, the location paragraph is left out.
            if (where != null)
                w.print("<p>The error occurred in " + escape(where) + "</p>");
            w.print("</body></html>");
            w.flush();
        }
    }

    private static String escape(String s)
    {
        // & is replaced first so the entities the later replacements produce are not escaped
        // twice: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * An error together with the page it occurred in, for the logs.
     */
    public static class ApplicationExceptionWrapper extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        private final String pagePath;

        public ApplicationExceptionWrapper(Throwable cause, String pagePath)
        {
            // Because the unwrapped error is stored, getCause returns the real error whatever
            // wrapper was passed in.
            super(NeoException.unwrap(cause));
            this.pagePath = pagePath;
        }

        /**
         * The error's own message (its class name when it has none).
         */
        public String getErrorMessage()
        {
            Throwable t = getCause();
            return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        }

        public String getMessage()
        {
            // For example, message "x" on page /a.cfm gives "x (in /a.cfm)".
            return pagePath == null ? getErrorMessage() : getErrorMessage() + " (in " + pagePath + ")";
        }
    }
}
