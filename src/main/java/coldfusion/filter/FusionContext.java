package coldfusion.filter;

import coldfusion.eventgateway.EventContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CgiScope;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RequestScope;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SessionScope;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of one request: its servlet objects, page context, built-in scopes and the
 * per-request settings of its application. The context of the running request is kept per thread
 * (getCurrent/setCurrent); async and parallel work runs on clones.
 */
public class FusionContext implements Cloneable
{
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public Servlet servlet;
    public ServletContext application;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public NeoPageContext pageContext;

    /**
     * The request's built-in scopes by upper-case name: URL, FORM, REQUEST, CGI, COOKIE and, once
     * the application is connected, APPLICATION, SESSION and CLIENT.
     */
    public Scope hiddenScope;

    /** The request's application helper, set once its application is connected; null before. */
    private coldfusion.runtime.AppHelper appHelper;

    public coldfusion.runtime.AppHelper getAppHelper()
    {
        return appHelper;
    }

    public void setAppHelper(coldfusion.runtime.AppHelper appHelper)
    {
        this.appHelper = appHelper;
    }

    // a function call in progress hands its arguments, target and result through these
    public ArgumentCollection args;
    public Object instance;
    public Object returnValue;
    /** the STATIC scope of the function running, which a closure made in it reads */
    public coldfusion.runtime.StaticScope staticScope;

    private String pagePath;
    private String applicationName;
    private boolean useMappings;
    private boolean remoting;
    private boolean parallelCall;
    private boolean asyncThread;
    private boolean schedulerEvent;
    private boolean secureJSON;
    private String secureJSONPrefix = "//";
    private boolean serverSideFormValidation = true;
    private Boolean passArrayByReference = Boolean.FALSE;
    private List scriptProtect;
    private SessionScope currentSession;
    private EventContext eventContext;
    private Object currentSerializedData;
    private Map<Thread, String> userThreadNames = new ConcurrentHashMap<Thread, String>();
    private Map<String, Callable> userThreadTasks = new ConcurrentHashMap<String, Callable>();

    public FusionContext()
    {
        hiddenScope = new BuiltinScopes();
    }

    public static FusionContext getCurrent()
    {
        return current.get();
    }

    /**
     * Makes ctx the current context of this thread (null clears it) and returns the one it
     * replaces.
     */
    public static FusionContext setCurrent(FusionContext ctx)
    {
        FusionContext old = current.get();
        if (ctx == null)
            current.remove();
        else
            current.set(ctx);
        return old;
    }

