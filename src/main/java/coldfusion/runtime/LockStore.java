/*
 * Defines how locks are acquired and released. Each request call blocks up to its timeout and may
 * throw InterruptedException, and is paired with the matching release call on the same key, scope
 * or readonly flag.
 */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

/**
 * Where cflock's locks live: named locks, locks on a scope (server, application, session,
 * request) and counted locks that let a number of holders in at once. Timeouts are in
 * milliseconds.
 */
public interface LockStore {

    void requestNamedLock(String key, boolean readonly, long timeout) throws InterruptedException;

    void releaseNamedLock(String key, boolean readonly);

    void requestScopedLock(String scopeName, PageContext page, boolean readonly, long timeout) throws InterruptedException;

    void releaseScopedLock(String scopeName, PageContext page, boolean readonly);

    /**
     * count is how many holders may share the key at once.
     */
    void requestConcurrentLock(String key, int count, long timeout) throws InterruptedException;

    void releaseConcurrentLock(String key);

    /**
     * A new read/write lock that is not registered under any name.
     */
    Object requestNewLock();
}
