/*
 * Keeps a struct literal's key-value pairs in a list and exposes them as initializers, a map view
 * whose entry set iterates that list, so source order and duplicate keys survive. addInitializer
 * and addSpread append to the list and make the added nodes children of this struct. The ordered
 * and case-sensitive flags are plain settings the parser fills in.
 */
package coldfusion.compiler;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A struct literal {key: value, ...}: ordered with [key: value], case-sensitive with ${...}. The
 * initializers map each key (a Token for a name, an expression otherwise, "__SPREAD_Struct" for a
 * spread struct) to its value node, in source order. Every entry is kept, also when two keys are
 * equal (two spreads, or a name given twice, whose later value wins when the struct is filled).
 */
public class ASTStructInitializer extends ArrayStructInitializer
{
    /**
     * The backing store; keys are never compared, so duplicates stay.
     */
    private final List<Map.Entry<Object, Node>> entries = new ArrayList<Map.Entry<Object, Node>>();

    /**
     * An AbstractMap without put is read-only. get and containsKey scan the list linearly, so get
     * returns the first matching entry, not the later one.
     */
    private final Map<Object, Node> initializers = new AbstractMap<Object, Node>()
    {
        public Set<Map.Entry<Object, Node>> entrySet()
        {
            return new AbstractSet<Map.Entry<Object, Node>>()
            {
                public Iterator<Map.Entry<Object, Node>> iterator()
                {
                    return entries.iterator();
                }

                public int size()
                {
                    return entries.size();
                }
            };
        }
    };

    private boolean ordered;

    private boolean caseSensitive;

    ASTStructInitializer(int id)
    {
        super(id);
        setType(Object.class);
    }

    public Map<Object, Node> getInitializers()
    {
        return initializers;
    }

    void addInitializer(Object key, Node value)
    {
        // Only keys that are nodes get a parent; a Token or string key is stored as it is.
        if (key instanceof Node)
            ((Node) key).jjtSetParent(this);
        value.jjtSetParent(this);
        entries.add(new AbstractMap.SimpleEntry<Object, Node>(key, value));
    }

    /**
     * Adds a struct whose entries are copied in at this position (...other).
     */
    void addSpread(ASTStructInitializer value)
    {
        value.jjtSetParent(this);
        // The marker string is the key and the spread struct itself the value, so several spreads
        // give several entries under the same key.
        entries.add(new AbstractMap.SimpleEntry<Object, Node>("__SPREAD_Struct", value));
    }

    boolean isOrderedStruct()
    {
        return ordered;
    }

    void setOrderedStruct(boolean ordered)
    {
        this.ordered = ordered;
    }

    boolean isCaseSensitiveStruct()
    {
        return caseSensitive;
    }

    void setCaseSensitiveStruct(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }
}
