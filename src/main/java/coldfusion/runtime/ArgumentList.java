/*
 * Adapts an ArgumentCollection to java.util.List by position and shares its slots; size counts
 * undefined slots too.
 */
package coldfusion.runtime;

import java.util.AbstractList;

/**
 * The ARGUMENTS scope seen as an array: element i is the argument at position i + 1, and adding
 * appends an argument named by its position.
 */
public class ArgumentList extends AbstractList
{
    private final ArgumentCollection args;

    public ArgumentList(ArgumentCollection args)
    {
        this.args = args;
    }

    public Object get(int index)
    {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return args.get(index);
    }

    public int size()
    {
        return args.slots.size();
    }

    public Object set(int index, Object value)
    {
        Object old = get(index);
        args.getVariable(index).set(value);
        return old;
    }

    /**
     * Only appending is allowed. AbstractList's add(Object) calls this with size(), so a plain add
     * appends a slot named by its new 1-based position.
     */
    public void add(int index, Object value)
    {
        if (index != size()) {
            throw new UnsupportedOperationException("arguments can only be appended");
        }
        args.getVariable(index).set(value);
    }
}
