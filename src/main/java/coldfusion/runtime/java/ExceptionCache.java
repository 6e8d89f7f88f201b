/*
 * Keeps one weak-keyed map per thread, from the object a Java call was made on to the last
 * exception that call threw. A later push for the same object replaces the earlier entry.
 */
package coldfusion.runtime.java;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The last exception that a Java method threw for each object it was called on, per thread, so
 * that error handling in the same request can still find the original Java exception after it
 * was unwrapped or wrapped. Objects are held weakly; a static call records under its class.
 */
public final class ExceptionCache
{
    private static final ThreadLocal<Map<Object, Throwable>> lastThrown = ThreadLocal.withInitial(WeakHashMap::new);

    private ExceptionCache() {
    }

    public static void push(Object instance, Throwable t) {
        // A null instance is stored under ExceptionCache.class, so every such push in a thread
        // shares one entry.
        lastThrown.get().put(instance == null ? ExceptionCache.class : instance, t);
    }
}
