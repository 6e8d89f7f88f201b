/*
 * Enforces per-thread request deadlines with one shared scheduler thread. overrideRequestTimeout
 * schedules an interrupt of the calling thread, and endRequest cancels it. The limits map links
 * each thread to its pending task. A task interrupts only while it is still the registered one, so
 * a replaced or ended limit cannot interrupt later work on the same pooled thread.
 */
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Request time limits: a request whose application sets a timeout (this.timeout / requestTimeout)
 * has its thread interrupted once that many seconds have passed, which the page notices at its
 * next loop or tag (CfJspPage.checkRequestTimeout) and ends with RequestTimedOutException.
 */
public final class RequestMonitor
{
    /**
     * A daemon thread, so the scheduler never keeps the JVM from exiting; this one thread runs
     * every deadline.
     */
    private static final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "request-timeout-watchdog");
        t.setDaemon(true);
        return t;
    });

    /**
     * Keyed by thread, so a thread has at most one pending limit at a time.
     */
    private static final Map<Thread, ScheduledFuture<?>> limits = new ConcurrentHashMap<>();

    private RequestMonitor()
    {
    }

    /**
     * Sets the time limit of the current thread's request to seconds from now, replacing an
     * earlier one; 0 or less removes the limit.
     */
    public static void overrideRequestTimeout(long seconds)
    {
        final Thread thread = Thread.currentThread();
        // Cancels without interrupting. Even if the old task is already running, its removal here
        // makes its remove(thread, self[0]) check fail, so it does not interrupt.
        ScheduledFuture<?> old = limits.remove(thread);
        if (old != null)
            old.cancel(false);
        if (seconds <= 0)
            return;
        // A one-element array lets the task refer to its own future, which exists only after
        // schedule returns.
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        // Holding self until put has finished makes a task that fires early wait, so it finds its
        // entry in limits and does not skip the interrupt.
        synchronized (self) {
            self[0] = watchdog.schedule(() -> {
                synchronized (self) {
                    // The two-argument remove succeeds only if this task is still the thread's
                    // current limit, so a stale task does not interrupt.
                    if (limits.remove(thread, self[0]))
                        thread.interrupt();
                }
            }, seconds, TimeUnit.SECONDS);
            limits.put(thread, self[0]);
        }
    }

    /**
     * The current thread's request has ended: its time limit no longer applies.
     */
    public static void endRequest()
    {
        // A missing limit, because none was set or it already fired, is simply ignored.
        ScheduledFuture<?> limit = limits.remove(Thread.currentThread());
        if (limit != null)
            limit.cancel(false);
    }
}
