/*
 * Backs cflock with one ReentrantReadWriteLock per key, fair or not. Each lock is created on first
 * request and kept in a concurrent map, and counting semaphores serve locks that admit a fixed
 * number of holders. Named and scope locks share the map under distinct prefixes. A release must
 * come from the thread that took the lock, on the same read or write side. Request-scope locks are
 * removed once free, which is why acquire rechecks the map after taking a lock.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A lock store on java.util.concurrent read/write locks: a read-only lock is shared, an exclusive
 * one is not, and a thread may take a lock it already holds again. With fairness the longest
 * waiting thread gets the lock next.
 */
public class JavaLockStore implements LockStore {

    /**
     * Passed to every lock and semaphore this store makes, so fairness is the same store-wide.
     */
    private final boolean fair;
    private final Map<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();
    private final Map<String, Semaphore> counted = new ConcurrentHashMap<>();

    public JavaLockStore(boolean fair) {
        this.fair = fair;
    }

    private static Lock side(ReentrantReadWriteLock lock, boolean readonly) {
        return readonly ? lock.readLock() : lock.writeLock();
    }

    private void acquire(String key, boolean readonly, long timeout) throws InterruptedException {
        while (true) {
            ReentrantReadWriteLock lock = locks.computeIfAbsent(key, k -> new ReentrantReadWriteLock(fair));
            // A negative timeout becomes 0, which tries once without waiting. A failed try raises
            // LockException.
            if (!side(lock, readonly).tryLock(Math.max(0, timeout), TimeUnit.MILLISECONDS)) {
                throw new LockException(key);
            }
            // The lock may have left the store before it was taken; then take the current one.
            if (locks.compute(key, (k, l) -> l) == lock) {
                return;
            }
            side(lock, readonly).unlock();
        }
    }

    private void release(String key, boolean readonly) {
        ReentrantReadWriteLock lock = locks.get(key);
        if (lock == null) {
            throw new LockManager.UnknownLockException(key);
        }
        try {
            side(lock, readonly).unlock();
        } catch (IllegalMonitorStateException e) {
            throw new LockManager.UnknownLockException(key);
        }
    }

    public void requestNamedLock(String key, boolean readonly, long timeout) throws InterruptedException {
        // Names are upper-cased, so the names "cart" and "Cart" share the key NAME:CART.
        acquire("NAME:" + key.toUpperCase(), readonly, timeout);
    }

    public void releaseNamedLock(String key, boolean readonly) {
        release("NAME:" + key.toUpperCase(), readonly);
    }

    /**
     * The key of a scope's lock: one for the server, one per application, one per session of an
     * application and one per request.
     */
    private static String scopeKey(String scopeName, PageContext page) {
        String scope = scopeName.toUpperCase();
        FusionContext context = FusionContext.getCurrent();
        String app = context == null ? null : context.getApplicationName();
        switch (scope) {
            case "SERVER":
                return "SCOPE:SERVER";
            case "APPLICATION":
                if (app == null) {
                    throw new LockManager.InvalidScopeStateException(scopeName);
                }
                return "SCOPE:APPLICATION:" + app.toUpperCase();
            case "SESSION":
                SessionScope session = context == null ? null : context.getCurrentSession();
                if (app == null || session == null) {
                    throw new LockManager.InvalidScopeStateException(scopeName);
                }
                // A session is told apart by its identity hash, under the upper-cased application
                // name.
                return "SCOPE:SESSION:" + app.toUpperCase() + ":" + System.identityHashCode(session);
            case "REQUEST":
                if (page == null) {
                    throw new LockManager.InvalidScopeStateException(scopeName);
                }
                // Each request gets its own key from the identity hash of its servlet request.
                return "SCOPE:REQUEST:" + System.identityHashCode(page.getRequest());
            default:
                throw new LockManager.UnknownLockScopeException(scopeName);
        }
    }

    public void requestScopedLock(String scopeName, PageContext page, boolean readonly, long timeout) throws InterruptedException {
        acquire(scopeKey(scopeName, page), readonly, timeout);
    }

    public void releaseScopedLock(String scopeName, PageContext page, boolean readonly) {
        String key = scopeKey(scopeName, page);
        release(key, readonly);
        // A request's lock is not needed once the request has let it go.
        if (key.startsWith("SCOPE:REQUEST:")) {
            // Returning null from computeIfPresent removes the entry. That happens only when no
            // thread holds either side or waits for the lock, so a later acquire creates a new
            // one.
            locks.computeIfPresent(key, (k, lock) ->
                    !lock.isWriteLocked() && lock.getReadLockCount() == 0 && !lock.hasQueuedThreads() ? null : lock);
        }
    }

    /**
     * Lets at most count holders of key in at once (count is fixed by the first request).
     */
    public void requestConcurrentLock(String key, int count, long timeout) throws InterruptedException {
        // A count of 0 or less gives one permit. A later request with a different count reuses the
        // existing semaphore.
        Semaphore permits = counted.computeIfAbsent(key.toUpperCase(), k -> new Semaphore(Math.max(1, count), fair));
        if (!permits.tryAcquire(Math.max(0, timeout), TimeUnit.MILLISECONDS)) {
            throw new LockException(key);
        }
    }

    public void releaseConcurrentLock(String key) {
        Semaphore permits = counted.get(key.toUpperCase());
        if (permits == null) {
            throw new LockManager.UnknownLockException(key);
        }
        // Semaphore permits have no owner, so the releasing thread need not be the one that made
        // the request.
        permits.release();
    }

    public Object requestNewLock() {
        // Returns a new lock that is not stored under any key and has the store's fairness.
        return new ReentrantReadWriteLock(fair);
    }
}
