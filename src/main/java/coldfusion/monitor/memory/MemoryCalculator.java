/*
 * calculateMemory starts a recursive walk with a fresh identity set, so the record of objects
 * already counted lasts for one call only. Leaf values get fixed sizes. Containers add a base cost
 * plus the recursive size of their contents. The walk stops at objects already seen or nested too
 * deeply.
 */
package coldfusion.monitor.memory;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Estimates the heap size of a CFML value by walking it: strings, numbers, dates, arrays, maps,
 * collections and tracked containers. Each object is counted once, so shared or cyclic values
 * don't loop. Other Java objects count as a bare object header.
 */
public class MemoryCalculator {

    /**
     * Base cost added for every counted object; REF is added per reference slot and ENTRY per map
     * entry.
     */
    private static final int HEADER = 16;
    private static final int REF = 8;
    private static final int ENTRY = 32;
    /**
     * Containers nested deeper than this count only as a reference.
     */
    private static final int MAX_DEPTH = 64;

    public static long calculateMemory(Object o) {
        return size(o, new IdentityHashMap<Object, Boolean>(), 0);
    }

    private static long size(Object o, IdentityHashMap<Object, Boolean> seen, int depth) {
        if (o == null) {
            return 0;
        }
        if (o instanceof String) {
            // Example: "abc" gives 16 + 24 + 2*3 = 46.
            return HEADER + 24 + 2L * ((String) o).length();
        }
        if (o instanceof Boolean || o instanceof Character || o instanceof Byte) {
            return HEADER;
        }
        if (o instanceof Integer || o instanceof Short || o instanceof Float) {
            return HEADER;
        }
        if (o instanceof Long || o instanceof Double) {
            return HEADER + 8;
        }
        // Reached only by Number types not matched above, such as BigDecimal.
        if (o instanceof Number || o instanceof java.util.Date) {
            return HEADER + 24;
        }
        // The leaves handled above are never added to the identity set, so the same String met
        // twice is counted twice. Only containers and other objects are counted once. A repeated
        // or too-deep object costs REF.
        if (seen.put(o, Boolean.TRUE) != null || depth > MAX_DEPTH) {
            return REF;
        }
        Class c = o.getClass();
        if (c.isArray()) {
            int n = Array.getLength(o);
            Class ct = c.getComponentType();
            if (ct.isPrimitive()) {
                int w = (ct == long.class || ct == double.class) ? 8
                        : (ct == int.class || ct == float.class) ? 4
                        : (ct == char.class || ct == short.class) ? 2 : 1;
                // Example: int[10] gives 16 + 10*4 = 56.
                return HEADER + (long) n * w;
            }
            // Example: an Object[] holding "a" and "bc" gives 16 + 2*8 + 42 + 44 = 118.
            long total = HEADER + (long) n * REF;
            for (int i = 0; i < n; i++) {
                total += size(Array.get(o, i), seen, depth + 1);
            }
            return total;
        }
        if (o instanceof Map) {
            long total = HEADER + 32;
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Example: the map {"a": Integer 1} gives 48 + 32 + 42 + 16 = 138.
                total += ENTRY + size(e.getKey(), seen, depth + 1) + size(e.getValue(), seen, depth + 1);
            }
            return total;
        }
        if (o instanceof Collection) {
            long total = HEADER + 24;
            for (Object v : (Collection) o) {
                total += REF + size(v, seen, depth + 1);
            }
            return total;
        }
        // Checked after Map and Collection, so a trackable that is also a map is measured as a
        // map.
        if (o instanceof MemoryTrackable) {
            long total = HEADER + 32;
            Iterator it = ((MemoryTrackable) o).valuesIterator();
            while (it != null && it.hasNext()) {
                total += REF + size(it.next(), seen, depth + 1);
            }
            return total;
        }
        // The fields of other objects are not walked.
        return HEADER;
    }
}
