/*
 * Keeps a registry of the sessions seen on running requests and answers session and user counts
 * from it. Every public query first calls refresh, which reads the current request contexts from
 * ThreadDictionary, adds their sessions to the map and prunes the expired ones. Only refresh
 * writes the map, so it changes only when it is queried. A session stays counted after its request
 * ends, until it reports itself expired.
 */
package coldfusion.monitor.active;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.SessionScope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the sessions of the monitored requests: every session a running request uses is kept
 * until it expires, with the user the request was authenticated as (if any). It gives the active
 * sessions of an application and the number of logged-in users.
 */
public enum ActiveRequestMonitor {
    INSTANCE;

    /**
     * Holds the last non-null remote user seen for the session; a later request without one does
     * not clear it.
     */
    private static class SessionEntry {
        final SessionScope session;
        volatile String remoteUser;

        SessionEntry(SessionScope session) {
            this.session = session;
        }
    }

    /**
     * Keyed by the SessionScope object itself, so a session has one entry however many requests
     * use it.
     */
    private final Map<SessionScope, SessionEntry> sessions = new ConcurrentHashMap<SessionScope, SessionEntry>();

    /** Takes in the sessions of the running requests and drops the expired ones. */
    private void refresh() {
        for (FusionContext fc : ThreadDictionary.getInstance().getContexts().values()) {
            SessionScope s = fc.getCurrentSession();
            if (s != null) {
                // computeIfAbsent keeps an existing entry, and with it the remote user, when the
                // session is seen again.
                SessionEntry e = sessions.computeIfAbsent(s, SessionEntry::new);
                if (fc.getRequest() != null && fc.getRequest().getRemoteUser() != null) {
                    e.remoteUser = fc.getRequest().getRemoteUser();
                }
            }
        }
        // Removes through the key-set iterator, which ConcurrentHashMap supports while other
        // threads change the map.
        for (Iterator<SessionScope> it = sessions.keySet().iterator(); it.hasNext();) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    public long getActiveSessionCount(String applicationName) {
        // Counts ids only, so no detail maps are built.
        return getAllActiveSessions(applicationName, false).size();
    }

    /**
     * The application's active sessions: their ids, or with details a map each of session id,
     * client address, creation and last access time.
     */
    public List getAllActiveSessions(String applicationName, boolean details) {
        refresh();
        List result = new ArrayList();
        for (SessionEntry e : sessions.values()) {
            SessionScope s = e.session;
            // The application name matches ignoring case; a null name matches nothing and gives an
            // empty list.
            if (applicationName != null && applicationName.equalsIgnoreCase(s.getAppName())) {
                if (details) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("session_id", s.getTrackerSessionId());
                    m.put("client_ip", s.getClientIp());
                    m.put("created", s.getCreatedTime());
                    m.put("last_access", s.getLastAccess());
                    result.add(m);
                } else {
                    result.add(s.getTrackerSessionId());
                }
            }
        }
        return result;
    }

    /** The number of distinct authenticated users among the active sessions. */
    public long getLoggedInUserCount() {
        refresh();
        // A set, so one user with several sessions counts once.
        Set<String> users = new HashSet<String>();
        for (SessionEntry e : sessions.values()) {
            if (e.remoteUser != null) {
                users.add(e.remoteUser);
            }
        }
        return users.size();
    }

    /**
     * The request was aborted.
     */
    public static class RequestAbortedException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public RequestAbortedException(Throwable cause) {
            super(cause);
        }
    }
}
