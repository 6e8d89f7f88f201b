/*
 * Holds a CFML set in internalSet: a synchronized wrapper around a HashSet when threadSafe, else a
 * plain HashSet. Every add, remove and clear goes through it and, when mtProxy is set, reports the
 * change to the memory tracker under the set's own lock. Iteration of a thread-safe set runs over
 * a snapshot. getMetaData merges the stored metadata with the facts of the kind, objectEquals
 * compares by content with a guard against cycles, duplicate copies deeply and clone shallowly,
 * and serialization goes through SetWrapper.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The CFML set value: an unordered set of values, thread-safe by default. Its kinds (ordered,
 * case-insensitive, both) extend it and replace or wrap the storage in internalSet.
 */
public class CFSet extends AbstractSet<Object> implements Cloneable, Serializable, CFComparable {

    private static final long serialVersionUID = 1L;

    /**
     * Every element operation here goes through this field, so a subclass that replaces it changes
     * the behaviour of all of them.
     */
    protected Set<Object> internalSet;
    /**
     * Chosen at construction and kept by clone and duplicate. It also decides how iterator() reads
     * the set.
     */
    protected boolean threadSafe;
    // For reporting memory stats
    protected transient MemoryTrackerProxy mtProxy;
    /**
     * Stored as a copy and read back merged, so callers never hold the stored map.
     */
    private Map<String, Object> metadata;

    public CFSet() {
        this(true);
    }

    public CFSet(boolean threadSafe) {
        this.threadSafe = threadSafe;
        this.internalSet = threadSafe ? Collections.synchronizedSet(new HashSet<Object>()) : new HashSet<Object>();
    }

    public CFSet(int initialCapacity) {
        this(initialCapacity, true);
    }

    public CFSet(int initialCapacity, boolean threadSafe) {
        this.threadSafe = threadSafe;
        this.internalSet = threadSafe ? Collections.synchronizedSet(new HashSet<Object>(initialCapacity))
                : new HashSet<Object>(initialCapacity);
    }

    public CFSet(Collection<?> c) {
        // The capacity is at least 16, and a null collection gives an empty set. Elements go
        // through add, so the self-check and the tracking apply to them.
        this(c == null ? 16 : Math.max(16, c.size()), true);
        if (c != null) {
            for (Object item : c) {
                add(item);
            }
        }
    }

    public boolean isThreadSafe() {
        return threadSafe;
    }

