/*
 * Provides the single process-wide lock service and forwards every named, scoped, concurrent and
 * new-lock request to one LockStore chosen when the class loads. The store is a fair JavaLockStore
 * when the coldfusion.locks.default.fair system property is true, and a CFLockStore otherwise; the
 * choice is fixed for the life of the class. The nested exceptions report an unknown lock scope, a
 * scope this request lacks, and releasing a lock that is not held.
 */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

public final class LockManager implements LockStore {


    private static LockManager instance;

    private LockStore lockStore;

    /**
     * Boolean.getBoolean reads the system property once and is true only when its value equals
     * true, ignoring case.
     */
    public final static boolean DEFAULT_LOCK_FAIRNESS_POLICY = Boolean.getBoolean("coldfusion.locks.default.fair");

    // created after the fairness policy has been read
    static {
        instance = new LockManager();
    }

    private LockManager() {
        lockStore = DEFAULT_LOCK_FAIRNESS_POLICY ? new JavaLockStore(true) : new CFLockStore();
    }


    /**
     * The lock scope {lockName} is not valid: use server, application, session or request.
     */
    public static class UnknownLockScopeException extends LockException {

        private final static long serialVersionUID = 1;

        UnknownLockScopeException(String lockName)  {
            super(lockName);
        }
    }

    /**
     * The {scopeName} scope cannot be locked here: this request has no such scope.
     *
     * Application and session locks need an application (with session management for session locks).
     */
    public static class InvalidScopeStateException extends LockException {
        private final static long serialVersionUID = 1;

        public InvalidScopeStateException(String scopeName) {
            // The message key text is left empty and the scope name is kept in a public field for
            // the caller.
            super("");
            this.scopeName = scopeName;
        }

        public String scopeName;
    }


    /**
     * The lock {lockName} is not held, so it cannot be released.
     */
    public static class UnknownLockException extends LockException {

        private final static long serialVersionUID = 1;

        UnknownLockException(String lockName)  {
            super(lockName);
        }
    }

    public static LockManager get() {
        return instance;
    }

    public void requestNamedLock(String key, boolean readonly, long timeout) throws InterruptedException
    {
        lockStore.requestNamedLock(key, readonly, timeout);
    }

    public void releaseNamedLock(String key, boolean readonly)
    {
        lockStore.releaseNamedLock(key, readonly);
    }

    public void requestScopedLock(String scopeName, PageContext page, boolean readonly, long timeout) throws InterruptedException
    {
        lockStore.requestScopedLock(scopeName, page, readonly, timeout);
    }

    public void releaseScopedLock(String scopeName, PageContext page, boolean readonly)
    {
        lockStore.releaseScopedLock(scopeName, page, readonly);
    }

    public void requestConcurrentLock(String key, int count, long timeout) throws InterruptedException {
        lockStore.requestConcurrentLock(key, count, timeout);
    }

    public void releaseConcurrentLock(String key) {
        lockStore.releaseConcurrentLock(key);
    }

    /**
     * Returns whatever lock object the store creates; its type depends on the store chosen at load
     * time.
     */
    public  Object requestNewLock() {
        return lockStore.requestNewLock();
    }

}
