/*
 * One shared instance keeps two maps keyed by Thread. Both setters write only the calling thread's
 * entry, so a request thread must set its values itself and clear them with null when done, or the
 * entry stays.
 */
package coldfusion.monitor.util;

import coldfusion.filter.FusionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitored requests running now: for each thread serving one, its FusionContext and its
 * RequestMonitorData. Setting null removes the thread's entry.
 */
public class ThreadDictionary {

    private static final ThreadDictionary instance = new ThreadDictionary();

    private final Map<Thread, FusionContext> contexts = new ConcurrentHashMap<Thread, FusionContext>();
    private final Map<Thread, RequestMonitorData> monitorData = new ConcurrentHashMap<Thread, RequestMonitorData>();

    public static ThreadDictionary getInstance() {
        return instance;
    }

    public void set(FusionContext context) {
        // ConcurrentHashMap refuses null values, which is why null is turned into a removal.
        if (context == null) {
            contexts.remove(Thread.currentThread());
        } else {
            contexts.put(Thread.currentThread(), context);
        }
    }

    public void set(RequestMonitorData rmd) {
        if (rmd == null) {
            monitorData.remove(Thread.currentThread());
        } else {
            monitorData.put(Thread.currentThread(), rmd);
        }
    }

    /** A snapshot of the running requests' contexts. */
    public Map<Thread, FusionContext> getContexts() {
        // A copy, so the caller can iterate while requests start and end.
        return new HashMap<Thread, FusionContext>(contexts);
    }

    public RequestMonitorData getRequestMonitorData(Thread t) {
        // Any thread may read any thread's entry; null when none is set.
        return monitorData.get(t);
    }
}
