/*
 * Holds one application's shared variables in the FastHashtable given to TimedScope, along with
 * its settings, custom tag paths, login storage flag, event invoker and a concurrent query cache.
 * setApplicationSettings keeps the raw map and builds an ApplicationSettings over it, so both read
 * the same map. Until it is called, every setting reads as its default.
 */
package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application scope: variables shared by every request of one application, with the
 * application's settings, its custom tag paths and its own query cache.
 */
public class ApplicationScope extends TimedScope
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private Map settingsMap;
    private ApplicationSettings settings = new ApplicationSettings(null);
    private String customTagPaths;
    private boolean storeLoginCredentialInSession;
    private final Map<Object, Object> queryCache = new ConcurrentHashMap<>();

    public ApplicationScope(String name)
    {
        super(new FastHashtable(true, 16));
        this.name = name;
        // The name is also stored among the variables, under applicationName.
        values.put("applicationName", name);
    }

    public String getName()
    {
        return name;
    }

    /**
     * The variables, as they are exposed to JSP pages and servlets in the servlet context.
     */
    public Map getAttributeMap()
    {
        // Returns the variable map itself, not a copy, so changes made through it are changes to
        // the scope.
        return values;
    }

    public void setApplicationSettings(Map settingsMap)
    {
        this.settingsMap = settingsMap;
        this.settings = new ApplicationSettings(settingsMap);
    }

    public ApplicationSettings getApplicationSettings()
    {
        return settings;
    }

    public Map getApplicationSettingsMap()
    {
        return settingsMap;
    }

    public void setApplicationCustomTagPaths(String paths)
    {
        this.customTagPaths = paths;
    }

    public String getApplicationCustomTagPaths()
    {
        return customTagPaths;
    }

    /**
     * Transient, so a scope that is serialized and read back has no invoker until one is set
     * again.
     */
    private transient AppEventInvoker eventInvoker;

    /**
     * The application's Application.cfc, for the events that end its sessions and itself.
     */
    public void setEventInvoker(AppEventInvoker invoker)
    {
        this.eventInvoker = invoker;
    }

    public AppEventInvoker getEventInvoker()
    {
        return eventInvoker;
    }

    public void setStoreloginCredentialInSession(boolean inSession)
    {
        this.storeLoginCredentialInSession = inSession;
    }

    public boolean isStoreloginCredentialInSession()
    {
        return storeLoginCredentialInSession;
    }

    /**
     * The application's cache of query results (cachedWithin/cachedAfter), keyed by the query.
     */
    public Object getDefaultQueryCache()
    {
        return queryCache;
    }

    /**
     * Whether queries are cached in the application's own cache (setting useInternalQueryCache,
     * on by default) rather than a server-wide one.
     */
    public boolean useInternalQueryCache()
    {
        // A missing settings map or a missing key counts as on; only a value that Cast._boolean
        // reads as false turns the internal cache off.
        Object value = settingsMap == null ? null : settingsMap.get("useInternalQueryCache");
        return value == null || Cast._boolean(value);
    }
}
