/*
 * Adapts an Iterator to Enumeration by forwarding each call, so it shares the iterator's position.
 */
package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator, for the Hashtable-style elements() and keys() views.
 */
public class IteratorEnumeration implements Enumeration
{
    private final Iterator iterator;

    public IteratorEnumeration(Iterator iterator)
    {
        this.iterator = iterator;
    }

    public boolean hasMoreElements()
    {
        return iterator.hasNext();
    }

    public Object nextElement()
    {
        // Past the end, next() throws NoSuchElementException, as Enumeration expects.
        return iterator.next();
    }
}
