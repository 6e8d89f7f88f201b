/*
 * Makes FastArray usable from several threads by locking the array object around every list and
 * stack operation inherited from it. Bulk adds copy their input first, and splice and subList hand
 * back copies. Iteration runs over a snapshot taken under the lock, so a loop never sees another
 * thread's changes while it runs. Writes made through the iterator are mapped back onto the live
 * array.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * The synchronized CFML array: a FastArray whose operations lock the array, so several threads
 * (application and session variables, parallel callbacks) can share it. Iterators walk a copy
 * taken under the lock.
 */
public class Array extends FastArray
{
    private static final long serialVersionUID = 1L;

    public Array()
    {
        super(1);
    }

    public Array(int dimension)
    {
        super(dimension);
    }

    public Array(int dimension, String typeName)
    {
        super(dimension, typeName);
    }

    public Array(int dimension, int initialCapacity)
    {
        super(dimension, initialCapacity);
    }

    public synchronized int size() { return super.size(); }

    public synchronized boolean isEmpty() { return super.isEmpty(); }

    public synchronized boolean contains(Object o) { return super.contains(o); }

    public synchronized int indexOf(Object o) { return super.indexOf(o); }

    public synchronized int lastIndexOf(Object o) { return super.lastIndexOf(o); }

    public synchronized Object get(int index) { return super.get(index); }

    public synchronized Object set(int index, Object element) { return super.set(index, element); }

    public synchronized boolean add(Object o) { return super.add(o); }

    public synchronized void add(int index, Object element) { super.add(index, element); }

    public synchronized Object remove(int index) { return super.remove(index); }

    public synchronized boolean remove(Object o) { return super.remove(o); }

    public synchronized void clear() { super.clear(); }

    /**
     * The collection is copied before it is added, so adding an array to itself adds the elements
     * it had before the call.
     */
    public synchronized boolean addAll(Collection<?> c) { return super.addAll(new ArrayList<Object>(c)); }

    public synchronized boolean addAll(int index, Collection<?> c) { return super.addAll(index, new ArrayList<Object>(c)); }

    public synchronized boolean removeAll(Collection<?> c) { return super.removeAll(c); }

    public synchronized boolean retainAll(Collection<?> c) { return super.retainAll(c); }

    public synchronized boolean removeIf(Predicate<? super Object> filter) { return super.removeIf(filter); }

    public synchronized void replaceAll(UnaryOperator<Object> operator) { super.replaceAll(operator); }

    public synchronized void sort(Comparator<? super Object> c) { super.sort(c); }

    public synchronized void forEach(Consumer<? super Object> action) { super.forEach(action); }

    public synchronized Object[] toArray() { return super.toArray(); }

    public synchronized <T> T[] toArray(T[] a) { return super.toArray(a); }

    public synchronized void ensureCapacity(int minCapacity) { super.ensureCapacity(minCapacity); }

    public synchronized boolean equals(Object o) { return super.equals(o); }

    public synchronized int hashCode() { return super.hashCode(); }

    public synchronized String toString() { return super.toString(); }

    public synchronized Object push(Object value) { return super.push(value); }

    public synchronized Object pop() { return super.pop(); }

    public synchronized Object shift() { return super.shift(); }

    public synchronized Object unshift(Object value) { return super.unshift(value); }

    /**
     * index is 1-based, or counts back from the end when negative: with 5 elements, 2 starts at
     * element 2 and -2 starts at element 4. A start equal to the size is allowed and only inserts.
     * Up to count elements are removed into a new Array of the same dimension and type name, then
     * the replacements are inserted at the start position.
     */
    public synchronized List splice(int index, int count, List replacements)
    {
        int size = super.size();
        int from = index < 0 ? size + index : index - 1;
        if (from < 0 || from > size) {
            throw new InvalidArrayIndexException(index, size);
        }
        // count is clamped to what is left: count 10 from position 4 of 5 removes 2, and a
        // negative count removes nothing.
        int n = Math.max(0, Math.min(count, size - from));
        Array removed = new Array(dimension, typeName);
        for (int i = 0; i < n; i++) {
            removed.add(super.remove(from));
        }
        if (replacements != null) {
            super.addAll(from, new ArrayList<Object>(replacements));
        }
        return removed;
    }

    /**
     * A copy of the range, taken under the lock.
     */
    public synchronized List<Object> subList(int fromIndex, int toIndex)
    {
        // Unlike List.subList, the result is not a view: writes to it do not reach the array.
        return new ArrayList<Object>(super.subList(fromIndex, toIndex));
    }

    public Iterator<Object> iterator()
    {
        return listIterator(0);
    }

    public ListIterator<Object> listIterator()
    {
        return listIterator(0);
    }

    /**
     * Walks a copy taken under the lock; remove() and set() write through to this array.
     */
    public synchronized ListIterator<Object> listIterator(final int index)
    {
        // The snapshot is made while the lock is held, so it is a consistent copy even if other
        // threads change the array while the iterator is in use.
        final List<Object> snapshot = new ArrayList<Object>(this);
        return new ListIterator<Object>() {
            private int cursor = index;
            private int last = -1;
            // Counts removals made through this iterator so snapshot positions can be shifted to
            // live positions: after removing element 0, snapshot element 1 is live element 0.
            private int removed = 0;

            public boolean hasNext() { return cursor < snapshot.size(); }

            public Object next()
            {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                last = cursor++;
                return snapshot.get(last);
            }

            public boolean hasPrevious() { return cursor > 0; }

            public Object previous()
            {
                if (!hasPrevious()) {
                    throw new java.util.NoSuchElementException();
                }
                last = --cursor;
                return snapshot.get(last);
            }

            public int nextIndex() { return cursor; }

            public int previousIndex() { return cursor - 1; }

            public void remove()
            {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                // The removal goes to the live array under its lock, while the snapshot keeps the
                // element.
                Array.this.remove(last - removed);
                removed++;
                last = -1;
            }

            public void set(Object o)
            {
                if (last < 0) {
                    throw new IllegalStateException();
                }
                Array.this.set(last - removed, o);
            }

            public void add(Object o)
            {
                throw new UnsupportedOperationException();
            }
        };
    }
}
