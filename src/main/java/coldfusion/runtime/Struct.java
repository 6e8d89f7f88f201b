package coldfusion.runtime;

import coldfusion.util.FastHashtable;
import coldfusion.util.Key;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The CFML struct: a map whose keys match without regard to case and keep the case they were
 * first written in. Its kinds (ordered, sorted) replace the storage and make their own kind of
 * empty struct in getNewStructObject.
 */
public class Struct extends FastHashtable
{
    private static final long serialVersionUID = 1L;

    /**
     * The struct's metadata (for example the JSON types of its keys), or null.
     */
    protected Map metadata;

    public Struct()
    {
        super();
    }

    public Struct(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * An empty struct of this struct's kind, for the results of map and filter.
     */
    public Struct getNewStructObject(int initialCapacity)
    {
        return new Struct(initialCapacity);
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
     * A deep copy of the same kind: values are duplicated, keys keep their case, and a value that
     * refers back to this struct refers to the copy.
     */
    public Map duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        Struct result = getNewStructObject(size());
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        refCache.put(this, result);
        for (Map.Entry<Key, Object> entry : map.entrySet()) {
            result.map.put(entry.getKey(), ObjectDuplicator.duplicate(entry.getValue(), refCache));
        }
        result.metadata = metadata;
        return result;
    }

    /**
     * A shallow copy: a Struct can always be copied, so no checked exception is declared.
     */
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The function passed to StructFilter returned a value that is not a boolean. The filter
     * function must return true to keep an entry or false to leave it out.
     */
    public static class InvalidReturnTypeForStructFilterException extends ApplicationException
    {
    }
}
