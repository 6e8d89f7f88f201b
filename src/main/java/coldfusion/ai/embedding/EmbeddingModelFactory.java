/*
 * Chooses a model in a fixed order. An existing model passes through; a non-map is rejected; a
 * blank provider is rejected; ALL_MINILM, in any case and with surrounding spaces ignored, makes a
 * new in-process model; any other provider throws the module exception.
 */
package coldfusion.ai.embedding;

import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.runtime.Cast;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.RB;

import java.util.Map;

/**
 * Makes an embedding model from its configuration (a struct whose provider names the model).
 * ALL_MINILM runs in process; every other provider is served by the AI module, which is installed
 * separately, so asking for one reports that module as not installed.
 */
public enum EmbeddingModelFactory {
    /**
     * The single factory instance, reached as INSTANCE.
     */
    INSTANCE;

    public static final String AI_MODULE = "ai";

    /**
     * An EmbeddingModel is returned as it is; a struct is read by its provider key.
     */
    public EmbeddingModel create(Object config) {
        if (config instanceof EmbeddingModel model) {
            return model;
        }
        if (!(config instanceof Map<?, ?> props)) {
            throw new ServiceRuntimeException(RB.getString(EmbeddingModelFactory.class, "embeddingModelInvalid"));
        }
        Object provider = props.get(VectorStoreConstants.PROVIDER_KEY);
        if (provider == null || Cast._String(provider).trim().isEmpty()) {
            throw new ServiceRuntimeException(RB.getString(EmbeddingModelFactory.class, "embeddingProviderMissing"));
        }
        // " all_minilm " matches after trimming and the case-blind compare.
        if (AllMiniLmEmbeddingModel.PROVIDER.equalsIgnoreCase(Cast._String(provider).trim())) {
            return new AllMiniLmEmbeddingModel();
        }
        // A non-blank provider that is not ALL_MINILM reports the module as not installed rather
        // than the config as invalid.
        throw new ServiceFactory.ModuleNotAvailableException(AI_MODULE);
    }
}
