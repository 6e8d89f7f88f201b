/*
 * One shared instance keeps a two-element array per URI, with the count at index 0 and the largest
 * memory seen at index 1; record updates the array and getThrottleRecord returns a copy of it.
 */
package coldfusion.monitor.throttle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the requests held back by the request throttle because of their memory use: per URI,
 * how often and how much memory (bytes) at most.
 */
public class RequestThrottleMonitor {

    private static final RequestThrottleMonitor instance = new RequestThrottleMonitor();

    private final Map<String, long[]> throttled = new ConcurrentHashMap<String, long[]>();

    public static RequestThrottleMonitor getInstance() {
        return instance;
    }

    public void record(String uri, long memoryUsed) {
        // computeIfAbsent makes the array atomically, and the lock on the array keeps count and
        // maximum consistent, which the map does not do for an array's contents.
        long[] r = throttled.computeIfAbsent(uri, k -> new long[2]);
        synchronized (r) {
            r[0]++;
            r[1] = Math.max(r[1], memoryUsed);
        }
    }

    /** {count, max memory} for the URI, or null when it was never throttled. */
    public long[] getThrottleRecord(String uri) {
        long[] r = throttled.get(uri);
        if (r == null) {
            return null;
        }
        synchronized (r) {
            // The clone lets the caller read both values together and keeps it from changing the
            // stored record.
            return r.clone();
        }
    }
}
