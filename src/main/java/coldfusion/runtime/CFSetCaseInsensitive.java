package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Case-insensitive thread-safe unordered set.
 * Uses CaseInsensitiveWrapper for key comparison.
 */
public class CFSetCaseInsensitive extends CFSet {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new empty case-insensitive set with thread-safe wrapper enabled by default.
     */
    public CFSetCaseInsensitive() {
        this(true);
    }

    /**
     * Creates a new empty case-insensitive set.
     * 
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetCaseInsensitive(boolean threadSafe) {
        super(threadSafe);
    }

    /**
     * Creates a new case-insensitive set with the specified initial capacity.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param initialCapacity the initial capacity
     */
    public CFSetCaseInsensitive(int initialCapacity) {
        this(initialCapacity, true);
    }

    /**
     * Creates a new case-insensitive set with the specified initial capacity.
     * 
     * @param initialCapacity the initial capacity
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetCaseInsensitive(int initialCapacity, boolean threadSafe) {
        super(initialCapacity, threadSafe);
    }

    /**
     * Creates a new case-insensitive set containing all elements from the given collection.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param c the collection to copy
     */
    public CFSetCaseInsensitive(Collection<?> c) {
        this(c, true);
    }

    /**
     * Creates a new case-insensitive set containing all elements from the given collection.
     * Elements are wrapped in CaseInsensitiveWrapper for case-insensitive comparison.
     * 
     * @param c the collection to copy
     * @param threadSafe true to wrap with synchronized wrapper
     */
    public CFSetCaseInsensitive(Collection<?> c, boolean threadSafe) {
        // Elements are added one at a time through add() so that each one is wrapped before it is
        // stored. A null collection leaves the set empty.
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
        // Only this exact instance is rejected. An equal but distinct set is accepted.
        if (o == this) {
            throw new IllegalArgumentException(
                "Cannot add a set to itself. " +
                "Self-containment would cause StackOverflowError during hashCode() computation. " +
                "Consider using a wrapper object or reference identifier instead."
            );
        }
        // The stored entry is the wrapper, so later lookups that differ only in case match it.
        Object wrapped = wrap(o);
        boolean added = internalSet.add(wrapped);
        // The proxy hears only about real insertions. Adding "ABC" when "abc" is present returns
        // false and fires nothing. The proxy gets the caller's object, not the wrapper.
        if (added && mtProxy != null) {
            synchronized (this) {
                mtProxy.onAddObject(o);
            }
        }
        return added;
    }

    @Override
    public boolean remove(Object o) {
        // Removal matches case-insensitively, so remove("ABC") drops a stored "abc". The proxy is
        // told about the argument, not the stored element.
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
        // Thread-safe sets iterate a private copy, so changes made after this point are not seen
        // by the iterator. remove() on the iterator still writes to the live set.
        if (threadSafe) {
            // Use snapshot iterator to avoid CME during concurrent modifications
            // Collect AND unwrap inside synchronized block to ensure consistency
            List<Object> snapshot;
            // The copy and the unwrapping happen while holding the set's monitor. If internalSet
            // is a Collections.synchronizedSet, that is the lock its own methods use.
            synchronized (internalSet) {
                snapshot = new ArrayList<Object>(internalSet.size());
                for (Object wrapped : internalSet) {
                    snapshot.add(unwrap(wrapped));
                }
            }
            return new CaseInsensitiveSnapshotIterator(snapshot);
        }
        // The non-thread-safe path walks the live set, so it fails fast if the set is modified
        // outside this iterator.
        return createUnwrappingIterator(internalSet.iterator());
    }

    /**
     * Creates an iterator that unwraps elements and notifies the proxy on removal.
     */
    private Iterator<Object> createUnwrappingIterator(final Iterator<Object> wrappedIterator) {
        return new Iterator<Object>() {
            // The stored form is kept so that remove() can report the element as it was stored.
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
                // The underlying remove runs first. If it throws, for example because next() was
                // not called, the proxy is not notified.
                wrappedIterator.remove();
                if (mtProxy != null) {
                    synchronized (CFSetCaseInsensitive.this) {
                        mtProxy.onRemoveObject(unwrap(currentWrapped));
                    }
                }
            }
        };
    }

    /**
     * Snapshot iterator for thread-safe case-insensitive sets.
     */
    private class CaseInsensitiveSnapshotIterator implements Iterator<Object> {
        private final List<Object> snapshot;
        private int cursor = 0;
        private Object current;
        /**
         * This allows one remove() per next(), matching the Iterator contract.
         */
        private boolean canRemove = false;

        CaseInsensitiveSnapshotIterator(List<Object> snapshot) {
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
            // The snapshot holds unwrapped values, so the value is re-wrapped to find its entry.
            // If another thread already removed it, removed is false and the proxy stays silent.
            Object wrapped = wrap(current);
            boolean removed = internalSet.remove(wrapped);
            if (removed && mtProxy != null) {
                synchronized (CFSetCaseInsensitive.this) {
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
        // The caller's array is reused only if it can hold every element. Otherwise a new array of
        // the same component type is made.
        T[] result = a.length >= wrapped.length ? a :
            (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), wrapped.length);
        
        for (int i = 0; i < wrapped.length; i++) {
            result[i] = (T) unwrap(wrapped[i]);
        }
        
        // Following the Collection.toArray contract, the slot right after the last element is
        // nulled. With an array of length 5 and 3 elements, result[3] becomes null and result[4]
        // is left untouched.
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
        CFSetCaseInsensitive newSet = (CFSetCaseInsensitive) super.clone();
        
        return newSet;
    }

    @Override
    public synchronized CFSet duplicate(IdentityHashMap<Object, Object> refCache) throws IllegalAccessException {
        // The copy keeps the same thread-safety mode and is pre-sized to the current element
        // count.
        CFSetCaseInsensitive result = new CFSetCaseInsensitive(this.size(), this.threadSafe);
        
        if (refCache == null) {
            refCache = new IdentityHashMap<Object, Object>();
        }
        // This set is mapped to its copy before any element is duplicated, so the cache already
        // holds that pair while nested values are processed.
        refCache.put(this, result);
        
        // Duplicate each element
        for (Object item : this) {
            // Iteration yields unwrapped values, and add() wraps them again in the copy.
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
        StringBuilder sb = new StringBuilder("CFSetCaseInsensitive[");
        boolean first = true;
        // This goes through iterator(), so thread-safe sets print a snapshot of unwrapped
        // elements.
        for (Object item : this) {
            if (!first) sb.append(", ");
            sb.append(item);
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
