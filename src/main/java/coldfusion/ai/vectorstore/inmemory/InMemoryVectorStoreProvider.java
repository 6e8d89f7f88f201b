/*
 * Hands out clients and configurations for the in-memory store, and owns the single map of
 * collections. Each client is given this provider together with its configuration. getCollection
 * and removeCollection are package-private and act on the map that all clients share.
 * Configurations are built by letting the consumer fill a fresh InMemoryVectorStoreConfiguration
 * from the given Struct.
 */
package coldfusion.ai.vectorstore.inmemory;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The INMEMORY vector store: collections kept in this provider's memory, by collection name, for
 * as long as the server runs. Its clients are light views on a collection, so every client of a
 * collection sees the same entries.
 */
public class InMemoryVectorStoreProvider implements VectorStoreSpi {

    private final InMemoryConfigConsumer consumer = new InMemoryConfigConsumer();
    private final Map<String, InMemoryCollection> collections = new ConcurrentHashMap<>();

    public VectorStoreClient getServiceClient(VectorStoreConfiguration vectorStoreConfiguration) {
        // The cast means only an InMemoryVectorStoreConfiguration may be passed; any other
        // configuration type throws ClassCastException.
        return new InMemoryVectorStoreClient(this, (InMemoryVectorStoreConfiguration) vectorStoreConfiguration);
    }

    public VectorStoreConfiguration getConfiguration(Struct config) {
        return consumer.accept(new InMemoryVectorStoreConfiguration(), config);
    }

    /**
     * The named collection; with create false, null when it holds nothing yet.
     */
    InMemoryCollection getCollection(String name, boolean create) {
        // computeIfAbsent makes creation atomic, so two callers creating the same name at once end
        // up with one shared collection.
        return create ? collections.computeIfAbsent(name, n -> new InMemoryCollection()) : collections.get(name);
    }

    void removeCollection(String name) {
        collections.remove(name);
    }
}
