/*
 * Holds one embedding call's data. Provider, model and purpose are fixed at construction, while
 * the request and vector-query ids, the token count and the dimension are filled in afterwards
 * through setters; null and 0 mean they haven't been set.
 */
package coldfusion.monitor.ai;

/**
 * Record of one call to an embedding model: what it embedded for (purpose, such as ingest or
 * query), the tokens and the vector dimension.
 */
public class EmbeddingCallStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    private final String provider;
    private final String model;
    private final String purpose;
    /**
     * Ties the call to an AI service request, as the LLM and MCP call records also do.
     */
    private String aiserviceRequestId;
    private String vectorQueryId;
    private int tokenCount;
    /**
     * The length of the vectors produced; 0 until set.
     */
    private int dimension;

    public EmbeddingCallStat(String provider, String model, String purpose) {
        this.provider = provider;
        this.model = model;
        this.purpose = purpose;
    }

    public String getProvider() { return provider; }
    public String getModel() { return model; }
    public String getPurpose() { return purpose; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public void setAiserviceRequestId(String aiserviceRequestId) { this.aiserviceRequestId = aiserviceRequestId; }
    public String getVectorQueryId() { return vectorQueryId; }
    public void setVectorQueryId(String vectorQueryId) { this.vectorQueryId = vectorQueryId; }
    public int getTokenCount() { return tokenCount; }
    public void setTokenCount(int tokenCount) { this.tokenCount = tokenCount; }
    public int getDimension() { return dimension; }
    public void setDimension(int dimension) { this.dimension = dimension; }
}
