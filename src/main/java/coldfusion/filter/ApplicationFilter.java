/*
 * Runs a page request inside its application. invoke looks for Application.cfc from the page's
 * folder up to the web root. With one, runEvents connects the application through
 * setupApplication, using settings from settingsOf, and fires the handlers in order, starting the
 * application once under a lock. Without one, runWithApplicationCfm runs Application.cfm, then the
 * page, then OnRequestEnd.cfm. In every case finishRequest writes client variables and cookies,
 * even when the request fails.
 */
package coldfusion.filter;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.ClientScope;
import coldfusion.runtime.CookieScope;
import coldfusion.runtime.EventHandlerException;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Connects a page request to its application. The Application.cfc nearest the page (in its folder
 * or one above it, up to the web root) names the application and gives its settings (its this
 * scope), and its event handlers run around the page: onApplicationStart on the application's
 * first request, onSessionStart on a session's first, onRequestStart, onRequest (which then runs
 * the page itself) and onRequestEnd; onMissingTemplate for a page that doesn't exist, onError for
 * an error nothing caught, onAbort after cfabort. Without an Application.cfc, an Application.cfm
 * found the same way runs before the page and an OnRequestEnd.cfm beside it after the page. At the
 * end the request's cookies and client variables are written to the response.
 */
public class ApplicationFilter extends FusionFilter
{
    private final String targetPage;
    private final boolean missing;

    /**
     * @param targetPage the page's web path (handed to the handlers)
     * @param missing the page doesn't exist: only onMissingTemplate may answer
     */
    public ApplicationFilter(FusionFilter next, String targetPage, boolean missing)
    {
        super(next);
        this.targetPage = targetPage;
        this.missing = missing;
    }

    /** A time span in days (CreateTimeSpan) as whole seconds. */
    public static Integer daysToSeconds(double days)
    {
        // Rounds to the nearest second before narrowing to int: 0.5 days gives 43200, and
        // CreateTimeSpan(0,0,20,0), about 0.01389 days, gives 1200.
        return Integer.valueOf((int) Math.round(days * 86400));
    }

