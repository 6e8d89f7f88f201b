/*
 * Turns any value into a list of elements with a cursor, which destructuring code moves with next,
 * skip and rest. A copy shares the list but moves its own cursor. Lists and arrays are used in
 * place, while other collections, maps and strings are copied into new lists.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The elements of a value being spread (...x) or destructured ([a, b] = x), taken one at a time:
 * an array's or list's elements, a struct's values, a string's characters.
 */
public class CFObjectIterable implements CFIterable<Object>
{
    private final List<Object> elements;
    private int position;

    /** A copy of another iterable starts where that one is. */
    public CFObjectIterable(Object value)
    {
        if (value instanceof CFObjectIterable) {
            CFObjectIterable other = (CFObjectIterable) value;
            // The list is shared, not copied, but position is a separate int, so moving the copy's
            // cursor leaves the original where it was.
            elements = other.elements;
            position = other.position;
        } else {
            elements = elementsOf(value);
        }
    }

    static List<Object> elementsOf(Object value)
    {
        // Null spreads to no elements instead of failing.
        if (value == null) {
            return new ArrayList<Object>();
        }
        // A List is used as it is, so changes made to it during iteration are seen. List is tested
        // before Collection so that a list is never copied.
        if (value instanceof List) {
            return (List<Object>) value;
        }
        if (value instanceof Object[]) {
            // Arrays.asList is a fixed-size view over the same array, not a copy.
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection) value);
        }
        if (value instanceof Map) {
            // Only the values are taken, in the map's own iteration order; the keys are dropped.
            return new ArrayList<Object>(((Map) value).values());
        }
        if (value instanceof String) {
            String s = (String) value;
            List<Object> chars = new ArrayList<Object>(s.length());
            for (int i = 0; i < s.length(); i++) {
                // One element per UTF-16 char: "ab" gives ["a", "b"], and a character outside the
                // Basic Multilingual Plane gives two elements.
                chars.add(String.valueOf(s.charAt(i)));
            }
            return chars;
        }
        // Any other value goes through Cast._List, which decides what it can convert.
        return Cast._List(value);
    }

    public static CFObjectIterable getIterable(Object value)
    {
        return new CFObjectIterable(value);
    }

    public boolean hasNext()
    {
        return position < elements.size();
    }

    /** The next element; null once all have been taken. */
    public Object next()
    {
        // A null element and the end both return null; hasNext is what tells them apart.
        return position < elements.size() ? elements.get(position++) : null;
    }

    /**
     * isObjectPattern is not used; both forms take the next element in order.
     */
    public Object nextForDeref(boolean isObjectPattern)
    {
        return next();
    }

    /** The next element, or defaultValue for a missing or null one. */
    public Object nextForDeref(boolean isObjectPattern, Object defaultValue)
    {
        Object value = next();
        // A null element takes the default too, the same as running past the end.
        return value != null ? value : defaultValue;
    }

    /** Passes over count - 1 elements (the holes of a pattern); returns the new position. */
    public int skip(int count)
    {
        // A count of 1 or less does not move the cursor. From position 1 of 5, skip(3) moves to 3.
        // The cursor never passes the end and never moves back.
        position = Math.min(elements.size(), position + Math.max(0, count - 1));
        return position;
    }

    /** The elements not taken yet, as an array. */
    public Object rest()
    {
        Array result = new Array();
        while (hasNext()) {
            result.add(next());
        }
        return result;
    }

    public Object rest(int skipCount)
    {
        skip(skipCount);
        return rest();
    }

    public Iterator<Object> iterator()
    {
        // Iterates over a view of the elements not yet taken; iterating does not advance position.
        return elements.subList(position, elements.size()).iterator();
    }
}
