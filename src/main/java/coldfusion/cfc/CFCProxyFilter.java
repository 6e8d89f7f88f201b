/*
 * Runs a function on a CFCProxy's component as the last step of a filter chain. When the proxy is
 * set for application execution, the context's application name becomes the proxy's for the call
 * and is put back afterward. setAppEvenInvoker must be called before invoke; it chooses between
 * resolving the handler directly and calling through the template. The result is stored in
 * context.returnValue before any next filter runs.
 */
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.UDFMethod;

/**
 * The last filter of a call made through a CFCProxy: it calls the function on the proxy's
 * component instance and leaves the result in the context's returnValue. A call of an application
 * event handler (onRequestStart...) reaches the component's private functions too and calls the
 * handler itself; other calls go through the instance, so only its public functions are reached
 * (or its onMissingMethod).
 */
public class CFCProxyFilter extends FusionFilter
{
    private final CFCProxy proxy;
    private final String methodName;
    private final Object[] args;
    private boolean appEventInvoker;

    public CFCProxyFilter(FusionFilter next, CFCProxy proxy, String methodName, Object[] args)
    {
        super(next);
        this.proxy = proxy;
        this.methodName = methodName;
        // A null argument array becomes an empty one, so both call paths below always get an
        // array.
        this.args = args == null ? new Object[0] : args;
    }

    public void setAppEvenInvoker(boolean b)
    {
        this.appEventInvoker = b;
    }

    public void invoke(FusionContext context) throws Throwable
    {
        // Saved before any change so the finally block can restore the caller's application name
        // even when the call throws.
        String appName = context.getApplicationName();
        if (proxy.isApplicationExecution())
            context.setApplicationName(proxy.getApplicationName());
        try {
            if (appEventInvoker) {
                // When no handler of that name resolves, returnValue is set to null and no error
                // is raised.
                UDFMethod handler = proxy.template.resolveMethod(methodName, true);
                context.returnValue = handler == null ? null
                        : handler.invoke(proxy.template, methodName, proxy.template.page, args);
            } else {
                context.returnValue = proxy.template.invoke(methodName, args, context.pageContext);
            }
            // Any next filter already sees returnValue set by the call above.
            if (next != null)
                next.invoke(context);
        } finally {
            if (proxy.isApplicationExecution())
                context.setApplicationName(appName);
        }
    }
}
