/*
 * Converts an MCPClientCallStat into a JSON-ready record of one call this server made to an MCP
 * server, covering server identity, connection type, tool, timing, status and whether a language
 * model initiated it. populate always copies the identifying and timing fields. The arguments and
 * result texts are copied only while the monitor allows persisting AI input and output, and are
 * then truncated to the configured length. The class-level NON_NULL rule means any null string,
 * including ungated texts, is left out of the JSON.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.MCPClientCallStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * MCP Client call data for AI Service operations.
 * Represents MCP client calls made to MCP servers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MCPClientCallData {

    @JsonProperty("call_id")
    private String callId;

    @JsonProperty("aiservice_request_id")
    private String aiserviceRequestId;

    @JsonProperty("mcp_server_name")
    private String mcpServerName;

    @JsonProperty("mcp_server_url")
    private String mcpServerUrl;

    @JsonProperty("connection_type")
    private String connectionType;

    @JsonProperty("tool_name")
    private String toolName;

    @JsonProperty("operation")
    private String operation;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * The field-level NON_NULL matches the class rule, so arguments and result are absent whenever
     * the persist setting was off at populate time.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("arguments")
    private String arguments;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("result")
    private String result;

    /**
     * Copied independently of llmCallId below, and the code does not check that the two agree.
     */
    @JsonProperty("initiated_by_llm")
    private boolean initiatedByLlm;

    @JsonProperty("llm_call_id")
    private String llmCallId;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * The stat must be non-null. Identity, timing and status fields are overwritten on every call,
     * while the gated texts and tag attributes change only when their conditions hold.
     */
    public void populate(MCPClientCallStat stat) {
        this.callId = stat.getCallId();
        this.aiserviceRequestId = stat.getAiserviceRequestId();
        this.mcpServerName = stat.getMcpServerName();
        this.mcpServerUrl = stat.getMcpServerUrl();
        this.connectionType = stat.getConnectionType();
        this.toolName = stat.getToolName();
        this.operation = stat.getOperation();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.initiatedByLlm = stat.isInitiatedByLlm();
        this.llmCallId = stat.getLlmCallId();
        this.status = stat.getStatus();
        this.error = stat.getError();

        // arguments / result are persisted only when aiPersistInputOutput=true.
        boolean persistInputOutput =
                coldfusion.monitor.Configuration.INSTANCE.getMonitorSettings()
                        .getAdvancedMonitoring().isAiPersistInputOutput();
        // The setting is read on each call, so toggling it affects only records populated
        // afterwards.
        if (persistInputOutput) {
            int maxLen = coldfusion.monitor.Configuration.INSTANCE
                    .getMonitorSettings().getAdvancedMonitoring().getAiPersistedStringMaxLength();
            // Arguments and result share one length limit, read just above.
            this.arguments = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getArguments(), maxLen);
            this.result = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getResult(), maxLen);
        }

        // Tag attributes are assigned only when the container exists. An empty list is hidden by
        // NON_EMPTY.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters
    public String getCallId() { return callId; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public String getMcpServerName() { return mcpServerName; }
    public String getMcpServerUrl() { return mcpServerUrl; }
    public String getConnectionType() { return connectionType; }
    public String getToolName() { return toolName; }
    public String getOperation() { return operation; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public String getArguments() { return arguments; }
    public String getResult() { return result; }
    public boolean isInitiatedByLlm() { return initiatedByLlm; }
    public String getLlmCallId() { return llmCallId; }
    public String getStatus() { return status; }
    public String getError() { return error; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
