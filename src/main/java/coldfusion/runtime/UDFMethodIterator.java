/*
 * Yields a function's parameter names one per next call, reading the method's own paramNames array
 * by reference rather than a copy; past the last name, next throws NoSuchElementException.
 */
package coldfusion.runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * for (name in fn): the parameter names of a function, in order.
 */
public class UDFMethodIterator implements Iterator
{
    private final String[] names;
    /**
     * Starts at zero, the first parameter, and only ever grows.
     */
    private int index;

    public UDFMethodIterator(UDFMethod method)
    {
        names = method.paramNames;
    }

    public boolean hasNext()
    {
        return index < names.length;
    }

    public Object next()
    {
        if (index >= names.length) {
            throw new NoSuchElementException();
        }
        return names[index++];
    }
}
