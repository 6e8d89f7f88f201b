/*
 * Keeps entries in a HashMap keyed by the string form of each key, so lookups go through keyOf and
 * match exactly. entrySet hands out the HashMap's own entries, which AbstractMap uses for the rest
 * of the Map methods. duplicate and clone build their copy through newInstance, so a subclass
 * keeps its kind.
 */
package coldfusion.runtime;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A struct whose keys match only in the same case: "a" and "A" are two keys. Keys are stored as
 * the strings they were written as.
 */
public class CaseSensitiveStruct extends AbstractMap implements CloneableMap, Serializable
{
    private static final long serialVersionUID = 1L;

    protected Map<String, Object> map;

    /**
     * The struct's metadata (for example the JSON types of its keys), or null.
     */
    protected Map metadata;

    public CaseSensitiveStruct()
    {
        this(16);
    }

    public CaseSensitiveStruct(int initialCapacity)
    {
        map = new HashMap<>(initialCapacity);
    }

    private static String keyOf(Object key)
    {
        // A null key is stored under "null" and any other key under its toString, so the number 1
        // and the string "1" are one key.
        return key == null ? "null" : key.toString();
    }

    public Object get(Object key)
    {
        return map.get(keyOf(key));
    }

    public Object put(Object key, Object value)
    {
        return map.put(keyOf(key), value);
    }

    public Object remove(Object key)
    {
        return map.remove(keyOf(key));
    }

    public boolean containsKey(Object key)
    {
        return key != null && map.containsKey(key.toString());
    }

    public int size()
    {
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }

    public Set entrySet()
    {
        return map.entrySet();
    }

    public Map getMetaData()
    {
        return metadata;
    }

    public void setMetaData(Map metadata)
    {
        this.metadata = metadata;
    }

    /**
     * An empty struct of the same kind.
     */
    protected CaseSensitiveStruct newInstance(int initialCapacity)
    {
        return new CaseSensitiveStruct(initialCapacity);
    }

    public Map duplicate() throws IllegalAccessException
    {
        IdentityHashMap refCache = new IdentityHashMap();
        CaseSensitiveStruct result = newInstance(size());
        // Seeded with this struct so that a value leading back to it is copied to result.
        refCache.put(this, result);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.map.put(entry.getKey(), ObjectDuplicator.duplicate(entry.getValue(), refCache));
        }
        // The metadata map is shared with the copy, not duplicated.
        result.metadata = metadata;
        return result;
    }

    public Object clone() throws CloneNotSupportedException
    {
        CaseSensitiveStruct result = newInstance(size());
        // Values are shared, not copied.
        result.map.putAll(map);
        result.metadata = metadata;
        return result;
    }
}
