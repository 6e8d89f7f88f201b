/*
 * Converts an LLMCallStat into a JSON-ready record of one language-model call: provider, model,
 * timing, token counts, finish reason and status. populate always copies these fields. The raw
 * prompt and response texts are copied only while the monitor's advanced settings allow persisting
 * AI input and output, and are then truncated to the configured length. There is no class-level
 * inclusion rule, so only the fields annotated here are dropped when null or empty.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.LLMCallStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * LLM call data for persistence
 */
public class LLMCallData {

    @JsonProperty("call_id")
    private String callId;

    @JsonProperty("aiservice_request_id")
    private String aiserviceRequestId;

    @JsonProperty("provider")
    private String provider;

    @JsonProperty("model")
    private String model;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    @JsonProperty("prompt_tokens")
    private int promptTokens;

    @JsonProperty("completion_tokens")
    private int completionTokens;

    /**
     * Copied as the stat reports it and not summed here. For example, a stat with 120 prompt and
     * 30 completion tokens yields 150 only if the stat itself says 150.
     */
    @JsonProperty("total_tokens")
    private int totalTokens;

    @JsonProperty("finish_reason")
    private String finishReason;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonProperty("streaming")
    private boolean streaming;

    /**
     * This int and lineNo below are always written, as 0 when the stat has no value.
     */
    @JsonProperty("max_tokens")
    private int maxTokens;

    @JsonProperty("line_no")
    private int lineNo;

    /**
     * This field and responseText carry their own NON_NULL rule because the class has none, so
     * they vanish from the JSON when persistence is off. Other null strings, such as error, follow
     * the mapper's default.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("prompt_text")
    private String promptText;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("response_text")
    private String responseText;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * The stat must be non-null. Metrics and status are always copied, so token accounting does
     * not depend on the persist setting.
     */
    public void populate(LLMCallStat stat) {
        this.callId = stat.getCallId();
        this.aiserviceRequestId = stat.getAiserviceRequestId();
        this.provider = stat.getProvider();
        this.model = stat.getModel();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.promptTokens = stat.getPromptTokens();
        this.completionTokens = stat.getCompletionTokens();
        this.totalTokens = stat.getTotalTokens();
        this.finishReason = stat.getFinishReason();
        this.status = stat.getStatus();
        this.error = stat.getError();
        this.streaming = stat.isStreaming();
        this.maxTokens = stat.getMaxTokens();
        this.lineNo = stat.getLineNo();
        // promptText / responseText hold raw LLM I/O. Persist only under
        // aiPersistInputOutput=true. Counts above are always captured.
        boolean persistInputOutput =
                coldfusion.monitor.Configuration.INSTANCE.getMonitorSettings()
                        .getAdvancedMonitoring().isAiPersistInputOutput();
        // Read from the live configuration on each call. With the flag off, the texts keep their
        // prior values, which are null on a fresh object.
        if (persistInputOutput) {
            int maxLen = coldfusion.monitor.Configuration.INSTANCE
                    .getMonitorSettings().getAdvancedMonitoring().getAiPersistedStringMaxLength();
            // Both texts use the same maximum length, read once just above.
            this.promptText = coldfusion.monitor.MonitoringConstants.truncateForPersistence(stat.getPromptText(), maxLen);
            this.responseText = coldfusion.monitor.MonitoringConstants.truncateForPersistence(stat.getResponseText(), maxLen);
        }

        // Set only when a tag container is present, and an empty list is then omitted by
        // NON_EMPTY.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters
    public String getCallId() { return callId; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public String getProvider() { return provider; }
    public String getModel() { return model; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public int getPromptTokens() { return promptTokens; }
    public int getCompletionTokens() { return completionTokens; }
    public int getTotalTokens() { return totalTokens; }
    public String getFinishReason() { return finishReason; }
    public String getStatus() { return status; }
    public String getError() { return error; }
    public boolean isStreaming() { return streaming; }
    public int getMaxTokens() { return maxTokens; }
    public int getLineNo() { return lineNo; }
    public String getPromptText() { return promptText; }
    public String getResponseText() { return responseText; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
