/*
 * Carries the INMEMORY provider's settings; its one setting of its own is the collection name,
 * which is also what getCollectionIdentifier reports to callers of the base configuration.
 */
package coldfusion.ai.vectorstore.inmemory;

import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;

/**
 * Settings of an in-memory vector store: the collection its vectors are kept under, "default"
 * unless set.
 */
public class InMemoryVectorStoreConfiguration extends VectorStoreConfiguration {

    private String collectionName = VectorStoreConstants.DEFAULT_COLLECTION_NAME;

    public InMemoryVectorStoreConfiguration() {
        // Set here, so an instance built directly, and not only one filled from a Struct, names
        // its provider.
        setProvider(VectorStoreProvider.INMEMORY);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    @Override
    public String getCollectionIdentifier() {
        return collectionName;
    }
}
