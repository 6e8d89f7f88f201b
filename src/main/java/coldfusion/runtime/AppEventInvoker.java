/*
 * Runs the lifecycle event handlers of an application component, such as onApplicationStart,
 * onRequestStart, onError and onSessionEnd, through the inherited proxy, which is built with the
 * default application settings from getAppThisDefaults. Request-scoped events go through private
 * helpers that clear the context's remoting flag for the call, restore it afterwards, and skip
 * handlers the component lacks. Those helpers either turn the handler's return value into a
 * boolean or pass it back raw. Most public event methods let AbortException through unchanged and
 * wrap other failures in an EventHandlerException naming the event. For scheduler events the
 * invoke helper runs only onApplicationStart and onError, reporting success for the rest without
 * calling them.
 */
package coldfusion.runtime;

import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.CFCProxyFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.log.CFLogs;
import coldfusion.util.FastHashtable;
import coldfusion.util.RuntimeWrapper;

import java.util.Map;

public class AppEventInvoker extends CFCProxy {

    /**
     * When set through setmAppName this name overrides the inherited application name; null falls
     * back to it.
     */
    private String mAppName = null; 
    
    private static final String ONAPPSTART = "onApplicationStart";

    private static final String ONERROR   = "onError";

    /**
     * Builds the default application settings handed to the proxy constructor: timeouts and client
     * storage come from AppHelper, session and client management start off, and both cookie
     * settings start as empty structs.
     */
    static Map getAppThisDefaults()
    {
        FastHashtable tvBindings = new FastHashtable(10);
        tvBindings.put ("applicationtimeout", new Integer(coldfusion.runtime.AppHelper.getDefaultApplicationTimeout()));
        tvBindings.put ("sessionmanagement", false);
        tvBindings.put ("sessiontimeout", new Integer(coldfusion.runtime.AppHelper.getDefaultSessionTimeout()));
        tvBindings.put ("setdomaincookies", false);
        tvBindings.put ("clientmanagement", false);
        tvBindings.put ("clientstorage", AppHelper.getDefaultClientStorage());
        tvBindings.put ("setclientcookies", true);
        tvBindings.put ("loginstorage", "cookie");
        tvBindings.put ("scriptprotect", AppHelper.getScriptProtectList());
        tvBindings.put ("SESSIONCOOKIE", new Struct());
        tvBindings.put ("AUTHCOOKIE", new Struct());
        
        return (Map) tvBindings;
    }


    public AppEventInvoker(String path) throws java.lang.Throwable 
    {
        this(path, false);
    }
    
    public AppEventInvoker(String path, boolean directInvoke) throws java.lang.Throwable 
    {                
        super (path, AppEventInvoker.getAppThisDefaults(), directInvoke);
        setApplicationExecution(false);
    }

    @Override
    protected String getApplicationName() {
        if(mAppName != null)
            return mAppName;
        else
            return super.getApplicationName();
    }
    
    public void setmAppName(String appName) {
        mAppName = appName;
    }
    
    /**
     * Returns true when the handler is skipped for a scheduler event, is absent, returns null, or
     * returns a value that cannot be cast to boolean (that last case is logged as a warning). Only
     * an explicit false-like return gives false.
     */
    private boolean invoke (String method, Object[] args, FusionContext fContext) throws Throwable
    {

        if (!isInvocationRequired(fContext,method)) {
            return true;
        }

        boolean rc = false;

        boolean remoting = false;

        // The value returned by setIsRemoting is what the finally block puts back, so the caller's
        // remoting state survives a handler that throws.
        remoting = fContext.setIsRemoting(remoting);

        try {
            if (isMethodPresent(method)) {
                Object retval = template.invoke(method, args, fContext.pageContext);
                try {
                    rc = coldfusion.runtime.Cast._boolean(retval == null ? Boolean.TRUE : retval);
                
                } catch (coldfusion.runtime.Cast.BooleanConversionException e) {
                    CFLogs.APPLICATION_LOG.warn("Error processing the return value from "+method+": "+e.getMessage(), e);
                    rc = true;
                }
            } else {
                rc = true;
            }
            
        } finally {
            fContext.setIsRemoting(remoting);
        }
        
        return rc;
    }

    /**
     * Returns the handler's raw result, or null when it is absent. Unlike invoke it has no
     * scheduler check, so these handlers also run for scheduler events.
     */
    private Object invokeWithReturn (String method, Object[] args, FusionContext fContext) throws Throwable
    {
        Object retval = null;
        boolean remoting = false;
        remoting = fContext.setIsRemoting(remoting);
        try {
            if (isMethodPresent(method)) {
                retval = template.invoke(method, args, fContext.pageContext);
            }
            
        } finally {
            fContext.setIsRemoting(remoting);
        }
        
        return retval;
    }
    
