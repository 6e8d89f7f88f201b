/*
 * Keeps when the scope was made and when setLastAccess last marked it used; isExpired compares the
 * idle time against the interval. The times are volatile, so a write on one thread is seen by
 * reads on others.
 */
package coldfusion.runtime;

import java.util.Map;

/**
 * A scope that expires when it has not been used for a while (application and session): it
 * records when it was made and last used, and how long it may stay unused (0 or less: it never
 * expires).
 */
abstract class TimedScope extends MapScope
{
    private static final long serialVersionUID = 1L;

    private final long createdTime = System.currentTimeMillis();
    private volatile long lastAccess = createdTime;
    private volatile long maxInactiveInterval;

    protected TimedScope(Map values)
    {
        super(values);
    }

    /**
     * @param interval seconds the scope may stay unused (the application and session timeouts)
     */
    public void SetMaxInactiveInterval(long interval)
    {
        maxInactiveInterval = interval;
    }

    public long getMaxInactiveInterval()
    {
        return maxInactiveInterval;
    }

    public void setLastAccess()
    {
        lastAccess = System.currentTimeMillis();
    }

    public long getLastAccess()
    {
        return lastAccess;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public boolean isExpired()
    {
        // The interval is in seconds and the times are in milliseconds: with 1800, the scope
        // expires once more than 1,800,000 ms pass without setLastAccess.
        return maxInactiveInterval > 0 && System.currentTimeMillis() - lastAccess > maxInactiveInterval * 1000L;
    }
}
