/*
 * Records one vector store query for monitoring: the store, collection and result limit fixed at
 * construction, the query inputs (text, filter, metric, score threshold), the outcome (result
 * count, top score, status, error) and its timing. Timing follows setStarted then setCompleted,
 * which derive the duration. Unlike AIServiceStat, there are no raw timing setters, so start and
 * end come only from the clock. It shares the aiserviceRequestId field with AIServiceStat, so a
 * query and an AI service call can be matched by that id.
 */
package coldfusion.monitor.ai;

import coldfusion.monitor.beans.TagAttributeList;

import java.io.Serializable;

public class VectorQueryStat implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Same sentinels as AIServiceStat: a start of 0 means never started and an end of -1 means
     * never completed.
     */
    private static final long NOT_STARTED = 0L;
    private static final long NOT_COMPLETED = -1L;

    /** Unique ID for this query execution. */
    private String queryId;
    /** Request correlation id */
    private String aiserviceRequestId;
    /** Name of the vector store */
    private final String vectorStore;
    /** Collection name */
    private final String collection;
    /** Vector store namespace */
    private String namespace;
    /** Number of results requested (limit) */
    private final int topK;

    // ── Timing ────────────────────────────────────────────────────────────────
    private long startTime = NOT_STARTED;
    /**
     * End and duration have no setters, so readers see -1 and 0 until setCompleted runs.
     */
    private long endTime = NOT_COMPLETED;
    private long durationMs = 0;

    // ── Data ──────────────────────────────────────────────────────────────────
    /** Query text */
    private String queryText;
    /** Minimum similarity score threshold */
    private float minScore;
    /** Operation type */
    private String operation;
    /** Optional metadata filter */
    private String filter;
    /** Search metric type */
    private String metricType;
    /** Number of results returned */
    private int resultsCount;
    /** Maximum score in results */
    private float maxScore;
    /** Status, initially "pending" */
    private String status = "pending";
    /** Error message if query failed */
    private String error;
    /** Template line number where the vector operation was invoked */
    private int lineNo;
    
    /**
     * Tag attributes passed to this vector query operation.
     */
    private TagAttributeList tagAttributes;

    /**
     * Store, collection and topK are final; every other field, including lineNo and operation,
     * starts at its default (0, 0.0f, null, or "pending" for status) and is filled through
     * setters.
     */
    public VectorQueryStat(String vectorStore, String collection, int topK) {
        this.vectorStore = vectorStore;
        this.collection = collection;
        this.topK = topK;
    }

    public void setStarted() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Derives the duration the same way as AIServiceStat: start 2000 and end 2035 give 35 ms, and
     * without setStarted the end is stamped but the duration stays 0. Calling it again moves the
     * end and recomputes the duration from the same start.
     */
    public void setCompleted() {
        this.endTime = System.currentTimeMillis();
        if (startTime != NOT_STARTED) {
            this.durationMs = endTime - startTime;
        }
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getAiserviceRequestId() {
        return aiserviceRequestId;
    }

    public void setAiserviceRequestId(String aiserviceRequestId) {
        this.aiserviceRequestId = aiserviceRequestId;
    }

    public String getVectorStore() {
        return vectorStore;
    }

    public String getCollection() {
        return collection;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public int getTopK() {
        return topK;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public float getMinScore() {
        return minScore;
    }

    /**
     * Stored as given with no range check; left unset it stays 0.0f, which cannot be told apart
     * from an explicit threshold of 0.
     */
    public void setMinScore(float minScore) {
        this.minScore = minScore;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    /**
     * resultsCount and maxScore are set independently; with zero results, maxScore keeps its
     * default 0.0f unless a caller sets it.
     */
    public void setResultsCount(int resultsCount) {
        this.resultsCount = resultsCount;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(float maxScore) {
        this.maxScore = maxScore;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public int getLineNo() {
        return lineNo;
    }

    /**
     * Settable here, whereas AIServiceStat fixes its line at construction; 0 means it was never
     * set.
     */
    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public TagAttributeList getTagAttributes() {
        return tagAttributes;
    }

    public void setTagAttributes(TagAttributeList tagAttributes) {
        this.tagAttributes = tagAttributes;
    }

    /**
     * Creates the attribute list lazily from the first pair and appends later pairs to it, so
     * getTagAttributes is null until then.
     */
    public void addTagAttribute(String name, Object value) {
        if (tagAttributes == null) {
            tagAttributes = new TagAttributeList(name, value);
        } else {
            tagAttributes.addTagAttribute(name, value);
        }
    }
}
