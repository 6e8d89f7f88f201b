package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

/**
 * Service Provider Interface for vector store implementations.
 * <p>
 * This interface defines the contract that all vector store implementations
 * must fulfill.
 * </p>
 */
public interface VectorStoreSpi {

    /**
     * Creates and returns a vector store client based on the provided configuration.
     *
     * @param vectorStoreConfiguration The configuration settings for the vector store
     * @return A VectorStoreClient instance
     */
    VectorStoreClient getServiceClient(VectorStoreConfiguration vectorStoreConfiguration);

    /**
     * Creates a configuration for this vector store implementation
     * from the provided config struct.
     *
     * @param config The external configuration struct containing settings
     * @return A VectorStoreConfiguration instance
     */
    VectorStoreConfiguration getConfiguration(Struct config);
}
