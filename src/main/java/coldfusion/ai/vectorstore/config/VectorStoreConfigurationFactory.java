/*
 * Turns configuration input into a provider-specific VectorStoreConfiguration. A named
 * configuration is looked up as a Struct, the Struct is resolved to a provider, and that
 * provider's service builds the object. The no-argument form builds an in-memory store with the
 * ALL_MINILM embedding model through the same path.
 */
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.exception.UnsupportedProviderException;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import jakarta.annotation.Nonnull;

public enum VectorStoreConfigurationFactory {
    INSTANCE;

    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    public VectorStoreConfiguration createConfig(Struct configStruct) {
        VectorStoreProvider provider = getProvider(configStruct.get("provider"));

        // A string embeddingModel is a reference to a stored embedding model config, and it is
        // replaced inside the caller's Struct, so the Struct is changed by this call. Any other
        // value passes through unchanged.
        if (configStruct.containsKey("embeddingModel") && configStruct.get("embeddingModel") instanceof String referrer) {
            configStruct.put("embeddingModel", ServiceFactory.getAIService(true).getEmbeddingModelConfig(referrer));
        }

        return ServiceFactory.getVectorStoreService(true)
                .getServiceProvider(provider).getConfiguration(configStruct);
    }

    public VectorStoreConfiguration createConfig(@Nonnull String configuration) {
        Struct config = ServiceFactory.getVectorStoreService(true).getConfigData(configuration);
        return createConfig(config);
    }

    public VectorStoreConfiguration createConfig() {
        Struct configuration = new Struct();
        configuration.put("provider", VectorStoreProvider.INMEMORY.name());

        Struct defaultEmbeddingModelProps = new Struct();
        defaultEmbeddingModelProps.put("provider", "ALL_MINILM");

        configuration.put("embeddingModel", defaultEmbeddingModelProps);
        return createConfig(configuration);
    }

    public VectorStoreProvider getProvider(Object providerObj) {
        String provider = typeCaster.getStringProperty(providerObj);
        if (provider == null || provider.trim().isEmpty()) {
            throw new UnsupportedProviderException(provider);
        }
        try {
            // Matching ignores case because the name is upper-cased first, so "inmemory" resolves
            // to INMEMORY. A null or blank value has already been rejected above.
            VectorStoreProvider vectorStore = Enum.valueOf(VectorStoreProvider.class, provider.toUpperCase());
            return vectorStore;
        } catch (IllegalArgumentException ex) {
            CFLogs.SERVER_LOG.error("Unsupported vector store provider: " + provider);
            throw new UnsupportedProviderException(provider, ex);
        }
    }

}