    /**
     * The Application.cfc (or other name) in folder or the nearest folder above it, not above
     * root; null when there is none.
     */
    public static File findApplicationFile(File folder, File root, String name)
    {
        // Checks folder first, then each parent. The walk stops after root only when a folder's
        // path equals root exactly, so a folder outside root is searched up to the top of the file
        // system. With no root, only folder itself is searched.
        for (File dir = folder; dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, name);
            if (f.isFile())
                return f;
            if (root == null || dir.equals(root))
                break;
        }
        return null;
    }

    /**
     * Connects the request to the application that settings describe: its application scope and,
     * as the settings ask, its client and session scopes; returns the request's AppHelper.
     */
    public static AppHelper setupApplication(FusionContext context, Map settings, AppEventInvoker invoker)
    {
        AppHelper helper = invoker == null ? new AppHelper(context.pageContext, settings, context)
            : new AppHelper(context.pageContext, invoker, settings, context);
        // The helper goes on the context before any scope is connected, so getAppHelper returns it
        // from this point on.
        context.setAppHelper(helper);
        helper.validateMappings();
        Scope app = helper.connectApplication();
        // Settings are applied only when the connected scope is an ApplicationScope; any other
        // Scope is used as returned.
        if (app instanceof ApplicationScope)
            helper.applyAppSettings((ApplicationScope) app);
        // Client and session settings are checked before either scope is set up, and the URL token
        // is computed only after both exist.
        helper.ValidateClientAndSession();
        helper.setupClientScope();
        helper.setupSessionScope();
        helper.computeURLToken();
        AppHelper.protectScopes(context);
        return helper;
    }

    public void invoke(FusionContext context) throws Throwable
    {
        try {
            // The root is made canonical so the equality test in findApplicationFile compares like
            // paths. With no servlet context there is no root, and only the page's own folder is
            // searched.
            File root = context.getServletContext() == null ? null : toFile(context.getServletContext().getRealPath("/"));
            File folder = new File(context.getPagePath()).getParentFile();
            File appCfc = findApplicationFile(folder, root, "Application.cfc");
            if (appCfc != null) {
                runEvents(context, new AppEventInvoker(appCfc.getPath()));
            } else if (missing) {
                context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, targetPage);
            } else {
                runWithApplicationCfm(context, findApplicationFile(folder, root, "Application.cfm"));
            }
        } finally {
            // This runs in a finally, so cookies and client variables still reach the response
            // when the page or a handler throws, before the error travels outward.
            finishRequest(context);
        }
    }

    private void runEvents(FusionContext context, AppEventInvoker invoker) throws Throwable
    {
        // The one argument every request handler receives: the page's web path.
        Object[] args = { targetPage };
        try {
            AppHelper helper = setupApplication(context, settingsOf(invoker), invoker);
            Scope app = helper.getAppScope();
            // When startApplication returns false, the request ends before any session or request
            // handler runs.
            if (app instanceof ApplicationScope && !startApplication((ApplicationScope) app, invoker, context))
                return;
            Object session = context.hiddenScope.get("SESSION");
            // isNew is cleared before onSessionStart runs, so the handler fires only once for the
            // session, even if it throws.
            if (session instanceof SessionScope && ((SessionScope) session).isNew()) {
                ((SessionScope) session).setIsNew(false);
                invoker.onSessionStart(new Object[0], context);
            }
            if (missing) {
                // For a missing page, no request handlers run; if onMissingTemplate returns false,
                // the request falls back to the 404.
                if (!invoker.onMissingTemplate(args, context))
                    context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, targetPage);
                return;
            }
            // When onRequestStart returns false, neither the page nor onRequestEnd runs.
            // onRequestEnd is also skipped when the page throws.
            if (invoker.onRequestStart(args, context)) {
                // The next filter is not invoked when the component defines onRequest.
                if (invoker.isMethodPresent("onRequest"))
                    invoker.onRequest(args, context);
                else
                    next.invoke(context);
                invoker.onRequestEnd(args, context);
            }
        } catch (Throwable t) {
            // The error is unwrapped first so cfabort is recognised through any wrapping. onAbort
            // then runs, and the original throwable goes on, so outer filters still see the abort.
            Throwable error = NeoException.unwrap(t);
            if (error instanceof AbortException) {
                invoker.onAbort(args, context);
                throw t;
            }
            // Without onError, the original, still-wrapped error propagates unchanged.
            if (!invoker.isMethodPresent("onError"))
                throw t;
            String event = "";
            // An error raised inside a handler names that handler. Its name becomes onError's
            // second argument, and its unwrapped cause becomes the reported exception. Other
            // errors pass "" as the event.
            if (error instanceof EventHandlerException) {
                event = ((EventHandlerException) error).eventName;
                if (error.getCause() != null)
                    error = NeoException.unwrap(error.getCause());
            }
            // Once onError returns, the error counts as handled and the request ends normally; an
            // error that onError itself throws propagates.
            invoker.onError(new Object[] { new ExceptionScope(error), event }, context);
        }
    }

    /**
     * Runs onApplicationStart on the application's first request (one request at a time); when
     * it returns false the application doesn't start and the request ends.
     */
    private static boolean startApplication(ApplicationScope app, AppEventInvoker invoker, FusionContext context) throws Throwable
    {
        // Locking on the application scope lets one request run onApplicationStart while others
        // for the same application wait. A null event invoker marks an application that has not
        // started yet.
        synchronized (app) {
            if (app.getEventInvoker() == null) {
                if (!invoker.onApplicationStart(new Object[0], context)) {
                    // On a refusal no invoker is recorded, so this scope still counts as not
                    // started.
                    coldfusion.runtime.ApplicationScopeTracker.cleanUp(app);
                    return false;
                }
            }
            // The invoker is set on every request, so the scope holds the invoker of the latest
            // request.
            app.setEventInvoker(invoker);
        }
        return true;
    }

    /**
     * The application's settings: its this scope, with the time spans applicationTimeout and
     * sessionTimeout (days) in seconds and requestTimeout as timeout. A timeout the component
     * doesn't set is the server's default, already in seconds.
     */
    static Map settingsOf(AppEventInvoker invoker)
    {
        // Settings go into a new Struct, so this method leaves the component's this scope
        // unchanged; entries with null values are dropped.
        Map settings = new Struct();
        for (Iterator i = invoker.getThisScope().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() != null)
                settings.put(e.getKey(), e.getValue());
        }
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        long[] defaults = { runtime.getApplicationTimeout(), runtime.getSessionTimeout() };
        String[] keys = { AppHelper.APP_TIMEOUT_NAME, AppHelper.SESSION_TIMEOUT_NAME };
        for (int k = 0; k < keys.length; k++) {
            Object v = settings.get(keys[k]);
            // An Integer equal to the server default is taken as already in seconds and kept. Any
            // other value is read as days, so 1 becomes 86400.
            if (v != null && !(v instanceof Integer && ((Integer) v).longValue() == defaults[k]))
                settings.put(keys[k], daysToSeconds(Cast._double(v)));
        }
        // An explicit timeout wins over requestTimeout, which is copied as given, without
        // conversion.
        if (settings.get("timeout") == null && settings.get("requestTimeout") != null)
            settings.put("timeout", settings.get("requestTimeout"));
        return settings;
    }

    private void runWithApplicationCfm(FusionContext context, File appCfm) throws Throwable
    {
        // The page runs even when no Application.cfm exists; only the two cfm steps depend on
        // finding one.
        if (appCfm != null)
            runPage(context, appCfm);
        next.invoke(context);
        if (appCfm != null) {
            // OnRequestEnd.cfm is looked for only beside the Application.cfm that was found, and
            // it is skipped when the page throws.
            File end = new File(appCfm.getParentFile(), "OnRequestEnd.cfm");
            if (end.isFile())
                runPage(context, end);
        }
    }

    private static void runPage(FusionContext context, File file) throws Throwable
    {
        CfJspPage p = TemplateClassLoader.newPage(file.getCanonicalFile());
        p.initialize(context.pageContext, null);
        try {
            p.invoke();
        } finally {
            // Tags are released even when the page throws.
            p.releaseTags(false);
        }
    }

    /**
     * The end of the request: its time limit is off, and the client variables and cookies it set
     * go to the response.
     */
    private static void finishRequest(FusionContext context)
    {
        RequestMonitor.endRequest();
        Object client = context.hiddenScope.get("CLIENT");
        // Client variables are stored only when the request connected a client scope and has a
        // page context; cookies need only the COOKIE scope.
        if (client instanceof ClientScope && context.pageContext != null)
            ServiceFactory.getClientScopeService().UpdateClientScope(context.pageContext, (ClientScope) client);
        Object cookies = context.hiddenScope.get("COOKIE");
        if (cookies instanceof CookieScope)
            ((CookieScope) cookies).writeCookies(context.getResponse());
    }

    private static File toFile(String path) throws IOException
    {
        return path == null ? null : new File(path).getCanonicalFile();
    }
}
