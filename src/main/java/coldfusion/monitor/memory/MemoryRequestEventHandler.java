/*
 * Registered as the proxies' static listener on construction. It forwards each named scope change
 * to the current request's RequestMonitorData. When a thread ends, it folds the thread's variable
 * statistics into one statistic of the parent request.
 */
package coldfusion.monitor.memory;

import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.util.AttributeTypes;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadMonitorData;

import java.util.Iterator;

/**
 * Joins memory tracking to the requests: named changes of tracked scopes become variable
 * statistics of the current request, and when a thread ends, the memory its variables reached is
 * reported to its parent request as a THREAD-scope variable named after the thread.
 */
public class MemoryRequestEventHandler implements MemoryTrackerProxy.Listener {

    /**
     * Scope type given to the per-thread summary statistic.
     */
    private static final int THREAD_SCOPE = 2;

    public MemoryRequestEventHandler() {
        // The listener is a single static slot, so the most recently constructed handler replaces
        // any earlier one.
        MemoryTrackerProxy.setListener(this);
    }

    public void onVariableChange(int scopeType, String name, Object value, MemoryTracker valueTracker, long size, boolean removed) {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        // Changes made while no request monitor data is current are dropped.
        if (rmd != null) {
            rmd.updateVariableStat(name, scopeType, valueTracker, size, AttributeTypes.getAttributeType(value), removed);
        }
    }

    public void onThreadEnd(ThreadEvent e) {
        ThreadMonitorData tmd = e.getThreadMonitorData();
        RequestMonitorData parent = tmd.getParentRequestMonitorData();
        Iterator it = tmd.getVariableStatsIterator();
        if (parent == null || it == null) {
            return;
        }
        MemoryTracker total = new MemoryTracker();
        // Each variable's peak is added to a fresh tracker, whose maximum therefore equals the
        // sum. Peaks of 100 and 250 report 350, even if the two values never existed at the same
        // time.
        while (it.hasNext()) {
            total.add(((VariableStat) it.next()).getMaxSize());
        }
        // A thread whose variables never held memory adds no statistic.
        if (total.getEstimatedMaxMemory() > 0) {
            parent.updateVariableStat(tmd.getThreadName(), THREAD_SCOPE, total, total.getEstimatedMaxMemory(), "STRUCT", false);
        }
    }
}
