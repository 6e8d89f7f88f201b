/*
 * Extends ArrayList so that each mutating call it overrides ends in fireModified, which calls each
 * registered ConfigListListener with the list itself. fireModified is called only from the
 * overridden methods shown here. Listeners are added once each and are transient, so a
 * deserialized list has none until they are added again.
 */
package coldfusion.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of service settings that tells its listeners after each change (add, remove, set,
 * clear), so that the service can store itself. The listeners are not stored with the list.
 */
public class ConfigList extends ArrayList
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so listeners are not serialized; null until the first listener is added.
     */
    private transient List<ConfigListListener> listeners;

    public ConfigList()
    {
    }

    public ConfigList(Collection elements)
    {
        super(elements);
    }

    public void addConfigListListener(ConfigListListener l)
    {
        if (listeners == null)
            listeners = new ArrayList<>();
        // Adding the same listener twice has no effect, so it is told once per change.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    protected void fireModified()
    {
        if (listeners != null) {
            // Iterates over a copy, so a listener may add listeners while being told without
            // causing a ConcurrentModificationException.
            for (ConfigListListener l : new ArrayList<>(listeners))
                l.listModified(this);
        }
    }

    public boolean add(Object o)
    {
        boolean changed = super.add(o);
        fireModified();
        return changed;
    }

    public void add(int index, Object o)
    {
        super.add(index, o);
        fireModified();
    }

    public boolean addAll(Collection c)
    {
        boolean changed = super.addAll(c);
        // Fires only when elements were added, so addAll of an empty collection is silent; add and
        // clear always fire.
        if (changed)
            fireModified();
        return changed;
    }

    public Object set(int index, Object o)
    {
        Object old = super.set(index, o);
        fireModified();
        return old;
    }

    public Object remove(int index)
    {
        Object old = super.remove(index);
        fireModified();
        return old;
    }

    public boolean remove(Object o)
    {
        boolean changed = super.remove(o);
        // Removing an absent element changes nothing and tells no one.
        if (changed)
            fireModified();
        return changed;
    }

    public void clear()
    {
        super.clear();
        fireModified();
    }
}
