/*
 * Declares the lifecycle and settings contract of a service. start and stop move getStatus between
 * the two constants, and restart does both. Properties, the message bundle and listeners give
 * access to the service's settings and their changes.
 */
package coldfusion.server;

import java.util.Map;

/**
 * A server service: started and stopped with the server, with a status, metadata, named
 * properties, its message bundle, and listeners told of changes to its settings.
 */
public interface Service
{
    int STOPPED = 0;
    int STARTED = 1;

    void start() throws ServiceException;

    void stop() throws ServiceException;

    void restart() throws ServiceException;

    /** STARTED or STOPPED. */
    int getStatus();

    ServiceMetaData getMetaData();

    Object getProperty(String name);

    void setProperty(String name, Object value);

    /** The service's messages, key to text. */
    Map getResourceBundle();

    void addServiceListener(ServiceListener listener);
}
