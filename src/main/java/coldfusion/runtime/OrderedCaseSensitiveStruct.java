/*
 * Case-sensitive struct whose backing map is a LinkedHashMap, so its keys iterate in the order
 * they were inserted.
 */
package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * A case-sensitive struct that keeps its keys in the order in which they were first added.
 */
public class OrderedCaseSensitiveStruct extends CaseSensitiveStruct
{
    private static final long serialVersionUID = 1L;

    public OrderedCaseSensitiveStruct()
    {
        this(16);
    }

    public OrderedCaseSensitiveStruct(int initialCapacity)
    {
        super(initialCapacity);
        // Assigned after super so that this ordered map is the one in use; putting an existing key
        // again keeps its first position.
        map = new LinkedHashMap<>(initialCapacity);
    }

    /**
     * Anything the parent builds through newInstance is also ordered by insertion.
     */
    protected CaseSensitiveStruct newInstance(int initialCapacity)
    {
        return new OrderedCaseSensitiveStruct(initialCapacity);
    }
}
