/*
 * Converts a RAGPhaseStat into a JSON-ready record of one retrieval-augmented generation phase,
 * including document count, vector store and embedding provider. populate copies every field
 * without a condition, and some source names differ from the JSON keys. No inclusion rule is
 * declared, so null strings follow the mapper's default.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.RAGPhaseStat;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * RAG phase data for persistence
 */
public class RAGPhaseData {

    @JsonProperty("phase_id")
    private String phaseId;

    @JsonProperty("operation")
    private String operation;

    @JsonProperty("phase")
    private String phase;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * An int, so it is written as 0 when the stat reports no documents.
     */
    @JsonProperty("documents_processed")
    private int documentsProcessed;

    @JsonProperty("vector_store")
    private String vectorStore;

    @JsonProperty("embedding_provider")
    private String embeddingProvider;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    /**
     * Maps getStartedAt to start_time, getCompletedAt to end_time, getExecutionTime to duration_ms
     * and getErrorMessage to error. The stat must be non-null.
     */
    public void populate(RAGPhaseStat stat) {
        this.phaseId = stat.getPhaseId();
        this.operation = stat.getOperation();
        this.phase = stat.getPhase();
        // The timestamps and duration are taken as the stat reports them, and the duration is not
        // derived from the two timestamps here.
        this.startTime = stat.getStartedAt();
        this.endTime = stat.getCompletedAt();
        this.durationMs = stat.getExecutionTime();
        this.documentsProcessed = stat.getDocumentsProcessed();
        this.vectorStore = stat.getVectorStore();
        this.embeddingProvider = stat.getEmbeddingProvider();
        this.status = stat.getStatus();
        this.error = stat.getErrorMessage();
    }

    // Getters
    public String getPhaseId() { return phaseId; }
    public String getOperation() { return operation; }
    public String getPhase() { return phase; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public int getDocumentsProcessed() { return documentsProcessed; }
    public String getVectorStore() { return vectorStore; }
    public String getEmbeddingProvider() { return embeddingProvider; }
    public String getStatus() { return status; }
    public String getError() { return error; }
}
