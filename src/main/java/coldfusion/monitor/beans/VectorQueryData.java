/*
 * Converts one runtime vector-store query record into the monitoring API's JSON shape. populate
 * copies identifiers, store, collection and namespace, timing, search parameters, result counts,
 * status, filter, metric and source line from VectorQueryStat. It adds the query text only when
 * the advanced monitoring settings enable persisting AI input and output, and then passes it
 * through MonitoringConstants.truncateForPersistence with the configured maximum length. Jackson
 * reads the getters and writes each field under its @JsonProperty name, and the class-level
 * NON_NULL rule omits absent strings. Call populate before serializing, because the settings are
 * read at that point and not when the JSON is written.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.ai.VectorQueryStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO for VectorQueryStat (runtime) to public API format.
 *
 * @see VectorQueryStat
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VectorQueryData {

    @JsonProperty("query_id")
    private String queryId;

    @JsonProperty("aiservice_request_id")
    private String aiserviceRequestId;

    @JsonProperty("vector_store")
    private String vectorStore;

    @JsonProperty("collection")
    private String collection;

    @JsonProperty("namespace")
    private String namespace;

    @JsonProperty("operation")
    private String operation;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * This stays null whenever persistence of input and output is off, so NON_NULL removes
     * query_text from the output in that case.
     */
    @JsonProperty("query_text")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String queryText;

    /**
     * Primitive int and float fields can never be null, so NON_NULL never omits them; a value the
     * stat left unset is written as 0 or 0.0.
     */
    @JsonProperty("top_k")
    private int topK;

    @JsonProperty("min_score")
    private float minScore;

    @JsonProperty("results_count")
    private int resultsCount;

    @JsonProperty("max_score")
    private float maxScore;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonProperty("filter")
    private String filter;

    @JsonProperty("metric_type")
    private String metricType;

    @JsonProperty("line_no")
    private int lineNo;

    /**
     * NON_EMPTY here is stricter than the class-wide NON_NULL, so an empty list is left out as
     * well as a null one.
     */
    @JsonProperty("tag_attributes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TagAttribute> tagAttributes;

    /**
     * Populate DTO from runtime VectorQueryStat.
     *
     * @param stat VectorQueryStat runtime object
     */
    public void populate(VectorQueryStat stat) {
        this.queryId = stat.getQueryId();
        this.aiserviceRequestId = stat.getAiserviceRequestId();
        this.vectorStore = stat.getVectorStore();
        this.collection = stat.getCollection();
        this.namespace = stat.getNamespace();
        this.operation = stat.getOperation();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.topK = stat.getTopK();
        this.minScore = stat.getMinScore();
        this.resultsCount = stat.getResultsCount();
        this.maxScore = stat.getMaxScore();
        this.status = stat.getStatus();
        this.error = stat.getError();
        this.filter = stat.getFilter();
        this.metricType = stat.getMetricType();
        this.lineNo = stat.getLineNo();

        // Conditional query_text based on aiPersistInputOutput
        boolean persistInputOutput = Configuration.INSTANCE
                .getMonitorSettings().getAdvancedMonitoring()
                .isAiPersistInputOutput();
        // When the flag is false, the query text is never read from the stat and the length limit
        // is not looked up.
        if (persistInputOutput) {
            int maxLen = Configuration.INSTANCE
                    .getMonitorSettings().getAdvancedMonitoring()
                    .getAiPersistedStringMaxLength();
            this.queryText = MonitoringConstants.truncateForPersistence(stat.getQueryText(), maxLen);
        }

        // This check covers a stat without tag attributes: the field then remains null and is
        // omitted. Otherwise the field stores whatever list that getter returns, with no copy made
        // here.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters for JSON serialization

    public String getQueryId() {
        return queryId;
    }

    public String getAiserviceRequestId() {
        return aiserviceRequestId;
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

    public String getOperation() {
        return operation;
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

    public int getTopK() {
        return topK;
    }

    public float getMinScore() {
        return minScore;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getFilter() {
        return filter;
    }

    public String getMetricType() {
        return metricType;
    }

    public int getLineNo() {
        return lineNo;
    }

    public List<TagAttribute> getTagAttributes() {
        return tagAttributes;
    }
}
