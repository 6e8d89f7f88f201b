/*
 * Stores every entry in a private LinkedHashMap keyed by Key and leaves the inherited Hashtable
 * table empty, so all of its methods are overridden to work on that map. Writes turn each key into
 * a Key through keyOf, and reads look it up the same way. Iteration, equality, hashing and text go
 * through view, a fresh copy keyed by each key's first spelling. Changes made through keySet,
 * values, entrySet or an enumeration therefore never reach the table. Every public method that
 * touches the map is synchronized on the table.
 */
package coldfusion.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A Hashtable whose keys are matched without regard to case and listed in the order they were
 * first put (as a tag's attributes are written). A key keeps the spelling of its first put.
 */
public class OrderedCaseInsensitiveHashtable extends Hashtable
{
    private static final long serialVersionUID = 1L;

    /** Entries by key; Key compares without regard to case. */
    private final LinkedHashMap<Key, Object> entries = new LinkedHashMap<>();

    /**
     * A Key passes through as it is; any other key becomes a Key of its toString, so put(5, v) is
     * stored under "5". A null key throws NullPointerException here.
     */
    private static Key keyOf(Object key)
    {
        return key instanceof Key ? (Key) key : Key.getInstance(key.toString());
    }

    /**
     * Builds a new copy on each call, with String keys compared with case: view().get("FROM")
     * misses an entry that get("FROM") finds.
     */
    private Map<Object, Object> view()
    {
        Map<Object, Object> view = new LinkedHashMap<>();
        for (Map.Entry<Key, Object> e : entries.entrySet())
            view.put(e.getKey().getKeyString(), e.getValue());
        return view;
    }

    /**
     * Putting an existing key in another case keeps the first Key object and its position. For
     * example, put("From", 1) then put("FROM", 2) leaves one entry, spelt "From", with value 2,
     * still first.
     */
    public synchronized Object put(Object key, Object value)
    {
        if (value == null)
            throw new NullPointerException();
        Key k = keyOf(key);
        Object old = entries.get(k);
        entries.put(k, value);
        return old;
    }

    public synchronized Object get(Object key)
    {
        // A null key gives null rather than the NullPointerException that Hashtable throws.
        return key == null ? null : entries.get(keyOf(key));
    }

    public synchronized boolean containsKey(Object key)
    {
        return key != null && entries.containsKey(keyOf(key));
    }

    public synchronized boolean contains(Object value)
    {
        // Returns false for null, since put never stores a null value.
        return entries.containsValue(value);
    }

    public boolean containsValue(Object value)
    {
        return contains(value);
    }

    public synchronized Object remove(Object key)
    {
        return key == null ? null : entries.remove(keyOf(key));
    }

    public synchronized int size()
    {
        return entries.size();
    }

    public synchronized boolean isEmpty()
    {
        return entries.isEmpty();
    }

    public synchronized void clear()
    {
        entries.clear();
    }

    /**
     * Each entry goes through put, so a null value throws partway through and leaves the entries
     * before it in place.
     */
    public synchronized void putAll(Map map)
    {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Hashtable's own forms of the Map methods below work on its table, which this class leaves
     * empty; these work through get, put and remove instead.
     */
    public synchronized Object getOrDefault(Object key, Object defaultValue)
    {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    public synchronized void forEach(BiConsumer action)
    {
        // The action runs over a snapshot with String keys, so it may change this table while it
        // runs.
        view().forEach(action);
    }

    public synchronized void replaceAll(BiFunction function)
    {
        // Putting to keys that are already present changes no structure of the map, so the loop
        // over its key set keeps going. A function that returns null throws NullPointerException
        // from put.
        for (Key k : entries.keySet())
            put(k, function.apply(k.getKeyString(), entries.get(k)));
    }

    public synchronized Object putIfAbsent(Object key, Object value)
    {
        Object old = get(key);
        return old != null ? old : put(key, value);
    }

    public synchronized boolean remove(Object key, Object value)
    {
        // A null value never matches, so nothing is removed for it.
        boolean present = value != null && value.equals(get(key));
        if (present)
            remove(key);
        return present;
    }

    public synchronized boolean replace(Object key, Object oldValue, Object newValue)
    {
        boolean present = oldValue != null && oldValue.equals(get(key));
        if (present)
            put(key, newValue);
        return present;
    }

    public synchronized Object replace(Object key, Object value)
    {
        return containsKey(key) ? put(key, value) : null;
    }

    public synchronized Object computeIfAbsent(Object key, Function mappingFunction)
    {
        Object old = get(key);
        // The mapping function gets the key as the caller passed it, not folded to its first
        // spelling.
        return old != null ? old : putOrRemove(key, mappingFunction.apply(key));
    }

    public synchronized Object computeIfPresent(Object key, BiFunction remappingFunction)
    {
        Object old = get(key);
        return old == null ? null : putOrRemove(key, remappingFunction.apply(key, old));
    }

    public synchronized Object compute(Object key, BiFunction remappingFunction)
    {
        return putOrRemove(key, remappingFunction.apply(key, get(key)));
    }

    public synchronized Object merge(Object key, Object value, BiFunction remappingFunction)
    {
        Object old = get(key);
        // When the remapping function gives null, the key is removed, through putOrRemove.
        return putOrRemove(key, old == null ? value : remappingFunction.apply(old, value));
    }

    /** Puts value under key, or removes key when value is null; returns value. */
    private Object putOrRemove(Object key, Object value)
    {
        if (value == null)
            remove(key);
        else
            put(key, value);
        return value;
    }

    /** The keys as first spelt, in order. */
    public synchronized Enumeration keys()
    {
        return new IteratorEnumeration(view().keySet().iterator());
    }

    public synchronized Enumeration elements()
    {
        return new IteratorEnumeration(view().values().iterator());
    }

    /** A snapshot of the keys, as first spelt, in order. */
    public synchronized Set keySet()
    {
        return view().keySet();
    }

    public synchronized Collection values()
    {
        return view().values();
    }

    public synchronized Set entrySet()
    {
        return view().entrySet();
    }

    public synchronized Object clone()
    {
        // The copy shares the Key objects and values; only the map that holds them is new.
        OrderedCaseInsensitiveHashtable copy = new OrderedCaseInsensitiveHashtable();
        copy.entries.putAll(entries);
        return copy;
    }

    public synchronized boolean equals(Object o)
    {
        // Compares the spelt keys with case and without regard to order, so two tables holding "a"
        // and "A" are unequal even though get finds the value in both.
        return o instanceof Map && view().equals(o instanceof OrderedCaseInsensitiveHashtable ? ((OrderedCaseInsensitiveHashtable) o).view() : o);
    }

    public synchronized int hashCode()
    {
        // hashCode is computed from the same view as equals, so the two agree.
        return view().hashCode();
    }

    public synchronized String toString()
    {
        return view().toString();
    }
}
