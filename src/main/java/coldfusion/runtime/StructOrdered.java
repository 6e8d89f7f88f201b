package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * A struct that keeps its keys in the order in which they were first added.
 */
public class StructOrdered extends Struct
{
    private static final long serialVersionUID = 1L;

    public StructOrdered()
    {
        this(16);
    }

    public StructOrdered(int initialCapacity)
    {
        super(initialCapacity);
        map = new LinkedHashMap<>(initialCapacity);
    }

    public Struct getNewStructObject(int initialCapacity)
    {
        return new StructOrdered(initialCapacity);
    }
}