    /**
     * The servlet objects of the request. Its headers don't make it a scheduler event: a client
     * can send any user agent.
     */
    public void setServletObjects(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
    {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
        if (servlet != null && servlet.getServletConfig() != null)
            this.application = servlet.getServletConfig().getServletContext();
        else if (request != null && application == null)
            this.application = request.getServletContext();
    }

    /**
     * Creates the scopes that come from the request: URL from the query string, FORM from the
     * posted fields (when readForm is set and the request is a POST), CGI from the request's
     * headers and properties, and an empty REQUEST scope.
     */
    public void SymTab_initForRequest(boolean readForm)
    {
        hiddenScope.put("URL", new UrlScope(request));
        FormScope form = new FormScope();
        if (readForm && request != null && "POST".equalsIgnoreCase(request.getMethod()))
            form.readFields(request);
        hiddenScope.put("FORM", form);
        if (request != null)
            hiddenScope.put("CGI", new CgiScope(request));
        hiddenScope.put("COOKIE", new coldfusion.runtime.CookieScope(request));
        hiddenScope.put("REQUEST", new RequestScope());
    }

    public static void SymTab_setApplicationScope(Scope scope)
    {
        getCurrent().hiddenScope.put("APPLICATION", scope);
    }

    public static void SymTab_setSessionScope(Scope scope)
    {
        getCurrent().hiddenScope.put("SESSION", scope);
    }

    public static void SymTab_setClientScope(Scope scope)
    {
        getCurrent().hiddenScope.put("CLIENT", scope);
    }

    public FormScope getFormScope()
    {
        return (FormScope) hiddenScope.get("FORM");
    }

    /**
     * The settings of the current request's application, or null outside an application.
     */
    public static ApplicationSettings getApplicationSettings()
    {
        FusionContext ctx = getCurrent();
        if (ctx == null || ctx.applicationName == null)
            return null;
        ApplicationScope app = ApplicationScopeTracker.getApplicationScope(ctx.applicationName);
        return app == null ? null : app.getApplicationSettings();
    }

    /**
     * True when the current application has enableNullSupport on: null values are then kept
     * instead of turning into empty strings.
     */
    public static boolean isPreserveNullValues()
    {
        ApplicationSettings settings = getApplicationSettings();
        return settings != null && Boolean.TRUE.equals(settings.getEnableNullSupport());
    }

    public ServletContext getServletContext()
    {
        return application;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public String getPagePath()
    {
        return pagePath;
    }

    public void setPagePath(String pagePath)
    {
        this.pagePath = pagePath;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String name)
    {
        this.applicationName = name;
    }

    public void setUseMappings(boolean useMappings)
    {
        this.useMappings = useMappings;
    }

    public String getRealPath(String path)
    {
        return getRealPath(path, useMappings);
    }

    /**
     * The file path of a web path. With mappings, a path under a mapping of the server resolves
     * into the mapped folder; otherwise, and when no mapping matches, it resolves under the web
     * root. A path without a leading slash is taken relative to the current page's folder.
     */
    public String getRealPath(String path, boolean mappings)
    {
        if (!path.startsWith("/") && !path.startsWith("\\") && pagePath != null)
            return new File(new File(pagePath).getParentFile(), path).getPath();
        if (mappings) {
            String mapped = coldfusion.server.ServiceFactory.getRuntimeService().getRealPath(application, path);
            if (mapped != null)
                return mapped;
        }
        return application == null ? null : application.getRealPath(path);
    }

    /**
     * Sets the remoting flag and returns its previous value.
     */
    public boolean setIsRemoting(boolean remoting)
    {
        boolean old = this.remoting;
        this.remoting = remoting;
        return old;
    }

    public boolean isSchedulerEvent()
    {
        return schedulerEvent;
    }

    public EventContext getEventContext()
    {
        return eventContext;
    }

    public boolean isParallelCall()
    {
        return parallelCall;
    }

    public void setParallelCall(boolean parallelCall)
    {
        this.parallelCall = parallelCall;
    }

    public void setAsyncThread(boolean asyncThread)
    {
        this.asyncThread = asyncThread;
    }

    public boolean isSecureJSON()
    {
        return secureJSON;
    }

    public void setSecureJSON(boolean secureJSON)
    {
        this.secureJSON = secureJSON;
    }

    public String getSecureJSONPrefix()
    {
        return secureJSONPrefix;
    }

    public void setSecureJSONPrefix(String prefix)
    {
        this.secureJSONPrefix = prefix;
    }

    public boolean isServerSideFormValidation()
    {
        return serverSideFormValidation;
    }

    public void setServerSideFormValidation(boolean b)
    {
        this.serverSideFormValidation = b;
    }

    public boolean isPassArrayByReference()
    {
        return passArrayByReference != null && passArrayByReference.booleanValue();
    }

    public void setPassArrayByReference(Boolean b)
    {
        this.passArrayByReference = b;
    }

    public List getScriptProtect()
    {
        return scriptProtect;
    }

    public void setScriptProtect(List scopes)
    {
        this.scriptProtect = scopes;
    }

    public SessionScope getCurrentSession()
    {
        return currentSession;
    }

    public void setCurrentSession(SessionScope session)
    {
        this.currentSession = session;
    }

    /**
     * The value being serialized (by serializeJSON or a custom serializer) on this request.
     */
    public Object getCurrentSerializedData()
    {
        return currentSerializedData;
    }

    public void setCurrentSerializedData(Object data)
    {
        this.currentSerializedData = data;
    }

    public void putUserThreadName(Thread thread, String name)
    {
        userThreadNames.put(thread, name);
    }

    public void putUserThreadTask(String name, Callable task)
    {
        userThreadTasks.put(name, task);
    }

    /**
     * The name under which the running thread was registered as a user thread (cfthread,
     * runAsync), or null on the request's own thread.
     */
    public String getCurrentUserThreadName()
    {
        return userThreadNames.get(Thread.currentThread());
    }

    /**
     * A copy for another thread: it shares the request, page context and scopes of this one, but
     * has its own call state and user-thread tables.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        FusionContext c = (FusionContext) super.clone();
        c.args = null;
        c.instance = null;
        c.returnValue = null;
        c.userThreadNames = new ConcurrentHashMap<Thread, String>(userThreadNames);
        c.userThreadTasks = new ConcurrentHashMap<String, Callable>(userThreadTasks);
        return c;
    }

    /**
     * The table of a request's built-in scopes, keyed by upper-case scope name.
     */
    static final class BuiltinScopes extends Scope
    {
        private final Map<String, Object> scopes = new ConcurrentHashMap<String, Object>();

        protected Object resolveName(String name)
        {
            return scopes.get(name.toUpperCase());
        }

        protected boolean containsName(String name)
        {
            return scopes.containsKey(name.toUpperCase());
        }

        protected void bindName(String name, Object value)
        {
            if (value == null)
                scopes.remove(name.toUpperCase());
            else
                scopes.put(name.toUpperCase(), value);
        }

        protected void unbindName(String name)
        {
            scopes.remove(name.toUpperCase());
        }

        protected Iterator getNames()
        {
            return scopes.keySet().iterator();
        }
    }
}
