/*
 * Registers a setter and a validator under each of two keys. The collection name is converted to
 * text. The embedding model value, a config struct or an existing model, goes through
 * EmbeddingModelFactory, so an unsupported provider fails as soon as this value is consumed. Both
 * keys reject null through NotNullValidator.
 */
package coldfusion.ai.vectorstore.inmemory;

import coldfusion.ai.embedding.EmbeddingModelFactory;
import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.runtime.Cast;

import java.util.Collections;

/**
 * Reads an in-memory store's settings: the universal ones, the collection name and the embedding
 * model (its configuration struct, made into the model).
 */
public class InMemoryConfigConsumer extends VectorStoreConfigConsumer<InMemoryVectorStoreConfiguration> {

    public InMemoryConfigConsumer() {
        put(VectorStoreConstants.COLLECTION_NAME, new ConsumerValidator<InMemoryVectorStoreConfiguration>(
                (config, value) -> config.setCollectionName(Cast._String(value)),
                Collections.singletonList(NotNullValidator.INSTANCE)));
        put(VectorStoreConstants.EMBEDDING_MODEL_KEY, new ConsumerValidator<InMemoryVectorStoreConfiguration>(
                (config, value) -> config.setEmbeddingModel(EmbeddingModelFactory.INSTANCE.create(value)),
                Collections.singletonList(NotNullValidator.INSTANCE)));
    }
}
