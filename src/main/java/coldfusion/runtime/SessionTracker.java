package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.http.HttpSession;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session scopes of the server, by tracker id: the application name (upper case) with the
 * session's key, which is CFID_CFTOKEN for classic sessions, the servlet session id for J2EE
 * sessions and the event's session id for gateway events. A session that has stayed unused
 * longer than its timeout is ended (its onSessionEnd handler runs) when it is next looked up.
 */
public final class SessionTracker
{
    /** Whether sessions are kept outside this server; they are kept in memory here. */
    public static boolean isExternalSessionStorage = false;

    private static final Map<String, SessionScope> sessions = new ConcurrentHashMap<>();

    private SessionTracker()
    {
    }

    public static String getSessionKey(String cfid, String cftoken)
    {
        return cfid + "_" + cftoken;
    }

    public static String getSessionTrackerId(String appName, String sessionKey)
    {
        return (appName == null ? "" : appName.toUpperCase()) + "_" + sessionKey;
    }

    public static String getSessionTrackerId(String appName, String cfid, String cftoken)
    {
        return getSessionTrackerId(appName, getSessionKey(cfid, cftoken));
    }

    // ---- classic sessions (CFID and CFTOKEN)

    public static SessionScope getSession(String appName, String cfid, String cftoken)
    {
        return lookup(getSessionTrackerId(appName, cfid, cftoken));
    }

    public static boolean sessionExists(String appName, String cfid, String cftoken)
    {
        return getSession(appName, cfid, cftoken) != null;
    }

    public static SessionScope createSession(String appName, String cfid, String cftoken)
    {
        return register(getSessionTrackerId(appName, cfid, cftoken), new SessionScope(appName));
    }

    public static void setSessionScope(String appName, String sessionKey, SessionScope scope)
    {
        register(getSessionTrackerId(appName, sessionKey), scope);
    }

    public static void cleanUp(String appName, String cfid, String cftoken)
    {
        end(getSessionTrackerId(appName, cfid, cftoken));
    }

    // ---- gateway event sessions

    public static SessionScope getSession(String appName, String eventSessionId)
    {
        return lookup(getSessionTrackerId(appName, eventSessionId));
    }

    public static SessionScope createSession(String appName, String eventSessionId)
    {
        return register(getSessionTrackerId(appName, eventSessionId), new SessionScope(appName));
    }

    public static void cleanUp(String appName, String eventSessionId)
    {
        end(getSessionTrackerId(appName, eventSessionId));
    }

    // ---- J2EE sessions (the servlet container's session)

    public static SessionScope getSession(HttpSession session, String appName)
    {
        return session == null ? null : lookup(getSessionTrackerId(appName, session.getId()));
    }

    public static SessionScope createSession(HttpSession session, String appName)
    {
        SessionScope scope = appName == null || appName.length() == 0
            ? new NoNameJ2eeSessionScope(session) : new J2eeSessionScope(appName, session);
        return register(getSessionTrackerId(appName, session.getId()), scope);
    }

    public static void cleanUp(HttpSession session, String appName)
    {
        if (session != null) {
            end(getSessionTrackerId(appName, session.getId()));
        }
    }

    /**
     * After a session rotation: the scope is kept under its new tracker id only.
     */
    public static void updateSessionScope(String appName, String oldTrackerKey, String newTrackerKey,
                                          String cfid, String cftoken, SessionScope scope)
    {
        if (oldTrackerKey != null) {
            sessions.remove(oldTrackerKey, scope);
        }
        String key = newTrackerKey == null || newTrackerKey.length() == 0
            ? getSessionTrackerId(appName, cfid, cftoken) : newTrackerKey;
        register(key, scope);
    }

    /**
     * Ends the session of the current request (sessionInvalidate()): its onSessionEnd handler
     * runs and its variables are gone; the next request starts a new session.
     */
    public static void sessionInvalidate()
    {
        FusionContext context = FusionContext.getCurrent();
        SessionScope scope = context == null ? null : context.getCurrentSession();
        if (scope == null) {
            throw new coldfusion.tagext.lang.ApplicationTag.SessionNotEnabled();
        }
        String key = scope.getTrackerSessionId();
        if (key == null || !sessions.remove(key, scope)) {
            removeScope(scope);
        }
        fireSessionEnd(scope);
        scope.CleanUp();
        context.setCurrentSession(null);
    }

    private static SessionScope register(String trackerId, SessionScope scope)
    {
        scope.setTrackerSessionId(trackerId);
        sessions.put(trackerId, scope);
        return scope;
    }

    private static SessionScope lookup(String trackerId)
    {
        SessionScope scope = sessions.get(trackerId);
        if (scope != null && scope.isExpired()) {
            if (sessions.remove(trackerId, scope)) {
                fireSessionEnd(scope);
                scope.CleanUp();
            }
            return null;
        }
        if (scope != null) {
            scope.setIsNew(false);
        }
        return scope;
    }

    private static void end(String trackerId)
    {
        SessionScope scope = sessions.remove(trackerId);
        if (scope != null) {
            fireSessionEnd(scope);
            scope.CleanUp();
        }
    }

    private static void removeScope(SessionScope scope)
    {
        for (Iterator<SessionScope> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next() == scope) {
                it.remove();
            }
        }
    }

    /**
     * Runs the application's onSessionEnd(sessionScope, applicationScope) when it has an
     * Application.cfc; an error there is logged by the handler and does not stop the ending.
     */
    private static void fireSessionEnd(SessionScope scope)
    {
        ApplicationScope app = ApplicationScopeTracker.getApplicationScope(scope.getAppName());
        AppEventInvoker invoker = app == null ? null : app.getEventInvoker();
        if (invoker != null) {
            try {
                invoker.onSessionEnd(new Object[] { scope, app });
            } catch (Throwable logged) {
                // onSessionEnd logged it
            }
        }
    }
}
