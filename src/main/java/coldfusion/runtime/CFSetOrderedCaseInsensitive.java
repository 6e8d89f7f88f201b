package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Ordered case-insensitive thread-safe set.
 * Preserves insertion order and uses CaseInsensitiveWrapper for key comparison.
 */
public class CFSetOrderedCaseInsensitive extends CFSetOrdered {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new empty ordered case-insensitive set with thread-safe wrapper enabled by default.
     */
    public CFSetOrderedCaseInsensitive() {
        this(true);
    }

    /**
     * Creates a new empty ordered case-insensitive set.
     * 
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetOrderedCaseInsensitive(boolean threadSafe) {
        super(threadSafe);
    }

    /**
     * Creates a new ordered case-insensitive set with the specified initial capacity.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param initialCapacity the initial capacity
     */
    public CFSetOrderedCaseInsensitive(int initialCapacity) {
        this(initialCapacity, true);
    }

    /**
     * Creates a new ordered case-insensitive set with the specified initial capacity.
     * 
     * @param initialCapacity the initial capacity
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetOrderedCaseInsensitive(int initialCapacity, boolean threadSafe) {
        super(initialCapacity, threadSafe);
    }

    /**
     * Creates a new ordered case-insensitive set containing all elements from the given collection.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param c the collection to copy
     */
    public CFSetOrderedCaseInsensitive(Collection<?> c) {
        this(c, true);
    }

    /**
     * Creates a new ordered case-insensitive set containing all elements from the given collection.
     * Elements are wrapped in CaseInsensitiveWrapper for case-insensitive comparison.
     * 
     * @param c the collection to copy
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetOrderedCaseInsensitive(Collection<?> c, boolean threadSafe) {
        // CFSetOrdered(boolean) supplies an empty LinkedHashSet. Items then go through add() so
        // each is wrapped. A null collection gives an empty set.
        super(threadSafe);  // Let parent handle synchronized wrapper if needed
        if (c != null) {
            for (Object item : c) {
                add(item);
            }
        }
    }

    /**
     * Wrap an object for case-insensitive storage.
     */
    private Object wrap(Object o) {
        return CaseInsensitiveWrapper.wrap(o);
    }

    /**
     * Unwrap to get the original object for external access.
     */
    private Object unwrap(Object o) {
        return CaseInsensitiveWrapper.unwrap(o);
    }

