/*
 * Callback interface with one method, which receives the service and the key, new value and old
 * value of each broadcast change; extending EventListener marks it as a listener type.
 */
package coldfusion.server;

import java.util.EventListener;

/**
 * Told when a service stores a changed setting and asks for the change to be broadcast: key is
 * the setting, value its new value (null when removed), oldValue its previous one (null when
 * added).
 */
public interface ServiceListener extends EventListener
{
    void serviceModified(Service service, Object key, Object value, Object oldValue);
}
