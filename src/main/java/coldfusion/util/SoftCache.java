/*
 * Keeps each value behind a SoftReference in a concurrent map, so a reclaimed value simply counts
 * as a miss.
 */
package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache whose values the garbage collector may reclaim when memory runs short. get returns the
 * cached value for a key, or makes it with fetch (which subclasses define) and keeps it.
 */
public abstract class SoftCache
{
    private final Map<Object, SoftReference<Object>> cache = new ConcurrentHashMap<>();

    /** Makes the value for a key that isn't cached (or whose value was reclaimed). */
    protected abstract Object fetch(Object key);

    /**
     * Unlocked: two threads missing the same key may both call fetch, and the later put wins. A
     * null from fetch is not cached and drops the stale reference, so the next get calls fetch
     * again.
     */
    public Object get(Object key)
    {
        SoftReference<Object> ref = cache.get(key);
        Object value = ref == null ? null : ref.get();
        if (value == null) {
            value = fetch(key);
            if (value != null)
                cache.put(key, new SoftReference<>(value));
            else
                cache.remove(key);
        }
        return value;
    }
}
