/*
 * Keeps a server-wide concurrent map from upper-cased application name to ApplicationScope.
 * Lookups drop and hide expired scopes, creation replaces an earlier scope, and cleanUp both
 * removes and empties a scope.
 */
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application scopes of the server by application name (names match without regard to case).
 * An application that has stayed unused longer than its timeout is gone: the next request makes
 * a new one.
 */
public final class ApplicationScopeTracker
{
    private static final Map<String, ApplicationScope> applications = new ConcurrentHashMap<>();

    private ApplicationScopeTracker()
    {
    }

    /**
     * A null name is keyed as the empty string, the same key an application named "" gets.
     */
    private static String key(String name)
    {
        return name == null ? "" : name.toUpperCase();
    }

    public static ApplicationScope getApplicationScope(String name)
    {
        ApplicationScope scope = applications.get(key(name));
        if (scope != null && scope.isExpired()) {
            // The two-argument remove drops only this exact scope, so a newer scope that another
            // thread registered under the same name stays.
            applications.remove(key(name), scope);
            return null;
        }
        return scope;
    }

    /**
     * Makes and registers the scope of an application, replacing any earlier one of that name.
     */
    public static ApplicationScope createApplication(String name)
    {
        ApplicationScope scope = new ApplicationScope(name == null ? "" : name);
        applications.put(key(name), scope);
        return scope;
    }

    /**
     * Ends an application: its scope is emptied and forgotten.
     */
    public static void cleanUp(ApplicationScope scope)
    {
        if (scope != null) {
            applications.remove(key(scope.getName()), scope);
            scope.clear();
        }
    }
}