    /**
     * Invokes the onMissingTemplate handler; returns false when the handler is absent.
     */
    private boolean invokeMissingTemplate (String method, Object[] args, FusionContext fContext) throws Throwable
    {
        boolean rc = false; // By default the missing template is not handled
        boolean remoting = false;

        remoting = fContext.setIsRemoting(remoting);

        try {
            if (isMethodPresent(method)) {
                Object retval = template.invoke(method, args, fContext.pageContext);
                try {
                    // A null or non-boolean return counts as handled (true), while an absent
                    // handler gives false. There is no scheduler check here.
                    rc = coldfusion.runtime.Cast._boolean(retval == null ? Boolean.TRUE : retval);
                
                } catch (coldfusion.runtime.Cast.BooleanConversionException e) {
                    CFLogs.APPLICATION_LOG.warn("Error processing the return value from "+method+": "+e.getMessage(), e);
                    rc = true;
                }
            } else {
                rc = false;
            }
            
        } finally {
            fContext.setIsRemoting(remoting);
        }
        
        return rc;
    }


    /**
     * Invokes an authentication handler; returns false when the handler is absent
     * or does not return a boolean value.
     */
    private boolean invokeAuthenticate (String method, Object[] args, FusionContext fContext) throws Throwable
    {
        boolean rc = false;
        boolean remoting = false;

        remoting = fContext.setIsRemoting(remoting);

        try {
            if (isMethodPresent(method)) {
                Object retval = template.invoke(method, args, fContext.pageContext);
                // Unlike invoke, this helper denies by default: a null return, or one that cannot
                // be cast to boolean, leaves the result false.
                if (retval != null) {
                    try {
                        rc = coldfusion.runtime.Cast._boolean(retval);
                    } catch (coldfusion.runtime.Cast.BooleanConversionException e) {
                        CFLogs.APPLICATION_LOG.warn("Error processing the return value from "+method+": "+e.getMessage(), e);
                        rc = false;
                    }
                }
            }
        } finally {
            fContext.setIsRemoting(remoting);
        }

        return rc;
    }

    public boolean isMethodPresent(String name)
    {
        // The lookup result is cast to UDFMethod, so a method entry of another type would raise
        // ClassCastException here.
        UDFMethod m = (UDFMethod) super.getMethod(name);
        return (m != null);
    }
    
    public boolean onApplicationStart(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {
        try {
            // The boolean from the handler is returned to the caller; a skipped or absent handler
            // gives true.
            boolean rc =  invoke(ONAPPSTART,args,fContext);
            return rc;
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e,ONAPPSTART);
        }
    }

    /**
     * Runs without a FusionContext, through the inherited six-argument invoke. Unlike the request
     * events it logs the failure with the current page path, if a context exists on this thread,
     * before wrapping it.
     */
    public void onApplicationEnd(Object[] args)
        throws java.lang.Throwable
    {
        try
        {
            if (isMethodPresent("onApplicationEnd")) {
                invoke("onApplicationEnd",args, null, null, null, this);
            }
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            String pPath = (FusionContext.getCurrent() != null) ? FusionContext.getCurrent().getPagePath() : null;
            CFLogs.APPLICATION_LOG.error(new ExceptionFilter.ApplicationExceptionWrapper(e, pPath).getMessage(), e);
            throw new coldfusion.runtime.EventHandlerException (e, "onApplicationEnd");
        }
    }

    public boolean onRequestStart(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {

        try
        {
            // A false result from the handler is passed to the caller unchanged.
            boolean rc = invoke("onRequestStart", args, fContext);
            return rc;
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e, "onRequestStart");
        }
    }

    public void onRequest(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {
        try
        {
            // The boolean result of invoke is ignored; only exceptions reach the caller.
            invoke("onRequest", args, fContext);
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            // An abort wrapped in a RuntimeWrapper is unwrapped and rethrown as is.
            if (e instanceof coldfusion.util.RuntimeWrapper &&
                ((coldfusion.util.RuntimeWrapper)e).getRootCause() != null &&
                ((coldfusion.util.RuntimeWrapper)e).getRootCause() instanceof coldfusion.runtime.AbortException) {
                throw ((coldfusion.util.RuntimeWrapper)e).getRootCause();
            }
            throw new coldfusion.runtime.EventHandlerException (e, "onRequest");
        }
    }
    
    public Object OnCfcRequest(Object[] args, FusionContext fContext)
    throws java.lang.Throwable
    {
        Object result = null;
        
        try
        {
            // null is returned both when the handler is absent and when it returns nothing.
            result = invokeWithReturn("OnCfcRequest", args, fContext);
            return result;
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            
            throw new coldfusion.runtime.EventHandlerException (e, "OnCfcRequest");
        }
    }
    
    public Object OnRESTRequest(Object[] args, FusionContext fContext)
    throws java.lang.Throwable
    {
        Object result = null;
        
        try
        {
            // Same contract as OnCfcRequest: the handler's raw value, or null when it is absent.
            result = invokeWithReturn("OnRESTRequest", args, fContext);
            return result;
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e, "OnRESTRequest");
        }
    }

