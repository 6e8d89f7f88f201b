/*
 * Contract a container implements so that MemoryTrackerProxy can find its tracker and
 * MemoryCalculator can walk its values.
 */
package coldfusion.monitor.memory;

import java.util.Iterator;

/**
 * A container (scope, query, XML node list) whose memory can be tracked: it carries a
 * MemoryTrackerProxy that hears of every value added to or removed from it.
 */
public interface MemoryTrackable {

    /** The kind of scope the container is (see RequestData's scope names), -1 for none. */
    int getScopeType();

    /**
     * Null means the container is not tracked, and MemoryTrackerProxy.checkEnabled then returns
     * false for it.
     */
    MemoryTrackerProxy getMemoryTrackerProxy();

    void setMemoryTrackerProxy(MemoryTrackerProxy mtp);

    /** The values the container holds, for measuring it. */
    Iterator valuesIterator();
}
