/*
 * Each change hook re-measures the affected value with MemoryCalculator and adjusts this proxy's
 * own tracker. For named changes it also calls the static listener. The enabled flag and the
 * listener are static and volatile, so one switch governs every proxy and threads see its changes.
 * Measuring walks the whole value each time, so the cost grows with the size of the value.
 */
package coldfusion.monitor.memory;

/**
 * Sits on a tracked container (a scope, a query, an XML node list) and keeps its MemoryTracker up
 * to date as values come and go. For a scope (scope type 0 or more) each named change is also
 * passed to the registered listener, which records it as a variable statistic of the current
 * request. Nothing is counted while tracking is switched off (see setEnabled), which is the state
 * until the monitoring settings turn memory tracking on.
 */
public class MemoryTrackerProxy {

    /** Receives the named changes of tracked scopes (the request monitor registers one). */
    public interface Listener {
        void onVariableChange(int scopeType, String name, Object value, MemoryTracker valueTracker, long size, boolean removed);
    }

    /**
     * Checked at the start of each hook. Values added while tracking is off are never counted, so
     * their later removals are clamped at zero by MemoryTracker.subtract.
     */
    private static volatile boolean enabled = false;
    private static volatile Listener listener;

    private final int scopeType;
    private final MemoryTracker tracker = new MemoryTracker();

    public MemoryTrackerProxy(int scopeType) {
        this.scopeType = scopeType;
    }

    /**
     * A container without a proxy reads as untracked even while tracking is on.
     */
    public static boolean checkEnabled(MemoryTrackable container) {
        return enabled && container != null && container.getMemoryTrackerProxy() != null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public int getScopeType() {
        return scopeType;
    }

    public MemoryTracker getBuiltInMemoryTracker() {
        return tracker;
    }

    public void onAddObject(Object o) {
        if (enabled) {
            tracker.add(MemoryCalculator.calculateMemory(o));
        }
    }

    public void onRemoveObject(Object o) {
        if (enabled) {
            tracker.subtract(MemoryCalculator.calculateMemory(o));
        }
    }

    /** A value replaced another in an unnamed slot (a query cell). */
    public void onReplace(Object newObj, Object oldObj) {
        if (enabled) {
            tracker.subtract(MemoryCalculator.calculateMemory(oldObj));
            tracker.add(MemoryCalculator.calculateMemory(newObj));
        }
    }

    /** A named variable took a new value. */
    public void onReplace(String name, Object newObj, Object oldObj) {
        // A null old value is treated as a fresh put, so nothing is subtracted.
        onPut(name, newObj, oldObj, oldObj != null);
    }

    public void onPut(String name, Object value, Object oldValue, boolean replaced) {
        if (!enabled) {
            return;
        }
        // Only a real replacement gives back the old value's size.
        if (replaced) {
            tracker.subtract(MemoryCalculator.calculateMemory(oldValue));
        }
        long size = MemoryCalculator.calculateMemory(value);
        tracker.add(size);
        // Read once into a local, so a concurrent setListener cannot change or clear it between
        // the null check and the call.
        Listener l = listener;
        // Negative scope types, meaning containers that are not scopes, update only their own
        // tracker.
        if (l != null && scopeType >= 0) {
            // A trackable value passes its own live tracker, so the statistic follows its later
            // growth. A plain value gets a fresh tracker holding its size; for example, "abc" gets
            // one at 46.
            MemoryTracker valueTracker = trackerOf(value);
            if (valueTracker == null) {
                valueTracker = new MemoryTracker();
                valueTracker.add(size);
            }
            l.onVariableChange(scopeType, name, value, valueTracker, size, false);
        }
    }

    public void onRemove(String name, Object oldValue, boolean removed) {
        // removed false means nothing was taken out, so the call is ignored.
        if (!enabled || !removed) {
            return;
        }
        tracker.subtract(MemoryCalculator.calculateMemory(oldValue));
        Listener l = listener;
        if (l != null && scopeType >= 0) {
            // A removal reports no tracker and a size of 0.
            l.onVariableChange(scopeType, name, oldValue, null, 0, true);
        }
    }

    /** Empties the estimate when the container is cleared. */
    public void resetMemory() {
        // Unlike the other hooks, this runs even while tracking is off.
        tracker.reset();
    }

    private static MemoryTracker trackerOf(Object value) {
        // Non-trackable values, and trackables without a proxy, give null.
        if (value instanceof MemoryTrackable) {
            MemoryTrackerProxy p = ((MemoryTrackable) value).getMemoryTrackerProxy();
            return p != null ? p.getBuiltInMemoryTracker() : null;
        }
        return null;
    }
}
