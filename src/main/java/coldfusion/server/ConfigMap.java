/*
 * Extends LinkedHashMap so that put, putAll, remove and clear each end in fireModified, which
 * passes the map to every ConfigMapListener. ServiceBase is such a listener and stores its
 * settings in mapModified. The key field is set by init or the two-argument constructor and is
 * serialized with the map. The listeners are transient and must be set again after reading.
 */
package coldfusion.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of service settings that is stored in the service's file and tells its listeners after
 * each change (put, remove, clear), so that the service can store itself. Entries keep their
 * order. The listeners are not stored with the map; a map read back from the file gets them again
 * through the listener setters.
 */
public class ConfigMap extends LinkedHashMap
{
    private static final long serialVersionUID = 1L;

    private transient List<ConfigMapListener> listeners;
    /**
     * Not transient, so it survives serialization; null for maps made with the other constructors.
     */
    private String key;

    public ConfigMap()
    {
    }

    /** A map that is the setting named key of the given service. */
    public ConfigMap(ServiceBase owner, String key)
    {
        init(owner, key);
    }

    public ConfigMap(Map entries)
    {
        super(entries);
    }

    /**
     * Makes this map the setting named key of the given service; the key names the map in the
     * service's log messages.
     */
    public void init(ServiceBase owner, String key)
    {
        this.key = key;
    }

    /** The name of the setting this map is, or null. */
    public String getKey()
    {
        return key;
    }

    /** Makes l the only listener. */
    public void setConfigMapListener(ConfigMapListener l)
    {
        // Replaces any earlier listeners, unlike addConfigMapListener, which appends.
        listeners = new ArrayList<>();
        listeners.add(l);
    }

    public void addConfigMapListener(ConfigMapListener l)
    {
        if (listeners == null)
            listeners = new ArrayList<>();
        // A listener already present is not added again, so it is told once per change.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    protected void fireModified()
    {
        if (listeners != null) {
            // Iterates over a copy, so listeners may change the listener list while being called.
            for (ConfigMapListener l : new ArrayList<>(listeners))
                l.mapModified(this);
        }
    }

    public Object put(Object k, Object value)
    {
        Object old = super.put(k, value);
        // Fires even when the new value equals the old one, so every put leads a listening service
        // to store.
        fireModified();
        return old;
    }

    public void putAll(Map m)
    {
        super.putAll(m);
        // Fires once for the whole batch, even when m is empty.
        fireModified();
    }

    public Object remove(Object k)
    {
        // Checked before removing because the old value alone can't tell a missing key from one
        // mapped to null; only a key that was present fires.
        boolean had = containsKey(k);
        Object old = super.remove(k);
        if (had)
            fireModified();
        return old;
    }

    public void clear()
    {
        super.clear();
        fireModified();
    }
}
