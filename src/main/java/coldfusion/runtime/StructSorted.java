package coldfusion.runtime;

import coldfusion.util.Key;
import coldfusion.util.SortedStructMap;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * A struct that lists its entries sorted: by key, as text or as numbers, ascending or descending,
 * or by a callback that compares two entries (value1, value2, key1, key2).
 */
public class StructSorted extends Struct
{
    private static final long serialVersionUID = 1L;

    private final Comparator comparator;

    /**
     * Sorted by key as text, ascending.
     */
    public StructSorted()
    {
        this("text", "asc", false);
    }

    /**
     * Sorted by the callback, which returns a negative number, 0 or a positive number.
     */
    public StructSorted(UDFMethod method)
    {
        this(new ArrayUtil.FunctionBasedComparator(method, ArrayUtil.FunctionBasedComparator.STRUCT_COMP));
    }

    /**
     * @param sortType "text" or "numeric" (numeric keys must be numbers)
     * @param sortOrder "asc" or "desc"
     * @param localeSensitive whether text is compared by the rules of the default locale
     */
    public StructSorted(String sortType, String sortOrder, boolean localeSensitive)
    {
        this(keyComparator(sortType, sortOrder, localeSensitive));
    }

    private StructSorted(Comparator comparator)
    {
        super();
        this.comparator = comparator;
        map = new SortedStructMap(comparator);
    }

    private static String keyString(Object entry)
    {
        Object key = ((Map.Entry) entry).getKey();
        return key instanceof Key ? ((Key) key).getKeyString() : String.valueOf(key);
    }

    private static Comparator keyComparator(String sortType, String sortOrder, boolean localeSensitive)
    {
        Comparator byKey;
        if ("numeric".equalsIgnoreCase(sortType)) {
            byKey = (a, b) -> Double.compare(number(keyString(a)), number(keyString(b)));
        } else if (localeSensitive) {
            final Collator collator = Collator.getInstance();
            byKey = (a, b) -> collator.compare(keyString(a), keyString(b));
        } else {
            byKey = (a, b) -> keyString(a).compareToIgnoreCase(keyString(b));
        }
        return "desc".equalsIgnoreCase(sortOrder) ? byKey.reversed() : byKey;
    }

    private static double number(String key)
    {
        Double d = CFDouble.parseDouble(key.trim(), false);
        if (d == null) {
            throw new KeyNotNumericException(key);
        }
        return d;
    }

    public Struct getNewStructObject(int initialCapacity)
    {
        return new StructSorted(comparator);
    }

    /**
     * A shallow copy with its own sorted storage.
     */
    public Object clone()
    {
        StructSorted copy = (StructSorted) super.clone();
        copy.map = new SortedStructMap(comparator);
        copy.map.putAll(map);
        return copy;
    }

    /**
     * The function that sorts the struct returned a value that is not a number. It must return a
     * negative number, 0 or a positive number.
     */
    public static class InvalidReturnTypeForSortedStructComparatorException extends ApplicationException
    {
    }
}
