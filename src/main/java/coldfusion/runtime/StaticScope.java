package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * The STATIC scope of a component: shared by all its instances and filled by the component's
 * static block; static functions are registered here too.
 */
public class StaticScope extends LocalScope
{
    private static final long serialVersionUID = 1L;

    public StaticScope()
    {
    }

    /**
     * Undefines every static variable, before the static block runs again.
     */
    public void clear()
    {
        synchronized (table) {
            for (Iterator it = table.values().iterator(); it.hasNext();) {
                ((Variable) it.next()).reset();
            }
        }
    }

    /**
     * A copy of the scope whose values are deep copies; "static" used as a value gives it.
     */
    public StaticScope deepClone()
    {
        StaticScope copy = new StaticScope();
        IdentityHashMap refCache = new IdentityHashMap();
        try {
            for (Iterator it = getNames(); it.hasNext();) {
                String name = (String) it.next();
                Object value = resolveName(name);
                copy.bind(name, value instanceof UDFMethod ? value : ObjectDuplicator.duplicate(value, refCache));
            }
        } catch (IllegalAccessException e) {
            throw new ExpressionException(e);
        }
        return copy;
    }
}
