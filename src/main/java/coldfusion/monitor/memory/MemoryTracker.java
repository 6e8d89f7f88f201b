/*
 * Every method is synchronized, so adds and subtracts from several threads on one tracker cannot
 * lose updates.
 */
package coldfusion.monitor.memory;

/**
 * Running estimate of the memory a container holds, in bytes, with the highest value the estimate
 * has reached.
 */
public class MemoryTracker {

    private long estimatedMemory;
    private long estimatedMaxMemory;

    /**
     * Example: add 100 and add 50 give 150 with a maximum of 150; subtract 120 gives 30; add 40
     * gives 70, with the maximum still 150.
     */
    public synchronized void add(long bytes) {
        estimatedMemory += bytes;
        if (estimatedMemory > estimatedMaxMemory) {
            estimatedMaxMemory = estimatedMemory;
        }
    }

    /** Never goes below zero: removals of values added before tracking began are ignored. */
    public synchronized void subtract(long bytes) {
        // Subtracting 80 from 30 leaves 0.
        estimatedMemory = Math.max(0, estimatedMemory - bytes);
    }

    /** Empties the current estimate; the maximum reached so far is kept. */
    public synchronized void reset() {
        estimatedMemory = 0;
    }

    public synchronized long getEstimatedMemory() {
        return estimatedMemory;
    }

    public synchronized long getEstimatedMaxMemory() {
        return estimatedMaxMemory;
    }
}
