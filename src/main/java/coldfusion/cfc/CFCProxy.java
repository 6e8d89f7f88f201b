/*
 * Gives Java code a handle on one component instance and runs its functions inside the ColdFusion
 * runtime. The constructor resolves the file into a TemplateProxy. invoke then either calls that
 * proxy directly or runs the target's filter chain against a FusionContext. When the thread has no
 * current page context, the private Call class builds one, makes it current, and restores the
 * previous one in end(). The context's returnValue carries the function's result out of the chain.
 */
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Calls the functions of a component from Java. A proxy stands for one instance of the component
 * in a file, created (its pseudo-constructor run) when the proxy is made; this-scope defaults the
 * component does not set itself are added to it. A call runs in the current request when there is
 * one, otherwise in a context made for the call (with the given or a dummy request and response),
 * through the filter chain of getComponentFilterChain, and returns the function's result. Unless
 * calls are direct, the function's output goes to the given stream or the request's output.
 */
public class CFCProxy
{
    protected TemplateProxy template;
    protected final String path;
    private final boolean directInvoke;
    private boolean applicationExecution = true;

    public CFCProxy(String path) throws Throwable
    {
        this(path, null, false);
    }

    public CFCProxy(String path, Map thisDefaults, boolean directInvoke) throws Throwable
    {
        // The path is made canonical so the stored path is absolute; a missing file or a directory
        // fails here.
        File file = new File(path).getCanonicalFile();
        if (!file.isFile())
            throw new TemplateProxyFactory.ComponentNotFoundException(path);
        this.path = file.getPath();
        this.directInvoke = directInvoke;
        FusionContext current = FusionContext.getCurrent();
        // With no current page context, a Call is built only to resolve the file, and the finally
        // ends it even if resolving throws.
        if (current != null && current.pageContext != null) {
            template = TemplateProxyFactory.resolveFile(current.pageContext, file);
        } else {
            Call call = new Call(null, null, null);
            try {
                template = TemplateProxyFactory.resolveFile(call.context.pageContext, file);
            } finally {
                call.end();
            }
        }
        // Defaults only fill keys the component left unset: if the component sets x=1 and the
        // defaults hold x=2 and y=3, x stays 1 and y becomes 3.
        if (thisDefaults != null) {
            for (Iterator i = thisDefaults.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (!template.containsKey(e.getKey()))
                    template.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The this scope of the proxy's component instance.
     */
    public Map getThisScope()
    {
        return template;
    }

    /**
     * Whether calls run in the component's application (getApplicationName).
     */
    public void setApplicationExecution(boolean b)
    {
        // The flag is only stored here; this class never reads it when calling.
        this.applicationExecution = b;
    }

    public boolean isApplicationExecution()
    {
        return applicationExecution;
    }

    /**
     * The application the component's functions run in: that of the current request.
     */
    protected String getApplicationName()
    {
        FusionContext ctx = FusionContext.getCurrent();
        // Yields null when the thread has no current context.
        return ctx == null ? null : ctx.getApplicationName();
    }

    /**
     * A function of the component (private ones included), or null.
     */
    public Object getMethod(String name)
    {
        return template.resolveMethod(name, true);
    }

    /**
     * Calls methodName of target's component with args. Without a current request the call gets
     * a context of its own, over request and response (dummy ones when null), its output going to
     * out (or the response).
     */
    public Object invoke(String methodName, Object[] args, HttpServletRequest request, HttpServletResponse response,
            OutputStream out, CFCProxy target) throws Throwable
    {
        FusionContext current = FusionContext.getCurrent();
        // The direct path depends on target's flag, not this proxy's. It skips the filter chain
        // and the output flush, and applies only inside a current request.
        if (target.directInvoke && current != null && current.pageContext != null)
            return target.template.invoke(methodName, args, current.pageContext);
        Call call = current != null && current.pageContext != null ? null : new Call(request, response, out);
        FusionContext ctx = call == null ? current : call.context;
        // The caller's returnValue is put back afterwards, so a call made within a running request
        // does not overwrite a value the request set.
        Object saved = ctx.returnValue;
        try {
            // The filter chain leaves the function's result in ctx.returnValue, which is read
            // before the finally restores it.
            target.getComponentFilterChain(methodName, args).invoke(ctx);
            return ctx.returnValue;
        } finally {
            ctx.returnValue = saved;
            if (call != null) {
                try {
                    // Output is buffered without bound, so it is flushed to out or the response
                    // before end() releases the page context.
                    call.context.pageContext.getCFOutput().flush();
                } finally {
                    call.end();
                }
            }
        }
    }

    /**
     * The filters a call runs through; the last is the CFCProxyFilter that calls the function.
     */
    protected FusionFilter getComponentFilterChain(String methodName, Object[] args) throws Throwable
    {
        // A single filter with no successor runs the function on this proxy.
        return new CFCProxyFilter(null, this, methodName, args);
    }

    /**
     * A context for a call made outside any request, current on this thread until end().
     */
    private final class Call
    {
        final FusionContext context = new FusionContext();
        private final FusionContext previous;

        Call(HttpServletRequest request, HttpServletResponse response, OutputStream out) throws IOException
        {
            // A dummy request is built over the component's path; without a stream, the dummy
            // response writes to a stream that discards everything.
            HttpServletRequest req = request != null ? request : new DummyHttpServletRequest(path);
            HttpServletResponse resp = response != null ? response
                    : new DummyHttpServletResponse(out != null ? out : OutputStream.nullOutputStream());
            context.setServletObjects(null, req, resp);
            context.setPagePath(path);
            context.SymTab_initForRequest(false);
            // The context is made current before the page context is initialized; end() later
            // reaches that page context through context.pageContext.
            previous = FusionContext.setCurrent(context);
            new NeoPageContext().initialize(null, req, resp, null, false, JspWriter.UNBOUNDED_BUFFER, true);
        }

        void end()
        {
            // Releasing comes first, then the thread's earlier context (possibly null) becomes
            // current again.
            context.pageContext.release();
            FusionContext.setCurrent(previous);
        }
    }
}
