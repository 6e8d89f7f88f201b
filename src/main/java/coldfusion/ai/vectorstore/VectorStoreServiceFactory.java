/*
 * Hands out vector store clients for a VectorStoreConfiguration, using it as the key of a
 * SoftCache. fetch finds the provider's SPI through the vector store service and asks it for a
 * client. INMEMORY configurations skip the cache and call the provider on every get. getInstance
 * returns one shared factory, created under double-checked locking on a volatile field.
 */
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.server.ServiceFactory;
import coldfusion.util.SoftCache;

public class VectorStoreServiceFactory extends SoftCache {

    private static volatile VectorStoreServiceFactory cache;

    protected Object fetch(Object key) {
        VectorStoreConfiguration vectorStoreConfiguration = (VectorStoreConfiguration) key;
        VectorStoreProvider vectorStore = vectorStoreConfiguration.getProvider();

        // getServiceProvider throws ModuleNotAvailableException when no SPI is registered for the
        // provider.
        VectorStoreSpi provider = ServiceFactory.getVectorStoreService(true).getServiceProvider(vectorStore);
        return provider.getServiceClient(vectorStoreConfiguration);
    }

    @Override
    public Object get(Object key) {
        if (key instanceof VectorStoreConfiguration config &&
                config.getProvider() == VectorStoreProvider.INMEMORY) {
            // INMEMORY clients bypass the cache
            return fetch(key);
        }

        return super.get(key);
    }

    public static VectorStoreServiceFactory getInstance() {
        if (cache == null) {
            synchronized (VectorStoreServiceFactory.class) {
                // Checking again under the lock stops two threads that both saw null from creating
                // two factories.
                if (cache == null) {
                    cache = new VectorStoreServiceFactory();
                }
            }
        }
        return cache;
    }
}
