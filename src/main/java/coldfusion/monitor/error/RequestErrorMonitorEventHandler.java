/*
 * Counts, per template, the request events it is handed, and writes each event's error message to
 * the monitor log. The counters live in a concurrent map, so request threads can report at the
 * same time while getErrorCount reads.
 */
package coldfusion.monitor.error;

import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps count of the failed requests per template and logs each failure to the monitor log.
 */
public class RequestErrorMonitorEventHandler {

    private final Map<String, AtomicLong> errorCounts = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * Every call counts; the event's isError flag is not consulted.
     */
    public void onRequestEnd(RequestEvent e) {
        // A null template path is counted under "" because ConcurrentHashMap rejects null keys.
        String template = e.getTemplatePath() != null ? e.getTemplatePath() : "";
        // computeIfAbsent creates each counter atomically, so two first failures of one template
        // share one counter and both are counted.
        errorCounts.computeIfAbsent(template, k -> new AtomicLong()).incrementAndGet();
        CFLogs.MONITOR_LOG.info("Request error in " + template + ": " + e.getErrorMessage());
    }

    /** How many requests of the template failed so far. */
    public long getErrorCount(String templatePath) {
        AtomicLong n = errorCounts.get(templatePath);
        // A template that was never seen yields 0.
        return n != null ? n.get() : 0;
    }
}
