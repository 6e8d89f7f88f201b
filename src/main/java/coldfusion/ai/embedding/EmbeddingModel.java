package coldfusion.ai.embedding;

import coldfusion.runtime.Struct;

import java.util.List;

/**
 * Defines the contract for embedding model implementations.
 * <p>
 * Generates vector representations for text data. Provides methods for
 * embedding both single strings and collections of strings.
 * </p>
 */
public interface EmbeddingModel {

    /**
     * Generates an embedding for a single text input.
     * <p>
     * Converts the input text to a vector representation
     * using the underlying embedding model.
     * </p>
     *
     * @param text The input text to embed
     * @return A {@link Struct} containing the embedding vector and relevant metadata
     */
    public Struct embed(String text);

    /**
     * Generates embeddings for a collection of text inputs.
     *
     * @param textList A {@link List} of strings to be embedded
     * @return A {@link Struct} containing the embedding vectors and metadata for each input
     */
    public Struct embedAll(List<String> textList);
}
