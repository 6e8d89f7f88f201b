/*
 * Keeps a process-wide list of compilation listeners that code may add or remove while other
 * threads iterate it.
 */
package coldfusion.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners registered for engine events.
 */
public final class EventListeners
{
    /**
     * Copy-on-write, so an iteration in progress is not disturbed by a concurrent add or remove.
     * Adding the same listener twice stores it twice.
     */
    private static final List<CompilationEventListener> compilationListeners = new CopyOnWriteArrayList<CompilationEventListener>();

    private EventListeners()
    {
    }

    /** The compilation listeners, or null when there are none. */
    public static List<CompilationEventListener> getCompilationEventListeners()
    {
        // Returns the live list itself, not a copy. Null lets callers skip the loop when nobody
        // listens.
        return compilationListeners.isEmpty() ? null : compilationListeners;
    }

    public static void addCompilationEventListener(CompilationEventListener listener)
    {
        compilationListeners.add(listener);
    }

    public static void removeCompilationEventListener(CompilationEventListener listener)
    {
        compilationListeners.remove(listener);
    }
}
