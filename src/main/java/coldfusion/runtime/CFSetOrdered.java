package coldfusion.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Insertion-ordered thread-safe set.
 * Uses LinkedHashSet internally with Collections.synchronizedSet wrapper.
 */
public class CFSetOrdered extends CFSet {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new empty ordered set with thread-safe wrapper enabled by default.
     */
    public CFSetOrdered() {
        this(true);
    }

    /**
     * Creates a new empty ordered set.
     * 
     * @param threadSafe true to wrap with Collections.synchronizedSet
     */
    public CFSetOrdered(boolean threadSafe) {
        // false stops the parent from choosing the storage. The set is replaced below by a
        // LinkedHashSet to keep insertion order, and threadSafe is recorded afterwards because the
        // parent was given false.
        super(false);  // We'll handle wrapper ourselves using LinkedHashSet
        this.threadSafe = threadSafe;
        // The synchronized wrapper locks on itself. Any code that iterates internalSet directly
        // must synchronize on it.
        this.internalSet = threadSafe ? 
            Collections.<Object>synchronizedSet(new LinkedHashSet<Object>()) : 
            new LinkedHashSet<Object>();
    }

    /**
     * Creates a new ordered set with the specified initial capacity.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param initialCapacity the initial capacity
     */
    public CFSetOrdered(int initialCapacity) {
        this(initialCapacity, true);
    }

    /**
     * Creates a new ordered set with the specified initial capacity.
     * 
     * @param initialCapacity the initial capacity
     * @param threadSafe true to wrap with Collections.synchronizedSet
     */
    public CFSetOrdered(int initialCapacity, boolean threadSafe) {
        super(false);
        this.threadSafe = threadSafe;
        this.internalSet = threadSafe ? 
            Collections.<Object>synchronizedSet(new LinkedHashSet<Object>(initialCapacity)) : 
            new LinkedHashSet<Object>(initialCapacity);
    }

    /**
     * Creates a new ordered set containing all elements from the given collection.
     * Thread-safe wrapper is enabled by default.
     * 
     * @param c the collection to copy
     */
    public CFSetOrdered(Collection<?> c) {
        this(c, true);
    }

    /**
     * Creates a new ordered set containing all elements from the given collection.
     * 
     * @param c the collection to copy
     * @param threadSafe true to wrap with Collections.synchronizedSet
     */
    public CFSetOrdered(Collection<?> c, boolean threadSafe) {
        super(false);
        this.threadSafe = threadSafe;
        // Order follows c's iterator, and later duplicates keep the first position. A null c
        // throws NullPointerException from LinkedHashSet.
        this.internalSet = threadSafe ? 
            Collections.<Object>synchronizedSet(new LinkedHashSet<Object>(c)) : 
            new LinkedHashSet<Object>(c);
    }

    @Override
    protected Map<String, Object> getAdditionalMetadata() {
        Map<String, Object> metadata = super.getAdditionalMetadata();
        metadata.put("ordered", true);
        return metadata;
    }

    /**
     * Element-wise comparison for ordered sets, following iteration order.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public boolean objectEquals(Object o, IdentityHashMap<Object, Map> circularReferenceMap) {
        // This comparison is order-sensitive, so [a, b] does not equal [b, a]. The other object
        // must be a Set of the same size.
        if (o == this) {
            return true;
        }
        
        if (!(o instanceof Set)) {
            return false;
        }
        
        Collection<?> c = (Collection<?>) o;
        if (c.size() != this.size()) {
            return false;
        }

        // A null entry marks a comparison of this set that is already in progress. Meeting it
        // again on a cycle counts as equal instead of recursing forever.
        if (circularReferenceMap != null && circularReferenceMap.containsKey(this)) {
            Map previousComparison = circularReferenceMap.get(this);
            return (previousComparison == null);
        }

        if (circularReferenceMap != null) {
            // The marker is removed in finally so that later, unrelated comparisons are not
            // short-circuited.
            circularReferenceMap.put(this, null);
        }

        try {
            // Element-wise comparison preserving order
            Iterator<Object> it1 = iterator();
            Iterator<?> it2 = c.iterator();
            while (it1.hasNext() && it2.hasNext()) {
                Object o1 = it1.next();
                Object o2 = it2.next();
                if (o1 == null) {
                    if (o2 != null) {
                        return false;
                    }
                } else if (o1 instanceof CFComparable) {
                    // Nested comparable values receive the same map, so cycles further down are
                    // detected too.
                    if (!((CFComparable) o1).objectEquals(o2, circularReferenceMap)) {
                        return false;
                    }
                } else {
                    if (!o1.equals(o2)) {
                        return false;
                    }
                }
            }
            // Both iterators must end together. This matters if either set changed size after the
            // size check.
            return !it1.hasNext() && !it2.hasNext();
        } finally {
            if (circularReferenceMap != null) {
                circularReferenceMap.remove(this);
            }
        }
    }

    @Override
    public synchronized CFSet duplicate(IdentityHashMap<Object, Object> refCache) throws IllegalAccessException {
        CFSetOrdered result = new CFSetOrdered(this.size(), this.threadSafe);
        
        if (refCache == null) {
            refCache = new IdentityHashMap<Object, Object>();
        }
        refCache.put(this, result);
        
        // Duplicate each element (order preserved by iteration)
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
    public synchronized Object clone() {
        CFSetOrdered newSet = (CFSetOrdered) super.clone();
        
        // A fresh LinkedHashSet in the same order is built so the clone does not share storage
        // with this set. For thread-safe sets the clone gets its own synchronized wrapper.
        if (threadSafe) {
            newSet.internalSet = Collections.<Object>synchronizedSet(new LinkedHashSet<Object>(internalSet));
        } else {
            newSet.internalSet = new LinkedHashSet<Object>(internalSet);
        }
        newSet.threadSafe = this.threadSafe;
        
        return newSet;
    }
}
