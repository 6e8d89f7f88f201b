/*
 * Abstract base that turns five name operations (resolve, contains, bind, unbind, list) into a
 * full java.util.Map, so subclasses implement only those five. Keys are taken by their string
 * form. A null key reads as absent and is ignored by remove, while put stores it under the name
 * "null". Entry sets are live views that call getNames again on each iteration, and a clone is a
 * shallow copy without the memory tracker.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A CFML scope (variables, request, application, a Java object seen as a struct...) as a Map.
 * A scope says how names are resolved, bound, unbound and listed; the Map operations are built on
 * those, with keys taken as names (their string form).
 */
public abstract class Scope extends AbstractMap implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    // For reporting memory stats
    protected transient MemoryTrackerProxy mtProxy;
    /**
     * Stays -1 until setScopeType is called.
     */
    private int scopeType = -1;

    protected abstract Object resolveName(String name);

    protected abstract boolean containsName(String name);

    protected abstract void bindName(String name, Object value);

    protected abstract void unbindName(String name);

    protected abstract Iterator getNames();

    /**
     * Binds a name whose value may not be replaced later; a scope that has no such names binds it
     * like any other.
     */
    protected void bindName_Final(String name, Object value)
    {
        bindName(name, value);
    }

    /**
     * The kind of scope for memory tracking (for example 5 for the request scope); -1 when unset.
     */
    public int getScopeType()
    {
        return scopeType;
    }

    /**
     * Sets the kind of scope; without setMemoryProxy the scope's memory is not tracked and any
     * tracker it had is dropped.
     */
    public void setScopeType(int scopeType, boolean setMemoryProxy)
    {
        this.scopeType = scopeType;
        // false clears any tracker; true leaves the current one in place and does not create one.
        if (!setMemoryProxy) {
            mtProxy = null;
        }
    }

    public MemoryTrackerProxy getMemoryTrackerProxy()
    {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp)
    {
        this.mtProxy = mtp;
    }

    public Object get(Object key)
    {
        // A null key never reaches resolveName.
        return key == null ? null : resolveName(key.toString());
    }

    public boolean containsKey(Object key)
    {
        return key != null && containsName(key.toString());
    }

    public Object put(Object key, Object value)
    {
        // String.valueOf turns a null key into "null" instead of throwing.
        String name = String.valueOf(key);
        // The old value has to be read before bindName overwrites it; an absent name returns null
        // without being resolved.
        Object old = containsName(name) ? resolveName(name) : null;
        bindName(name, value);
        return old;
    }

    public Object remove(Object key)
    {
        if (key == null) {
            return null;
        }
        String name = key.toString();
        // An absent name returns null, so unbindName only ever runs for names that exist.
        if (!containsName(name)) {
            return null;
        }
        // Read before unbinding, because the value is gone afterwards.
        Object old = resolveName(name);
        unbindName(name);
        return old;
    }

    public Set entrySet()
    {
        return new AbstractSet() {
            public Iterator iterator()
            {
                // getNames is called once per iterator, so each iteration sees the names as they
                // stand at its start.
                final Iterator names = getNames();
                return new Iterator() {
                    private String last;

                    public boolean hasNext()
                    {
                        return names.hasNext();
                    }

                    public Object next()
                    {
                        if (!names.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        // Keeps the current name so that remove knows what to unbind.
                        last = String.valueOf(names.next());
                        final String name = last;
                        // The entry holds the value resolved at this moment; setValue writes
                        // through to the scope with bindName and also updates the entry itself.
                        return new AbstractMap.SimpleEntry(name, resolveName(name)) {
                            public Object setValue(Object value)
                            {
                                bindName(name, value);
                                return super.setValue(value);
                            }
                        };
                    }

                    public void remove()
                    {
                        // A null last means next has not been called or remove was already used,
                        // which Iterator's contract reports with IllegalStateException.
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        // The scope is unbound while the names iterator is still open; with
                        // PageScope those names come from a copied list, so the walk is not
                        // disturbed.
                        unbindName(last);
                        last = null;
                    }
                };
            }

            public int size()
            {
                // Walks every name on each call, so size takes time proportional to the number of
                // names.
                int count = 0;
                for (Iterator names = getNames(); names.hasNext(); names.next()) {
                    count++;
                }
                return count;
            }
        };
    }

    public Object clone() throws CloneNotSupportedException
    {
        Scope copy = (Scope) super.clone();
        // The copy starts without a memory tracker, so its memory is not reported under the
        // original's tracker.
        copy.mtProxy = null;
        return copy;
    }
}
