/*
 * Runs a closure body against scopes captured when it was created. The constructor records the
 * creating page's variables scope, its active function local scope and its static scope, and
 * builds a dummy component page whose page context the closure reuses. invoke picks between two
 * paths: parallel or cfthread calls use the caller's own page context and a cloned page, and all
 * other calls reuse the captured page context. Both paths swap the page path, static scope and
 * page context into the FusionContext, call runFunction, and undo those changes in finally through
 * restoreFusionContext, which pops the local and super scopes the path pushed.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.Iterator;

public abstract class Closure extends UDFMethod{
	/**
	 * isAnonymousClosure tests the closure name for this prefix.
	 */
	private final String ANONYMOUS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_";
    protected LocalScope functionScope;
    protected VariableScope varScope;
    protected NeoPageContext pageContext;
    protected CFPage invokePage;

    public Closure() {
        // The constructor needs a current FusionContext with a page context, since it reads that
        // context's scopes directly.
        final FusionContext fusionContext = FusionContext.getCurrent();
        final NeoPageContext npg = fusionContext.pageContext;
        varScope = npg.getVariableScope();
        // The dummy page, initialized against the top page context, gives the closure a page
        // context of its own; the creator's variables scope is then set into it below.
        invokePage = new CFClosureDummyComponent(npg.page);
        invokePage.initialize(npg.getTopPageContext(),null);
        pageContext = invokePage.pageContext;
        // This captured local scope becomes the parent of a ClosureLocalScope on each call, so the
        // body can read the creator's local variables.
        functionScope = npg.getActiveFunctionLocalScope();
        // a closure made in a component's function reads that component's STATIC scope
        staticScope = fusionContext.staticScope;
        if (varScope != null) {
        	pageContext.setVariableScope(varScope);
        }
    }

    public boolean isAnonymousClosure() {
        return getName().startsWith(ANONYMOUS_CLOSURE_PREFIX);
    }

    @Override
    public void invoke(final FusionContext context) throws Throwable {
        // Invoke thread-safe version for parallel calls or calls from CFML threads
        // to avoid shared pageContext modifications across threads
        if (context.isParallelCall() || isInvokedFromCFThread(context)) {
            invokeThreadSafe(context);
        } else {
            invokeDefault(context);
        }
    } 
    
    // uses the local NeoPageContext instead the shared one, to avoid threading issues
    private void invokeThreadSafe(final FusionContext context) throws Throwable {
        // The caller's page context is used here instead of the shared captured one, so concurrent
        // calls do not overwrite each other's state.
        final NeoPageContext threadLocalPageContext = context.pageContext;
        threadLocalPageContext.setFusionContext(context);

        // The caller's variables scope is saved because this page context is borrowed and must get
        // it back in finally.
        final VariableScope originalVarScope = threadLocalPageContext.getVariableScope();
        if (varScope != null) {
            threadLocalPageContext.setVariableScope(varScope);
        }
        if (superScope != null) {
            threadLocalPageContext.pushSuperScope(superScope);
        }

        String oldPagePath = context.getPagePath();
        context.setPagePath(this.getPagePath());
        // The caller's static scope and page context are saved here and restored in finally, even
        // when runFunction throws.
        StaticScope callerStatic = context.staticScope;
        context.staticScope = staticScope;
        NeoPageContext oldPageContext = context.pageContext;
        context.pageContext = threadLocalPageContext;

        LocalScope localScope;
        // A captured function scope is wrapped so lookups fall through to it; otherwise a plain
        // local scope is pushed, and restoreFusionContext pops either one.
        if (functionScope != null) {
            localScope = new ClosureLocalScope(functionScope);
            threadLocalPageContext.pushNewFunctionLocalScope(localScope);
        } else {
            localScope = threadLocalPageContext.pushNewFunctionLocalScope();
        }
        CFPage parentPageClone = null;
        try {
            ArgumentCollection args = context.args;
            
            // Clone the page for this thread to avoid shared state between parallel executions
            parentPageClone = (CFPage) invokePage._clone();
            // The clone is pointed at this thread's page context, and its tags are released in
            // finally only if the clone was made.
            parentPageClone.pageContext = threadLocalPageContext;
            
            context.returnValue = runFunction(localScope, context.instance, parentPageClone, args);
        } finally {
            if (varScope != null) {
                threadLocalPageContext.setVariableScope(originalVarScope);
            }
            context.staticScope = callerStatic;
            restoreFusionContext(context, oldPagePath, oldPageContext, threadLocalPageContext);
            if (parentPageClone != null) {
                parentPageClone.releaseTags(true);
            }
        }
    }

    private void invokeDefault(final FusionContext context) throws Throwable {
        // The captured page context is refreshed from the caller's before each call; because it is
        // one shared object, this path is taken only for calls that are neither parallel nor from
        // a cfthread.
        pageContext.initializeWith(context.pageContext);

        // use function scope local scope
        LocalScope localScope;
        // Inside a cfthread, setupThreadLocalScope supplies the local scope instead of a newly
        // pushed one.
        if (iscfthread) {
            localScope = pageContext.setupThreadLocalScope();
        } else {
            if (functionScope != null) {
                localScope = new ClosureLocalScope(functionScope);
                pageContext.pushNewFunctionLocalScope(localScope);
            } else {
                localScope = pageContext.pushNewFunctionLocalScope();
            }
        }
        pageContext.setFusionContext(context);
        if (superScope != null) {
            pageContext.pushSuperScope(superScope);
        }
        String oldPagePath = context.getPagePath();
        context.setPagePath(this.getPagePath());
        StaticScope callerStatic = context.staticScope;
        context.staticScope = staticScope;
        NeoPageContext oldPageContext = context.pageContext;
        context.pageContext = pageContext;
        boolean releaseTags = false;

        try {
            ArgumentCollection args = context.args;
            // The flag is set just before runFunction, so tags are released in finally even if the
            // body throws.
            releaseTags = true;
            context.returnValue = runFunction(localScope, context.instance, this.invokePage, args);
        } finally {
            context.staticScope = callerStatic;
            restoreFusionContext(context, oldPagePath, oldPageContext, pageContext);
            if (releaseTags && invokePage != null) {
                invokePage.releaseTags(true);
            }
        }
    }

    // A user thread name is set when this code is running inside cfthread
    private static boolean isInvokedFromCFThread(FusionContext context) {
        return context.getCurrentUserThreadName() != null;
    }

    /**
     * Restores the FusionContext state after function invocation completes.
     */
    private void restoreFusionContext(FusionContext context, String oldPagePath, 
            NeoPageContext oldPageContext, NeoPageContext pageContextToPopFrom) {
        // Clean up code profiler variable stats
        if (Configuration.INSTANCE.isCodeProfilerOn() && 
                Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd != null) {
                rmd.removeVariableStat("THIS", 0);
                rmd.removeVariableStat("ARGUMENTS", 0);
            }
        }
        
        context.setPagePath(oldPagePath);
        // The local scope is popped first, then the super scope if one was pushed.
        pageContextToPopFrom.popFunctionLocalScope();
        if (superScope != null) {
            pageContextToPopFrom.popSuperScope();
        }
        context.pageContext = oldPageContext;
    }
    
    private void copyFunctionAgrumentToClosureLocalScope(LocalScope localScope,
            final ArgumentCollection arguments) {
        // Null arguments leave the local scope unchanged; otherwise each argument key is copied
        // with its value.
        if (arguments == null) {
            return;
        }

        final Iterator keys = arguments.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            localScope.put(key, arguments.get(key));
        }
    }
}
