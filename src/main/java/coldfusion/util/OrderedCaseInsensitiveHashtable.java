/*
 * Holds its entries in a private LinkedHashMap keyed by Key rather than in the inherited table,
 * and every overridden Hashtable operation works on that map. Lookups turn the given key into a
 * Key first. keys(), keySet(), values(), entrySet(), equals, hashCode and toString all work on
 * view(), a fresh copy keyed by key strings in insertion order. All overridden public methods
 * except containsValue lock this object, as Hashtable's do.
 */
package coldfusion.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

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
     * Any non-Key is looked up by its text, so a null key fails here with NullPointerException.
     */
    private static Key keyOf(Object key)
    {
        return key instanceof Key ? (Key) key : Key.getInstance(key.toString());
    }

    /**
     * A snapshot: changes made through it, or through the sets and enumerations taken from it,
     * never reach the table, and later puts don't show in it.
     */
    private Map<Object, Object> view()
    {
        Map<Object, Object> view = new LinkedHashMap<>();
        for (Map.Entry<Key, Object> e : entries.entrySet())
            view.put(e.getKey().getKeyString(), e.getValue());
        return view;
    }

    /**
     * A null value is refused, as Hashtable refuses it. A key already present in another case
     * keeps its first Key and its place in the order, since LinkedHashMap.put replaces only the
     * value of an existing entry.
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
        return key == null ? null : entries.get(keyOf(key));
    }

    public synchronized boolean containsKey(Object key)
    {
        return key != null && entries.containsKey(keyOf(key));
    }

    public synchronized boolean contains(Object value)
    {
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
     * Each entry goes through put, so null values are refused and keys are folded: a source
     * listing A=1 then a=2 leaves one entry under A with the value 2.
     */
    public synchronized void putAll(Map map)
    {
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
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

    /**
     * The copy holds the same Key and value objects in the same order; the values themselves are
     * not copied.
     */
    public synchronized Object clone()
    {
        OrderedCaseInsensitiveHashtable copy = new OrderedCaseInsensitiveHashtable();
        copy.entries.putAll(entries);
        return copy;
    }

    /**
     * Key strings are compared exactly, so a table holding Name=1 equals a HashMap holding Name=1
     * but not one holding name=1.
     */
    public synchronized boolean equals(Object o)
    {
        return o instanceof Map && view().equals(o instanceof OrderedCaseInsensitiveHashtable ? ((OrderedCaseInsensitiveHashtable) o).view() : o);
    }

    public synchronized int hashCode()
    {
        return view().hashCode();
    }

    public synchronized String toString()
    {
        return view().toString();
    }
}
