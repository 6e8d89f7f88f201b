/*
 * Fills a Struct from a flat name/value array, optionally laid over a base map whose entries the
 * pairs then override.
 */
package coldfusion.runtime;

import java.util.Map;

/**
 * A struct of attributes: a tag's attributes, or the metadata of a page, component, function or
 * property. It is built from a flat array of names and values.
 */
public class AttributeCollection extends Struct
{
    private static final long serialVersionUID = 1L;

    public AttributeCollection()
    {
    }

    /**
     * pairs holds name, value, name, value...
     */
    public AttributeCollection(Object[] pairs)
    {
        putPairs(pairs);
    }

    /**
     * The entries of base, then the pairs, which win over base entries of the same name (explicit
     * tag attributes over an attributecollection struct).
     */
    public AttributeCollection(Object[] pairs, Map base)
    {
        if (base != null) {
            putAll(base);
        }
        putPairs(pairs);
    }

    private void putPairs(Object[] pairs)
    {
        // A null array adds nothing, and a trailing name without a value is ignored. Names go
        // through String.valueOf, so a null name becomes the key "null".
        for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2) {
            put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
    }
}
