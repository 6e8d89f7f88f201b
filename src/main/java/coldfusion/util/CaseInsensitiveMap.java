/*
 * Stores entries in a backing map whose keys are Key objects built by Key.getInstance from each
 * caller key's string form, so every get, put, remove and containsKey goes through the same
 * conversion and matches as Key equality allows. The backing is a HashMap or, on request, a
 * CFConcurrentHashMap that stores null values as a private sentinel and turns them back into null
 * on reads. The key and entry views iterate over a snapshot array of keys taken when the iterator
 * is created and report key strings, or CaseKey values in the case-handled variants. Puts, removes
 * and clear report to an optional memory tracker.
 */
package coldfusion.util;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.CloneableMap;
import coldfusion.runtime.ObjectDuplicator;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class CaseInsensitiveMap implements CloneableMap, Serializable {

    // For reporting memory stats
    protected MemoryTrackerProxy mtProxy;

    /**
     * Backing store; the public methods convert caller keys into Key before touching it, and the
     * views and iterators read it directly.
     */
    protected Map<Key, Object> map;
    /**
     * Lazily built views, transient so they are rebuilt after deserialization.
     */
    private transient Set scopeSet;
    private transient Set keySet;
    /**
     * Sentinel that CFConcurrentHashMap stores in place of null values, since ConcurrentHashMap
     * refuses nulls; duplicate also checks for it.
     */
    private static final Object NULL_PILL = new Object();

    public CaseInsensitiveMap() {
        map = new HashMap<>();
    }

    public CaseInsensitiveMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public CaseInsensitiveMap(boolean concurrent, int capacity) {
        // With concurrent true, null values are accepted through the sentinel; otherwise a plain
        // HashMap, which is not synchronized.
        map = concurrent? new CFConcurrentHashMap(capacity) : new HashMap<>(capacity);
    }

    public CaseInsensitiveMap(boolean concurrent) {
        map = concurrent? new CFConcurrentHashMap() : new HashMap<>();
    }

    @Override
    public Object get(Object key) {
        // A null key is never stored under null, because put maps it to "null", so get(null)
        // returns null without a lookup rather than finding that entry.
        if (key != null) {
            if (key instanceof String) {
                return map.get(Key.getInstance((String) key));
            }
            // Non-string keys are looked up by their toString form, e.g. get(5) reads the entry
            // put under "5" or under the integer 5.
            return map.get(Key.getInstance(key.toString()));
        }
        return null;
    }

    public Object get(Key key) {
        return map.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // A null key is stored under the string "null", so put(null, v) followed by get("null")
        // returns v.
        if (key == null) {
            key = "null";
        } else if (key instanceof Key){
            // Key instances skip reconversion; any other object is converted from its toString
            // form.
            return put((Key) key, value);
        }
        return put(Key.getInstance(key.toString()), value);
    }

    /**
     * Puts a value using an already built Key object, avoiding repeated
     * conversion of the key.
     */
    public Object put(Key key, Object value) {
        Object oldVal = map.put(key,value);
        // Tells the optional tracker the key string, the new and previous value, and whether a
        // previous value was returned.
        if (mtProxy != null) mtProxy.onPut(key.getKeyString(), value, oldVal, oldVal != null);
        return oldVal;
    }

    @Override
    public Object remove(Object key) {
        // Converts through toString like put, so the key must not be null.
        return remove(Key.getInstance(key.toString()));
    }

    public Object remove(Key key) {
        Object old = map.remove(key);
        if (mtProxy != null) mtProxy.onRemove(key.getKeyString(), old, old != null);
        return old;
    }

    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        if (key != null) {
            if (key instanceof Key) {
                return _containsKey((Key) key);
            }
            return _containsKey(Key.getInstance(key.toString()));
        }
        return false;
    }

    public boolean _containsKey(Key key) {
        return map.containsKey(key);
    }

    public boolean contains(Object value) {
        // Same check as containsValue; with the concurrent backing a null argument is matched
        // against the sentinel.
        return map.containsValue(value);
    }

    @Override
    public void clear() {
        map.clear();
        // Tracker memory is reset as a whole rather than reported per removed entry.
        if (mtProxy != null) mtProxy.resetMemory();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Enumeration keys() {
        // Enumerates key strings from a snapshot, so puts made during enumeration are not seen.
        return new FastHashKeyEnumerator(map);
    }

    public Enumeration elements() {
        return new IteratorEnumeration(map.values().iterator());
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        out.append('{');
        for (Map.Entry<Key, Object> entry : map.entrySet()) {
            // The builder holds only '{' before the first entry, so a comma precedes every entry
            // but the first; e.g. entries a=1 and b=2 give {a={1},b={2}}, in backing-map order.
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(entry.getKey().getKeyString());
            out.append("={");
            out.append(String.valueOf(entry.getValue()));
            out.append('}');
        }
        out.append('}');

        return out.toString();
    }

    @Override
    public Set entrySet() {
        // Built once and reused; each iterator call still takes a fresh key snapshot.
        if (null == scopeSet) {
            scopeSet = new ScopeSet();
        }
        return scopeSet;
    }
    
    public Set caseHandledEntrySet() {
        // A new set per call, whose entries report CaseKey values as keys where the stored key is
        // a CaseKey.
        return new ScopeCaseHandledSet();
    }

    @Override
    public Collection values() {
        // Returns the backing map's own values view; for the concurrent backing that is a
        // NullValuesCollectionDelegate, which reads the sentinel back as null.
        return map.values();
    }

    @Override
    public Set keySet() {
        if (null == keySet) {
            keySet = new KeySet();
        }
        return keySet;
    }

    public Set caseHandledKeySet() {
        return new CaseHandledKeySet();
    }

    @Override
    public void putAll(Map t) {
        // Each key goes through put(Object, Object), so null keys become "null" and the tracker
        // sees every entry.
        for (Iterator keys = t.keySet().iterator(); keys.hasNext();) {
            Object key = keys.next();
            put(key, t.get(key));
        }
    }

    @Override
    public Map duplicate() throws IllegalAccessException {
        return duplicate(null);
    }

    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
        // The copy is always HashMap-backed and has no tracker, whatever this map uses.
        CaseInsensitiveMap result = new CaseInsensitiveMap(size());
        if (null == refCache) {
            refCache = new IdentityHashMap();
        }
        // This map is registered with its copy before any value is duplicated, so the shared cache
        // already maps it while nested values are processed.
        refCache.put(this, result);
        for (Map.Entry<Key, Object> entry : map.entrySet()) {
            // Entry values from the concurrent backing's entry set are raw, so the sentinel is
            // turned back into null before duplication.
            Object value = entry.getValue() == NULL_PILL ? null : entry.getValue();
            result.put(entry.getKey(), ObjectDuplicator.duplicate(value, refCache));
        }
        return result;
    }

    @Override
    public boolean containsValue(Object obj) {
        return map.containsValue(obj);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // Shallow copy: mtProxy and the other fields are shared by reference until replaced below.
        CaseInsensitiveMap clonedMap = (CaseInsensitiveMap) super.clone();

        // HashMap, TreeMap and concurrent backings are copied so that puts on the clone do not reach
        // this map.
        if (clonedMap.map instanceof HashMap) {
            clonedMap.map = (Map)((HashMap)clonedMap.map).clone();
        } else if (clonedMap.map instanceof TreeMap) {
            clonedMap.map = (Map)((TreeMap)clonedMap.map).clone();
        } else if (clonedMap.map instanceof CFConcurrentHashMap) {
            // Rebuilt through the Map constructor, which re-puts each raw value; values already
            // holding the sentinel are stored unchanged.
            clonedMap.map = new CFConcurrentHashMap(clonedMap.map);
        }

        // The views are inner instances bound to the original map, so they are dropped and rebuilt
        // lazily for the clone.
        clonedMap.keySet = null;
        clonedMap.scopeSet = null;

        return clonedMap;
    }

    /**
     * Compares the specified object with this map for equality.  Returns
     * <tt>true</tt> if the given object is also a map with the same mappings;
     * String values are compared case-insensitively.
     *
     * @param o object to be compared for equality with this map.
     * @return <tt>true</tt> if the specified object is equal to this map.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Map)) {
            return false;
        }
        Map t = (Map) o;
        // Sizes must match first, so the loop only has to check that each of this map's entries is
        // found in the other map.
        if (t.size() != size())
            return false;

        try {
            // Entries come from ScopeSet, so each key here is a key string and is looked up in the
            // other map by that string.
            Iterator             i = entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry          e = (Map.Entry) i.next();
                Object             key = e.getKey();
                Object             value = e.getValue();
                Object				otherVal = t.get(key);
                if (value == null) {
                    // A null value matches only an explicit null mapping in the other map, not a
                    // missing key.
                    if (otherVal == null && t.containsKey(key)) {
                        continue;
                    } else {
                        return false;
                    }
                } else if (otherVal == null) {
                    return false;
                } else if ((value instanceof String) && (otherVal instanceof String)) {
                   // String values compare ignoring case, e.g. "Yes" equals "yes"; other values
                   // use equals.
                   if (!value.toString().equalsIgnoreCase(otherVal.toString()))
                         return false;
                } else {
                   if (!value.equals(otherVal))
                        return false;
                }
            }
        }

        catch (ClassCastException unused) {
            // Another map whose get or containsKey rejects a string key or null counts as unequal
            // rather than throwing.
            return false;
        }
        catch (NullPointerException unused) {
            return false;
        }

        return true;
    }

    /**
     * Returns the hash code value for this map, the sum of the hash codes
     * of each entry in the map's entrySet view.
     *
     * @return the hash code value for this map.
     */
    @Override
    public int hashCode() {
        // Sums the ScopeEntry hashes, which lower-case string values, so values differing only in
        // case, such as "Yes" and "yes", give the same sum.
        int         h = 0;
        Iterator    i = entrySet().iterator();

        while (i.hasNext()) {
            h += ((Map.Entry) i.next()).hashCode();
        }

        return h;
    }

    /**
     * Key view: size, contains and remove go through the outer map's conversions, and iteration
     * reads a key snapshot.
     */
    private class KeySet extends AbstractSet {
        @Override
        public Iterator iterator() {
            return new FastHashKeyEnumerator(CaseInsensitiveMap.this.map);
        }

        @Override
        public int size() {
            return CaseInsensitiveMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return CaseInsensitiveMap.this.containsKey(o);
        }

        @Override
        public boolean remove(Object o) {
            // Reports success by whether a non-null previous value came back.
            return CaseInsensitiveMap.this.remove(o) != null;
        }
    }

    private class CaseHandledKeySet extends KeySet {
        @Override
        public Iterator iterator() {
            return new FastHashCaseHandledKeyEnumerator(CaseInsensitiveMap.this.map);
        }
    }

    /**
     * Entry view; without contains or remove overrides, AbstractSet implements those by iterating.
     */
    private class ScopeSet extends AbstractSet {
        @Override
        public Iterator iterator() {
            return new ScopeIterator(CaseInsensitiveMap.this.map);
        }

        @Override
        public int size() {
            return CaseInsensitiveMap.this.size();
        }

        @Override
        public void clear() {
            CaseInsensitiveMap.this.clear();
        }
    }

    private class ScopeCaseHandledSet extends ScopeSet {
        @Override
        public Iterator iterator() {
            return new ScopeIterator(CaseInsensitiveMap.this.map, true);
        }
    }

    static class ScopeIterator implements Iterator {
        private Map<Key, Object> map;
        private int              index;
        private Key[]            keys;
        private boolean          handlePreserveCase;
        
        ScopeIterator(Map<Key, Object> map) {
            this.map = map;
            // Keys are copied once here, so later changes to the map do not alter the sequence.
            keys = map.keySet().toArray(new Key[map.size()]);
        }
        
        ScopeIterator(Map<Key, Object> map, boolean handlePreserveCase) {
            this(map);
            this.handlePreserveCase = handlePreserveCase;
        }

        @Override
        public boolean hasNext() {
            return index < keys.length;
        }

        @Override
        public Object next() {
            if (hasNext()) {
                Key key = keys[index++];
                // The value is read when next is called, so it reflects puts made after the
                // snapshot; a key removed meanwhile yields a null value.
                return handlePreserveCase ? new ScopeCaseHandledEntry(key, map.get(key)) : new ScopeEntry(key, map.get(key));
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            // Requires a preceding next; removes the last returned key straight from the backing
            // map.
            if (index == 0 || index > keys.length) {
                throw new IllegalStateException();
            }

            map.remove(keys[index - 1]);
        }

        private class ScopeEntry implements Map.Entry {
            protected Key   key;
            /**
             * Value captured when the entry was created; setValue does not update it.
             */
            private Object  value;

            ScopeEntry(Key key, Object value) {
                this.key                = key;
                this.value              = value;
            }

            @Override
            public Object getValue() {
                return value;
            }

            @Override
            public Object setValue(Object value) {
                // Writes into the backing map and returns its previous value.
                return map.put(key, value);
            }
            
            @Override
            public Object getKey() {
                // Exposes the key string rather than the Key, so equals and lookups in other maps
                // see plain strings.
                return key.getKeyString();
            }
            
            @Override
            public String toString() {
                return "{ "
                        + key.getKeyString()
                        + " = " + "{"
                        + value.toString()
                        + "}"
                        +"}";
            }
            
            @Override
            public boolean equals(Object o) {
                if (!(o instanceof Map.Entry)) {
                    return false;
                }
                Map.Entry e = (Map.Entry)o;
                Object k1 = getKey();
                Object k2 = e.getKey();
                // Keys, and then values, each match by identity, by equals, or, when both are
                // strings, by equalsIgnoreCase.
                if (k1 == k2 || (k1 != null && k1.equals(k2)) || (k1 instanceof String && k2 instanceof String && k1.toString().equalsIgnoreCase(k2.toString()))) {
                    Object v1 = getValue();
                    Object v2 = e.getValue();
                    if (v1 == v2 || (v1 != null && v1.equals(v2)) || (v1 instanceof String && v2 instanceof String && v1.toString().equalsIgnoreCase(v2.toString()))) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int hashCode() {
                // Key hash XOR value hash, with string values lower-cased first so values
                // differing only in case hash the same.
                return key.hashCode() ^ (null == value
                                            ? 0
                                            : value instanceof String
                                                    ? value.toString().toLowerCase().hashCode()
                                                    : value.hashCode());
            }
        }
        
        private class ScopeCaseHandledEntry extends ScopeEntry {
            ScopeCaseHandledEntry(Key key, Object value) {
                super(key, value);
            }
            
            @Override
            public Object getKey() {
                // CaseKey keys report their getValue(); other keys their key string.
                return key instanceof CaseKey ? ((CaseKey) key).getValue()
                                               : key.getKeyString();
            }
        }
    }

    /**
     * Iterates over a snapshot of the map's keys, returning the key strings.
     */
    static class FastHashKeyEnumerator implements Enumeration, Iterator {
        private int     index = 0;
        private Key[]   keys;
        private Map     map;
        
        public FastHashKeyEnumerator(Map<Key, Object> map) {
            this.map = map;
            // Snapshot of keys taken at construction; one object serves as both Enumeration and
            // Iterator.
            keys = map.keySet().toArray(new Key[map.size()]);
        }

        @Override
        public boolean hasMoreElements() {
            return hasNext();
        }

        @Override
        public Object nextElement() {
            return next();
        }
        
        /**
         * Shared step that advances the snapshot; next and the case-handled subclass each turn the
         * Key into what they return.
         */
        protected Key _next() {
            if (index < keys.length) {
                return keys[index++];
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public Object next() {
            return _next().getKeyString();
        }

        @Override
        public boolean hasNext() {
            return index < keys.length;
        }

        @Override
        public void remove() {
            if (index == 0 || index > keys.length) {
                throw new IllegalStateException();
            }

            map.remove(keys[index - 1]);
        }
    }
    
    static class FastHashCaseHandledKeyEnumerator extends FastHashKeyEnumerator {
        public FastHashCaseHandledKeyEnumerator(Map<Key, Object> map) {
            super(map);
        }
        
        @Override
        public Object next() {
            Key key = _next();
            // CaseKey keys report their getValue(); other keys their key string.
            return key instanceof CaseKey ? ((CaseKey) key).getValue()
                                           : key.getKeyString();
        }
    }

    // ConcurrentHashMap that stores null values as a sentinel object
    public static class CFConcurrentHashMap extends ConcurrentHashMap {

        public CFConcurrentHashMap() {
            super();
        }

        public CFConcurrentHashMap(int capacity) {
            super(capacity);
        }

        public CFConcurrentHashMap(Map settings) {
            super();
            if (null != settings) {
                // Copies through the overridden put, so null values in the source become the
                // sentinel instead of being rejected.
                settings.forEach(this::put);
            }
        }

        @Override
        public Object put(Object key, Object value) {
            return super.put(key, (null != value? value:NULL_PILL));
        }

        @Override
        public Object get(Object key) {
            Object temp = super.get(key);
            // Turns the sentinel back into null, so a key mapped to null and a missing key both
            // read as null; containsKey tells them apart.
            return NULL_PILL == temp? null : temp;
        }

        @Override
        public boolean containsKey(Object key) {
            // Raw read: the sentinel is non-null, so a key holding a null value still counts as
            // present.
            return super.get(key) != null;
        }

        @Override
        public boolean contains(Object value) {
            return super.containsValue(null != value ? value:NULL_PILL);
        }

        @Override
        public boolean containsValue(Object value) {
            return super.containsValue(null != value ? value:NULL_PILL);
        }

        @Override
        public Collection values() {
            // Wrapped so that iteration, contains and remove treat the sentinel as null.
            return new NullValuesCollectionDelegate(super.values());
        }
    }

    static class NullValuesCollectionDelegate implements Collection {

        private Collection values;

        public NullValuesCollectionDelegate(Collection values) {
            this.values = values;
        }

        @Override
        public boolean add(Object element) {
            return values.add(element);
        }

        @Override
        public boolean addAll(Collection elements) {
            return values.addAll(elements);
        }

        @Override
        public void clear() {
            values.clear();
        }

        @Override
        public boolean contains(Object value) {
            // A null argument is searched for as the sentinel.
            return values.contains(null != value? value:NULL_PILL);
        }

        @Override
        public boolean containsAll(Collection elements) {
            return values.containsAll(elements);
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public Iterator iterator() {
            return new NullSafeIteratorDelegate(values.iterator());
        }

        @Override
        public boolean remove(Object value) {
            return values.remove(null != value? value:NULL_PILL);
        }

        @Override
        public boolean removeAll(Collection elements) {
            return values.removeAll(elements);
        }

        @Override
        public boolean retainAll(Collection elements) {
            return values.retainAll(elements);
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public Object[] toArray() {
            return values.toArray();
        }

        @Override
        public Object[] toArray(Object[] array) {
            return values.toArray(array);
        }
    }

    static class NullSafeIteratorDelegate implements Iterator {

        private Iterator it;

        public NullSafeIteratorDelegate(Iterator it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public Object next() {
            Object next = it.next();
            // The sentinel becomes null on the way out.
            return NULL_PILL == next? null:next;
        }

        @Override
        public void remove() {
            it.remove();
        }

    }
}
