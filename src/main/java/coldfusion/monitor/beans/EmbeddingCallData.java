/*
 * Converts an EmbeddingCallStat into a JSON-ready record of one embedding call, tying it to an AI
 * service request and, through vectorQueryId, to a vector query. populate copies every scalar
 * field without a condition and adds tag attributes only when the stat carries a container.
 * Nothing here depends on the persist-input/output setting, because the class stores no request or
 * response text. The class-level NON_NULL rule omits null strings.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.EmbeddingCallStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Embedding call data for persistence
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmbeddingCallData {

    @JsonProperty("call_id")
    private String callId;

    @JsonProperty("aiservice_request_id")
    private String aiserviceRequestId;

    @JsonProperty("vector_query_id")
    private String vectorQueryId;

    @JsonProperty("provider")
    private String provider;

    @JsonProperty("model")
    private String model;

    @JsonProperty("purpose")
    private String purpose;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    /**
     * Taken directly from the stat rather than computed here as endTime minus startTime.
     */
    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * This count and the dimension below are ints, so they are always written, as 0 when the stat
     * reports none.
     */
    @JsonProperty("token_count")
    private int tokenCount;

    @JsonProperty("dimension")
    private int dimension;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * The stat must be non-null. The error is copied even when it is null, and NON_NULL then drops
     * it, so a successful call has no error key.
     */
    public void populate(EmbeddingCallStat stat) {
        this.callId = stat.getCallId();
        this.aiserviceRequestId = stat.getAiserviceRequestId();
        this.vectorQueryId = stat.getVectorQueryId();
        this.provider = stat.getProvider();
        this.model = stat.getModel();
        this.purpose = stat.getPurpose();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.tokenCount = stat.getTokenCount();
        this.dimension = stat.getDimension();
        this.status = stat.getStatus();
        this.error = stat.getError();

        // Tag attributes are set only when the stat has a container. A null container leaves any
        // earlier value in place, and an empty list is hidden by NON_EMPTY.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters
    public String getCallId() { return callId; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public String getVectorQueryId() { return vectorQueryId; }
    public String getProvider() { return provider; }
    public String getModel() { return model; }
    public String getPurpose() { return purpose; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public int getTokenCount() { return tokenCount; }
    public int getDimension() { return dimension; }
    public String getStatus() { return status; }
    public String getError() { return error; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
