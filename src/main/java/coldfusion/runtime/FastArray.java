/*
 * Holds a CFML array as an unsynchronized ArrayList that knows its dimension and, optionally, an
 * element type. Every insertion path runs values through checkType first: add, set, addAll, and
 * the push, unshift and splice helpers built on them. So a typed array refuses a value that fails
 * its type's conversion. push, pop, shift and unshift give stack and queue operations, and splice
 * removes and replaces a range given by a 1-based or end-relative position.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The CFML array value without locking: a list of values with a dimension (a two-dimensional
 * array holds arrays of dimension one) and, for a typed array, the name of its element type.
 * Array is the synchronized kind.
 */
public class FastArray extends ArrayList<Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * The nesting depth: 1 for a plain list, 2 when the elements are arrays of dimension 1.
     */
    int dimension;
    /**
     * The element type of a typed array ("numeric", "string", a component name...), or null.
     */
    String typeName;
    /**
     * The array's metadata (for example the JSON type of its items), or null.
     */
    Map metadata;

    public FastArray()
    {
        this(1);
    }

    public FastArray(int dimension)
    {
        super();
        this.dimension = dimension;
    }

    public FastArray(int dimension, String typeName)
    {
        this(dimension);
        this.typeName = typeName;
    }

    public FastArray(int dimension, int initialCapacity)
    {
        super(initialCapacity);
        this.dimension = dimension;
    }

    /**
     * In a typed array, checks that value can be used as the element type: numeric, string,
     * boolean, date, struct or array values that cannot be converted are refused with the
     * conversion's error. Other type names (components, "any") take any value. Null is always
     * allowed.
     */
    protected void checkType(Object value)
    {
        // Untyped arrays and null values skip the check. The conversion's result is thrown away,
        // so the value is stored as given and only the conversion's exception matters. The type
        // name is matched case-insensitively.
        if (typeName == null || value == null) {
            return;
        }
        switch (typeName.toLowerCase()) {
            case "numeric":
                Cast._double(value);
                break;
            case "string":
                Cast._String(value);
                break;
            case "boolean":
                Cast._boolean(value);
                break;
            case "date":
                Cast._Date(value);
                break;
            case "struct":
                Cast._Map(value);
                break;
            case "array":
                Cast._Array(value);
                break;
            default:
                break;
        }
    }

    public boolean add(Object value)
    {
        checkType(value);
        return super.add(value);
    }

    public void add(int index, Object value)
    {
        checkType(value);
        super.add(index, value);
    }

    public Object set(int index, Object value)
    {
        checkType(value);
        return super.set(index, value);
    }

    public boolean addAll(Collection<?> c)
    {
        // Every element is checked before any is added, so one bad element leaves the array
        // unchanged.
        c.forEach(this::checkType);
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection<?> c)
    {
        c.forEach(this::checkType);
        return super.addAll(index, c);
    }

    public int getDimension()
    {
        return dimension;
    }

    public void addElement(Object value)
    {
        add(value);
    }

    public Object elementAt(int index)
    {
        return get(index);
    }

    public Map getMetaData()
    {
        return metadata;
    }

    public void setMetaData(Map metadata)
    {
        this.metadata = metadata;
    }
    /**
     * Appends value and returns the new length.
     */
    public Object push(Object value)
    {
        // Returns the new length boxed as an Integer: pushing onto a two-element array returns 3.
        add(value);
        return size();
    }

    /**
     * Removes and returns the last element; an empty array has none to give.
     */
    public Object pop()
    {
        if (isEmpty()) {
            throw new InvalidArrayIndexException(0, 0);
        }
        return remove(size() - 1);
    }

    /**
     * Removes and returns the first element; an empty array has none to give.
     */
    public Object shift()
    {
        if (isEmpty()) {
            throw new InvalidArrayIndexException(1, 0);
        }
        return remove(0);
    }

    /**
     * Inserts value at the start and returns the new length.
     */
    public Object unshift(Object value)
    {
        add(0, value);
        return size();
    }

    /**
     * Removes count elements from the 1-based position index (a negative index counts from the
     * end: -1 is the last element), puts the replacements (if any) in their place, and returns the
     * removed elements as a new array.
     */
    public List splice(int index, int count, List replacements)
    {
        int size = size();
        // Converts the position to a 0-based start. With size 5, index 1 gives 0, index -2 gives
        // 3, and index 6 gives 5, the spot just past the end where replacements are appended.
        // Index 0 gives -1 and is refused.
        int from = index < 0 ? size + index : index - 1;
        if (from < 0 || from > size) {
            throw new InvalidArrayIndexException(index, size);
        }
        // Clamps count to what remains after from. With size 5, from 3 and count 10, only 2
        // elements go, and a negative count removes nothing.
        int n = Math.max(0, Math.min(count, size - from));
        // The removed elements keep the array's kind, dimension and element type, so splicing an
        // Array returns an Array.
        FastArray removed = this instanceof Array ? new Array(dimension) : new FastArray(dimension);
        removed.typeName = typeName;
        List range = subList(from, from + n);
        removed.addAll(range);
        // Clearing the subList view deletes the range from this array itself.
        range.clear();
        if (replacements != null) {
            // Replacements pass the type check as a whole. If one fails, nothing is inserted, but
            // the range has already been removed.
            addAll(from, replacements);
        }
        return removed;
    }
}
