/*
 * A ReentrantReadWriteLock fixed to non-fair mode, so waiting threads are not guaranteed the lock
 * in the order they arrived.
 */
package coldfusion.runtime;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The lock of a cflock that names neither a lock nor a scope: one per lock site, shared by all
 * requests; readonly locks share it, exclusive ones hold it alone.
 */
public class RWLock extends ReentrantReadWriteLock
{
    private static final long serialVersionUID = 1L;

    public RWLock()
    {
        super(false);
    }
}
