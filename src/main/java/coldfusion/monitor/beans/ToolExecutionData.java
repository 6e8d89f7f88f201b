/*
 * Converts one runtime tool-execution record into the JSON shape the monitoring API emits.
 * populate copies the identity, timing, status and error fields from ToolExecutionStat. It passes
 * the arguments and result strings through MonitoringConstants.truncateForPersistence with the
 * length limit from the advanced monitoring settings, and takes the tag attribute list when the
 * stat has one. Jackson reads the getters and writes each field under its snake_case @JsonProperty
 * name. populate must run before serialization, otherwise every field still holds its Java default
 * (null or 0).
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.MonitoringConstants;
import coldfusion.monitor.ai.ToolExecutionStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO for ToolExecutionStat (runtime) to public API format.
 *
 * @see ToolExecutionStat
 */
public class ToolExecutionData {

    @JsonProperty("call_id")
    private String callId;

    @JsonProperty("tool_name")
    private String toolName;

    @JsonProperty("tool_description")
    private String toolDescription;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    @JsonProperty("arguments")
    private String arguments;

    @JsonProperty("result")
    private String result;

    @JsonProperty("llm_call_id")
    private String llmCallId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    /**
     * The class has no class-level inclusion rule, so every other field is written even when it is
     * null; this override drops tag_attributes when the list is null or empty.
     */
    @JsonProperty("tag_attributes")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<TagAttribute> tagAttributes;

    /**
     * Populate DTO from runtime ToolExecutionStat.
     *
     * @param stat ToolExecutionStat runtime object
     */
    public void populate(ToolExecutionStat stat) {
        this.callId = stat.getCallId();
        this.toolName = stat.getToolName();
        this.toolDescription = stat.getToolDescription();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();

        // The limit is looked up on every populate call, so a changed setting applies to records
        // populated afterwards; the same value bounds both arguments and result.
        int maxLen = Configuration.INSTANCE
                .getMonitorSettings().getAdvancedMonitoring()
                .getAiPersistedStringMaxLength();
        this.arguments = MonitoringConstants.truncateForPersistence(stat.getArguments(), maxLen);
        this.result = MonitoringConstants.truncateForPersistence(stat.getResult(), maxLen);

        this.llmCallId = stat.getLlmCallId();
        this.status = stat.getStatus();
        this.error = stat.getError();

        // Without this check, a stat with no tag attributes would throw a NullPointerException on
        // the chained call; the field then stays null and NON_EMPTY leaves it out of the JSON.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters for JSON serialization

    public String getCallId() {
        return callId;
    }

    public String getToolName() {
        return toolName;
    }

    public String getToolDescription() {
        return toolDescription;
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

    public String getArguments() {
        return arguments;
    }

    public String getResult() {
        return result;
    }

    public String getLlmCallId() {
        return llmCallId;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public List<TagAttribute> getTagAttributes() {
        return tagAttributes;
    }
}
