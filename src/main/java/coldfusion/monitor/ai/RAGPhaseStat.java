/*
 * Tracks one RAG phase through a small lifecycle. The status starts as pending; setStarted stamps
 * the start time and marks the phase running; setCompleted stamps the end, works out the duration
 * and records success or error. Each record gets its own random UUID as phase id at construction.
 * Vector store and embedding provider are set separately, at any point.
 */
package coldfusion.monitor.ai;

import java.io.Serializable;
import java.util.UUID;

/**
 * Record of one phase (load, split, embed, store, retrieve...) of a RAG operation: when it ran,
 * how many documents it handled, with which vector store and embedding provider, and its outcome.
 */
public class RAGPhaseStat implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Random for each instance, so two records for the same operation and phase can still be told
     * apart.
     */
    private final String phaseId = UUID.randomUUID().toString();
    private final String operation;
    private final String phase;
    private long startedAt;
    private long completedAt;
    private long executionTime;
    private int documentsProcessed;
    private String vectorStore;
    private String embeddingProvider;
    private String status = "pending";
    private String errorMessage;

    public RAGPhaseStat(String operation, String phase) {
        this.operation = operation;
        this.phase = phase;
    }

    public void setStarted() {
        startedAt = System.currentTimeMillis();
        status = "running";
    }

    /** Completes the phase; a non-null error message marks it failed. */
    public void setCompleted(int documentsProcessed, String errorMessage) {
        completedAt = System.currentTimeMillis();
        // Without setStarted the start time stays 0, so the duration is left at 0 rather than
        // becoming the current time in milliseconds. For example, a start of 1000 and an end of
        // 1250 give 250.
        if (startedAt > 0) {
            executionTime = completedAt - startedAt;
        }
        this.documentsProcessed = documentsProcessed;
        this.errorMessage = errorMessage;
        status = errorMessage == null ? "success" : "error";
    }

    public String getPhaseId() { return phaseId; }
    public String getOperation() { return operation; }
    public String getPhase() { return phase; }
    public long getStartedAt() { return startedAt; }
    public long getCompletedAt() { return completedAt; }
    public long getExecutionTime() { return executionTime; }
    public int getDocumentsProcessed() { return documentsProcessed; }
    public String getVectorStore() { return vectorStore; }
    public void setVectorStore(String vectorStore) { this.vectorStore = vectorStore; }
    public String getEmbeddingProvider() { return embeddingProvider; }
    public void setEmbeddingProvider(String embeddingProvider) { this.embeddingProvider = embeddingProvider; }
    public String getStatus() { return status; }
    public String getErrorMessage() { return errorMessage; }
}