    @Override
    public boolean add(Object o) {
        if (o == this) {
            throw new IllegalArgumentException(
                "Cannot add a set to itself. " +
                "Self-containment would cause StackOverflowError during hashCode() computation. " +
                "Consider using a wrapper object or reference identifier instead."
            );
        }
        // The wrapper is what the LinkedHashSet stores. Its position is fixed by the first add
        // that matches case-insensitively.
        Object wrapped = wrap(o);
        boolean added = internalSet.add(wrapped);
        // Only real insertions reach the proxy, and it sees the caller's object. Adding "Abc"
        // after "abc" changes nothing and keeps the original spelling and position.
        if (added && mtProxy != null) {
            synchronized (this) {
                mtProxy.onAddObject(o);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        // Matching ignores case, and the proxy is told about the argument rather than the stored
        // element.
        Object wrapped = wrap(o);
        boolean removed = internalSet.remove(wrapped);
        if (removed && mtProxy != null) {
            synchronized (this) {
                mtProxy.onRemoveObject(o);
            }
        }
        return removed;
    }

    @Override
    public boolean contains(Object o) {
        return internalSet.contains(wrap(o));
    }

    /**
     * Returns an iterator over the set that unwraps elements.
     * For thread-safe sets, uses a snapshot to avoid ConcurrentModificationException.
     */
    @Override
    public Iterator<Object> iterator() {
        if (threadSafe) {
            // Use snapshot iterator to avoid CME during concurrent modifications
            // Collect AND unwrap inside synchronized block to ensure consistency
            List<Object> snapshot;
            // CFSetOrdered always makes internalSet a Collections.synchronizedSet when threadSafe
            // is true. Its methods lock on the wrapper itself, so this block keeps add and remove
            // out while the copy is taken in order.
            synchronized (internalSet) {
                snapshot = new ArrayList<Object>(internalSet.size());
                for (Object wrapped : internalSet) {
                    snapshot.add(unwrap(wrapped));
                }
            }
            return new OrderedCaseInsensitiveSnapshotIterator(snapshot);
        }
        // This walks the live LinkedHashSet, which fails fast on outside modification.
        return createUnwrappingIterator(internalSet.iterator());
    }

    /**
     * Creates an iterator that unwraps elements and notifies the proxy on removal.
     */
    private Iterator<Object> createUnwrappingIterator(final Iterator<Object> wrappedIterator) {
        return new Iterator<Object>() {
            // This holds the stored form of the element last returned by next().
            private Object currentWrapped;

            @Override
            public boolean hasNext() {
                return wrappedIterator.hasNext();
            }

            @Override
            public Object next() {
                currentWrapped = wrappedIterator.next();
                return unwrap(currentWrapped);
            }

            @Override
            public void remove() {
                // Removal goes through the underlying iterator. The proxy is notified only after
                // that succeeds.
                wrappedIterator.remove();
                if (mtProxy != null) {
                    synchronized (CFSetOrderedCaseInsensitive.this) {
                        mtProxy.onRemoveObject(unwrap(currentWrapped));
                    }
                }
            }
        };
    }

    /**
     * Snapshot iterator for thread-safe ordered case-insensitive sets.
     */
    private class OrderedCaseInsensitiveSnapshotIterator implements Iterator<Object> {
        private final List<Object> snapshot;
        private int cursor = 0;
        private Object current;
        private boolean canRemove = false;

        OrderedCaseInsensitiveSnapshotIterator(List<Object> snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public boolean hasNext() {
            return cursor < snapshot.size();
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            current = snapshot.get(cursor++);
            canRemove = true;
            return current;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException("next() must be called before remove()");
            }
            canRemove = false;
            // The snapshot holds unwrapped values, so the entry is re-wrapped to locate it. An
            // element already removed by another thread yields false and no proxy call.
            Object wrapped = wrap(current);
            boolean removed = internalSet.remove(wrapped);
            if (removed && mtProxy != null) {
                synchronized (CFSetOrderedCaseInsensitive.this) {
                    mtProxy.onRemoveObject(current);
                }
            }
        }
    }

    @Override
    public Object[] toArray() {
        Object[] wrapped = internalSet.toArray();
        Object[] unwrapped = new Object[wrapped.length];
        for (int i = 0; i < wrapped.length; i++) {
            unwrapped[i] = unwrap(wrapped[i]);
        }
        return unwrapped;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
        Object[] wrapped = internalSet.toArray();
        // A new array is created only when the caller's array is too small.
        T[] result = a.length >= wrapped.length ? a :
            (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), wrapped.length);
        
        for (int i = 0; i < wrapped.length; i++) {
            result[i] = (T) unwrap(wrapped[i]);
        }
        
        // Per Collection.toArray, the element after the last copied one is set to null when the
        // array is longer.
        if (result.length > wrapped.length) {
            result[wrapped.length] = null;
        }
        
        return result;
    }

    /**
     * Override metadata to include caseInsensitive flag.
     */
    @Override
    protected Map<String, Object> getAdditionalMetadata() {
        Map<String, Object> metadata = super.getAdditionalMetadata();
        metadata.put("caseInsensitive", true);
        return metadata;
    }

    @Override
    public synchronized Object clone() {
        // CFSetOrdered.clone copies the stored wrappers into a new LinkedHashSet, so the clone
        // keeps its order and case-insensitive matching.
        CFSetOrderedCaseInsensitive newSet = (CFSetOrderedCaseInsensitive) super.clone();
        
        return newSet;
    }

    @Override
    public synchronized CFSet duplicate(IdentityHashMap<Object, Object> refCache) throws IllegalAccessException {
        // The copy keeps the same thread-safety mode and capacity. Iterating this set below
        // follows insertion order.
        CFSetOrderedCaseInsensitive result = new CFSetOrderedCaseInsensitive(this.size(), this.threadSafe);
        
        if (refCache == null) {
            refCache = new IdentityHashMap<Object, Object>();
        }
        // The copy is registered before elements are duplicated, so the cache already maps this
        // set while nested values are processed.
        refCache.put(this, result);
        
        // Duplicate each element (order preserved)
        for (Object item : this) {
            result.add(ObjectDuplicator.duplicate(item, refCache));
        }
        
        // Copy metadata if present
        Map<String, Object> metadata = getMetaData();
        if (metadata != null) {
            result.setMetaData((Map<String, Object>) ObjectDuplicator.duplicate(metadata, refCache));
        }
        
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CFSetOrderedCaseInsensitive[");
        boolean first = true;
        for (Object item : this) {
            if (!first) sb.append(", ");
            sb.append(item);
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
