/*
 * Stores entries in a HashMap by Key and sorts a copy of them with the comparator each time
 * entrySet is iterated. AbstractMap builds keySet, values and toString from entrySet, so they come
 * out in the same order. put, get, containsKey and remove go straight to the HashMap without
 * sorting.
 */
package coldfusion.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map of a sorted struct: keys are matched without regard to case, and the entries are listed
 * in the order of the struct's comparator, which sees whole entries (key and value), so a struct
 * can be sorted by its values as well as by its keys. The order is worked out whenever the entries
 * are listed, so it follows values changed in place.
 */
public class SortedStructMap extends AbstractMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** One key and its value; getKey gives the Key (case-insensitive). */
    public static class Entry implements Map.Entry, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The same Entry object is kept for a key from its first put until removal, so the
         * comparator and iterators see values set later, and setValue on an iterated entry changes
         * the map.
         */
        private final Key key;
        private Object value;

        Entry(Key key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }

        public Object setValue(Object value)
        {
            Object old = this.value;
            this.value = value;
            return old;
        }

        public String toString()
        {
            return key + "=" + value;
        }
    }

    private final Map<Key, Entry> entries = new HashMap<>();
    private final Comparator comparator;

    /** comparator orders SortedStructMap.Entry objects. */
    public SortedStructMap(Comparator comparator)
    {
        this.comparator = comparator;
    }

    public Comparator comparator()
    {
        return comparator;
    }

    /**
     * String.valueOf turns any non-Key, null included, into its text before it becomes a Key.
     */
    private static Key keyOf(Object key)
    {
        return key instanceof Key ? (Key) key : Key.getInstance(String.valueOf(key));
    }

    public Object put(Object key, Object value)
    {
        Key k = keyOf(key);
        Entry e = entries.get(k);
        // An existing key keeps its first Key and Entry; only the value changes.
        if (e != null)
            return e.setValue(value);
        entries.put(k, new Entry(k, value));
        return null;
    }

    public Object get(Object key)
    {
        Entry e = key == null ? null : entries.get(keyOf(key));
        return e == null ? null : e.value;
    }

    public boolean containsKey(Object key)
    {
        return key != null && entries.containsKey(keyOf(key));
    }

    public Object remove(Object key)
    {
        Entry e = key == null ? null : entries.remove(keyOf(key));
        return e == null ? null : e.value;
    }

    public int size()
    {
        return entries.size();
    }

    public void clear()
    {
        entries.clear();
    }

    /** The entries in the comparator's order. */
    public Set entrySet()
    {
        return new AbstractSet() {
            public Iterator iterator()
            {
                // A fresh copy is sorted for each iterator, so every listing costs a sort. Entries
                // added after the iterator was made don't appear in it, and changes to the map
                // don't make it fail.
                List<Entry> sorted = new ArrayList<>(entries.values());
                sorted.sort(comparator);
                Iterator<Entry> it = sorted.iterator();
                return new Iterator() {
                    private Entry last;

                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public Object next()
                    {
                        return last = it.next();
                    }

                    // Removes from the map itself. last is cleared so that a second remove without
                    // next is refused, as Iterator requires.
                    public void remove()
                    {
                        if (last == null)
                            throw new IllegalStateException();
                        entries.remove(last.key);
                        last = null;
                    }
                };
            }

            public int size()
            {
                return entries.size();
            }
        };
    }
}
