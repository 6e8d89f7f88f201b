/*
 * A single shared instance whose map holds, per template, a three-slot array that record updates
 * in place and getTiming copies out.
 */
package coldfusion.monitor.inmemory;

import coldfusion.monitor.event.RequestEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process request timing: per template, how many requests completed and their total and
 * longest response times (ms).
 */
public enum TimingRequestMonitor {
    INSTANCE;

    /**
     * Slots: 0 is the count, 1 the total ms, 2 the maximum ms.
     */
    private final Map<String, long[]> timings = new ConcurrentHashMap<String, long[]>();

    public void record(RequestEvent e) {
        long[] t = timings.computeIfAbsent(e.getTemplatePath(), k -> new long[3]);
        long time = e.getResponseTime();
        // The array is locked because its three slots must change together; computeIfAbsent only
        // makes the creation atomic. Example: runs of 100 and then 300 ms give {2, 400, 300}.
        synchronized (t) {
            t[0]++;
            t[1] += time;
            t[2] = Math.max(t[2], time);
        }
    }

    /** {count, total ms, max ms} for the template, or null when none completed. */
    public long[] getTiming(String templatePath) {
        long[] t = timings.get(templatePath);
        if (t == null) {
            return null;
        }
        synchronized (t) {
            // The copy is taken under the lock, so the caller sees one consistent triple and
            // cannot change the stored one.
            return t.clone();
        }
    }
}
