/*
 * Stores a scope's variables in a Map supplied by the subclass: lookup, binding and removal go
 * straight to that map. Every put and remove is also reported to mtProxy when one is set.
 */
package coldfusion.runtime;

import java.util.Iterator;
import java.util.Map;

/**
 * A scope whose variables are kept in a case-insensitive struct (request, application, session,
 * client...).
 */
abstract class MapScope extends Scope
{
    private static final long serialVersionUID = 1L;

    protected Map values;

    protected MapScope(Map values)
    {
        this.values = values;
    }

    protected Object resolveName(String name)
    {
        return values.get(name);
    }

    protected boolean containsName(String name)
    {
        return values.containsKey(name);
    }

    protected void bindName(String name, Object value)
    {
        Object old = values.put(name, value);
        // old != null is passed as whether the name was already bound, so an entry holding null
        // counts as new.
        if (mtProxy != null)
            mtProxy.onPut(name, value, old, old != null);
    }

    protected void unbindName(String name)
    {
        Object old = values.remove(name);
        if (mtProxy != null)
            mtProxy.onRemove(name, old, old != null);
    }

    protected Iterator getNames()
    {
        // Iterates a copy of the key set, so the scope can be changed while the names are walked.
        return new java.util.ArrayList(values.keySet()).iterator();
    }

    public void clear()
    {
        values.clear();
    }

    public int size()
    {
        return values.size();
    }
}
