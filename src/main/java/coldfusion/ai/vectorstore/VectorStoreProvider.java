package coldfusion.ai.vectorstore;

/**
 * Enumeration of supported vector store providers.
 * <p>
 * This enum defines all available vector database implementations that can be used
 * for storing and retrieving document embeddings. Each provider has an associated
 * module name.
 * </p>
 */
public enum VectorStoreProvider {

    // In-memory vector store implementation
    INMEMORY("ai"),

    //Milvus
    MILVUS("milvus"),

    //Pinecone
    PINECONE("pinecone"),

    //Qdrant
    QDRANT("qdrant"),

    //Chroma
    CHROMA("chroma");


    /**
     * Passed to ModuleNotAvailableException when no implementation is registered for this
     * provider. INMEMORY reports "ai", not its own name.
     */
    private final String moduleName;

    VectorStoreProvider(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Gets the module name associated with this provider.
     *
     * @return The module name
     */
    public String getModuleName() {
        return moduleName;
    }
}
