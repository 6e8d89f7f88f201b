/*
 * Adds deep duplication to the case-insensitive map. duplicate builds a new table of the same size
 * and copies each value through ObjectDuplicator, passing one identity cache through every nested
 * copy.
 */
package coldfusion.util;

import coldfusion.runtime.ObjectDuplicator;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A map whose keys are matched without regard to case, as CFML variables and attributes are. It
 * is the map behind structs, tag attribute tables and the compiler's symbol tables.
 */
public class FastHashtable extends CaseInsensitiveMap
{
    private static final long serialVersionUID = 1L;

    public FastHashtable()
    {
        super();
    }

    public FastHashtable(int capacity)
    {
        super(capacity);
    }

    /**
     * A concurrent table may be read and written from several threads (application and session
     * settings).
     */
    public FastHashtable(boolean concurrent, int capacity)
    {
        super(concurrent, capacity);
    }

    /**
     * Copies the table and, deeply, its values; keys keep their case. A value that refers back to
     * this table refers to the copy.
     */
    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        FastHashtable result = new FastHashtable(size());
        // A null cache starts a fresh top-level copy; nested calls pass theirs down so all of them
        // share one cache.
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        // The copy is registered before any value is copied, which is what lets a value that
        // refers back to this table resolve to the copy.
        refCache.put(this, result);
        for (Map.Entry<Key, Object> entry : map.entrySet()) {
            // Writing to result.map directly keeps the original Key objects, and with them the
            // case each key was written in.
            result.map.put(entry.getKey(), ObjectDuplicator.duplicate(map.get(entry.getKey()), refCache));
        }
        return result;
    }
}