    public void onRequestEnd(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {
        try
        {
            invoke ("onRequestEnd", args, fContext);
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            
            throw new coldfusion.runtime.EventHandlerException (e, "onRequestEnd");
        }
    }

    public boolean onWebsocketAuthenticate(Object[] args, FusionContext fContext) 
        throws java.lang.Throwable 
    {
        try
        {
            // Any Exception, checked or runtime, propagates unchanged; only other Throwables, such
            // as Errors, are wrapped.
            return invokeAuthenticate("onWSAuthenticate", args, fContext);
        }
        catch (Exception a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e, "onWSAuthenticate");
        }
    }
    
    public void onAbort(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {

        try
        {
            // Skipped for scheduler events, like the other handlers that go through invoke.
            invoke("onAbort", args, fContext);
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            
            throw new coldfusion.runtime.EventHandlerException (e, "onAbort");
        }
    }

    public boolean onMissingTemplate(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {
        try
        {
           
            // Returns false only when the component has no onMissingTemplate handler or the
            // handler returns a false-like value.
            boolean rc = invokeMissingTemplate("onMissingTemplate", args, fContext);
            return rc;
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e, "onMissingTemplate");
        }
    }

    public void onSessionStart(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {

        try
        {
            // Like onRequestStart but with its result discarded; skipped for scheduler events.
            invoke("onSessionStart", args, fContext);
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            throw new coldfusion.runtime.EventHandlerException (e, "onSessionStart");
        }
    }


    /**
     * Same flow as onApplicationEnd: no FusionContext, and failures are logged before being
     * wrapped.
     */
    public void onSessionEnd(Object[] args)
        throws java.lang.Throwable
    {

        try
        {
            if (isMethodPresent("onSessionEnd")) {
                invoke("onSessionEnd", args, null, null, null, this);
            }
        }
        catch (coldfusion.runtime.AbortException a)
        {
            throw a;
        }
        catch (Throwable e)
        {
            String pPath = (coldfusion.filter.FusionContext.getCurrent() != null) ? coldfusion.filter.FusionContext.getCurrent().getPagePath() : null;
            CFLogs.APPLICATION_LOG.error(new ExceptionFilter.ApplicationExceptionWrapper(e, pPath).getMessage(), e);
            throw new coldfusion.runtime.EventHandlerException (e, "onSessionEnd");
        }
    }

    /**
     * Context-free variant: no scheduler check, and exceptions from the handler propagate without
     * wrapping.
     */
    public void onError(Object[] args)
        throws java.lang.Throwable
    {
        if (isMethodPresent(ONERROR)) {
            invoke(ONERROR,args, null, null, null, this);
        }
    }
    
    public void onError(Object[] args, FusionContext fContext)
        throws java.lang.Throwable
    {
        invoke(ONERROR,args,fContext);
        // For scheduler requests the original error is rethrown after the handler runs; args[0]
        // must be a Throwable or the cast fails with ClassCastException.
        if (SchedulerRequestDetection.isSchedulerRequest(fContext)) {
            throw (Throwable)args[0];
        }
    }

    /* 
     * Marks the CFCProxyFilter in the chain as an application event invocation.
     */
    
    @Override
    protected FusionFilter getComponentFilterChain(String methodName, Object[] args) throws Throwable 
    {
        // Walks the chain through next and flags only the first CFCProxyFilter found. The head of
        // the chain is returned unchanged.
        FusionFilter filter = super.getComponentFilterChain(methodName, args);
        
        FusionFilter tmpFilter = filter;
        
        while (tmpFilter != null) {
            
            if (tmpFilter instanceof CFCProxyFilter) {
                ((CFCProxyFilter)tmpFilter).setAppEvenInvoker(true);
                break;
            }
            tmpFilter = tmpFilter.next;
        }
        
        return filter;
    }
    
    /**
     * Outside scheduler events every handler runs. For a scheduler event only onApplicationStart
     * and onError run; for example onRequestStart gives false, and invoke then returns true
     * without calling it.
     */
    private boolean isInvocationRequired(FusionContext fContext, String methodName) {
        /*
           if it's scheduler event except "onApplicationStart" & "onError"
           just return false.
        */
        if (!fContext.isSchedulerEvent() || ONAPPSTART.equals(methodName) || ONERROR.equals(methodName)) {
            return true;
        }
        
        // otherwise, return false.
        return false;
    }
}