    @Override
    public boolean add(Object o) {
        // A set holding itself would recurse without end in AbstractSet's equals and hashCode.
        if (o == this) {
            throw new IllegalArgumentException("Cannot add a set to itself.");
        }
        boolean added = internalSet.add(o);
        // Only a real change is reported; adding an element that is already present leaves the
        // tracker alone.
        if (added && mtProxy != null) {
            synchronized (this) {
                mtProxy.onAddObject(o);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = internalSet.remove(o);
        if (removed && mtProxy != null) {
            synchronized (this) {
                mtProxy.onRemoveObject(o);
            }
        }
        return removed;
    }

    @Override
    public boolean contains(Object o) {
        return internalSet.contains(o);
    }

    @Override
    public int size() {
        return internalSet.size();
    }

    @Override
    public void clear() {
        internalSet.clear();
        // Resets the tracker as a whole instead of reporting each element.
        if (mtProxy != null) {
            synchronized (this) {
                mtProxy.resetMemory();
            }
        }
    }

    /**
     * A thread-safe set is iterated over a copy taken under its lock, so other threads may change
     * it meanwhile; remove() on the iterator still removes from the live set.
     */
    @Override
    public Iterator<Object> iterator() {
        final Iterator<Object> source;
        if (threadSafe) {
            List<Object> snapshot;
            // Synchronizing on the wrapper takes the same lock its own methods use, so the copy
            // never sees a half-done change.
            synchronized (internalSet) {
                snapshot = new ArrayList<Object>(internalSet);
            }
            source = snapshot.iterator();
        } else {
            source = internalSet.iterator();
        }
        return new Iterator<Object>() {
            private Object current;
            private boolean canRemove;

            public boolean hasNext() {
                return source.hasNext();
            }

            public Object next() {
                if (!source.hasNext()) {
                    throw new NoSuchElementException();
                }
                current = source.next();
                canRemove = true;
                return current;
            }

            public void remove() {
                // remove() is allowed once per next(), as the Iterator contract requires.
                if (!canRemove) {
                    throw new IllegalStateException("next() must be called before remove()");
                }
                canRemove = false;
                boolean removed;
                if (threadSafe) {
                    // The snapshot can't be changed, so the element is removed from the live set
                    // by value. If another thread removed it first, nothing is reported to the
                    // tracker.
                    removed = internalSet.remove(current);
                } else {
                    // A plain set is iterated directly, so its own iterator removes the element.
                    source.remove();
                    removed = true;
                }
                if (removed && mtProxy != null) {
                    synchronized (CFSet.this) {
                        mtProxy.onRemoveObject(current);
                    }
                }
            }
        };
    }

    public boolean has(Object value)
    {
        return contains(value);
    }

    /**
     * The values of the set; a set's keys are its values.
     */
    public Iterator<Object> values()
    {
        return iterator();
    }

    public Iterator<Object> keys()
    {
        return iterator();
    }

    public Iterator<Object> valuesIterator()
    {
        return iterator();
    }

    /**
     * The facts about this set's kind that getMetaData reports; kinds add their own flags.
     */
    protected Map<String, Object> getAdditionalMetadata() {
        Map<String, Object> kind = new HashMap<String, Object>();
        // In getMetaData these keys are put over the stored metadata, so a stored "type" or
        // "threadSafe" entry is replaced.
        kind.put("type", "Set");
        kind.put("threadSafe", threadSafe);
        return kind;
    }

    /**
     * The metadata set on this set, with the facts about its kind added over it.
     */
    public synchronized Map<String, Object> getMetaData() {
        Map<String, Object> result = new HashMap<String, Object>();
        if (metadata != null) {
            result.putAll(metadata);
        }
        result.putAll(getAdditionalMetadata());
        return result;
    }

    public synchronized Map<String, Object> setMetaData(Map<String, Object> metadata) {
        // Stores a copy, so later changes to the caller's map are not seen. Null clears the
        // metadata. Returns the merged view, as getMetaData does.
        this.metadata = metadata == null ? null : new HashMap<String, Object>(metadata);
        return getMetaData();
    }

    /**
     * Same elements in any order; nested comparable values are compared by content.
     */
    @SuppressWarnings("rawtypes")
    public boolean objectEquals(Object o, IdentityHashMap<Object, Map> circularReferenceMap) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Set)) {
            return false;
        }
        Set<?> other = (Set<?>) o;
        // Sets of different size are never equal. This is checked before the cycle guard and
        // before the element scan.
        if (other.size() != size()) {
            return false;
        }
        // The guard marks this set with a null value while its elements are compared. Meeting the
        // set again deeper in the same comparison counts as equal, which ends the recursion
        // through a set reached by way of its own elements.
        if (circularReferenceMap != null && circularReferenceMap.containsKey(this)) {
            return circularReferenceMap.get(this) == null;
        }
        if (circularReferenceMap != null) {
            circularReferenceMap.put(this, null);
        }
        try {
            outer:
            for (Object mine : this) {
                // The fast path uses the other set's own contains. Only elements not found that
                // way are matched by content against each element of the other set, so the worst
                // case compares every pair.
                if (other.contains(mine)) {
                    continue;
                }
                if (mine instanceof CFComparable) {
                    for (Object theirs : other) {
                        if (((CFComparable) mine).objectEquals(theirs, circularReferenceMap)) {
                            continue outer;
                        }
                    }
                }
                return false;
            }
            return true;
        } finally {
            // The mark is removed even when a nested comparison throws, so the map can be reused.
            if (circularReferenceMap != null) {
                circularReferenceMap.remove(this);
            }
        }
    }

    /**
     * A deep copy: every element is duplicated, and refCache maps values already copied to their
     * copies so that shared and circular references stay so.
     */
    @SuppressWarnings("unchecked")
    public synchronized CFSet duplicate(IdentityHashMap<Object, Object> refCache) throws IllegalAccessException {
        // The copy keeps this set's size and thread-safety.
        CFSet result = new CFSet(Math.max(16, size()), threadSafe);
        if (refCache == null) {
            refCache = new IdentityHashMap<Object, Object>();
        }
        // Registered before the elements are copied, so an element that leads back to this set is
        // copied to result instead of to a new set.
        refCache.put(this, result);
        for (Object item : this) {
            result.add(ObjectDuplicator.duplicate(item, refCache));
        }
        if (metadata != null) {
            // Metadata goes through the same refCache, so values it shares with the elements stay
            // shared in the copy.
            result.metadata = (Map<String, Object>) ObjectDuplicator.duplicate(metadata, refCache);
        }
        return result;
    }

    /**
     * A shallow copy with its own storage of the same elements.
     */
    @Override
    public synchronized Object clone() {
        try {
            CFSet copy = (CFSet) super.clone();
            // super.clone shares internalSet with this set. The copy gets new storage holding the
            // same elements, wrapped again when thread-safe, so changes to one never show in the
            // other.
            Set<Object> storage = new HashSet<Object>(internalSet);
            copy.internalSet = threadSafe ? Collections.synchronizedSet(storage) : storage;
            copy.metadata = metadata == null ? null : new HashMap<String, Object>(metadata);
            // The copy does not report to this set's memory tracker.
            copy.mtProxy = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A set is written as a SetWrapper, which rebuilds a set of the same kind when it is read.
     */
    protected Object writeReplace() {
        // Java serialization calls writeReplace and writes the wrapper in place of this set.
        SetWrapper wrapper = new SetWrapper();
        wrapper.setSet(this);
        return wrapper;
    }
}
