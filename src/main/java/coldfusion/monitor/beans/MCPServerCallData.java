/*
 * Converts an MCPServerCallStat into a JSON-ready record of one incoming MCP tool call received by
 * this server, including the calling client's address and the error code. populate always copies
 * these fields. The arguments and result texts are included only while the monitor allows
 * persisting AI input and output, and are truncated to the configured length. Unlike the
 * client-side record, this one carries no AI service request id. Class-level NON_NULL drops every
 * null string.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.MCPServerCallStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * MCP Server Call Data for persistence.
 * Captures data about incoming MCP tool calls from external clients.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MCPServerCallData {

    @JsonProperty("call_id")
    private String callId;

    @JsonProperty("server_name")
    private String serverName;

    @JsonProperty("server_endpoint")
    private String serverEndpoint;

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

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("arguments")
    private String arguments;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("result")
    private String result;

    /**
     * Copied as the stat provides it, with no formatting or checking here.
     */
    @JsonProperty("client_ip")
    private String clientIp;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    /**
     * Copied independently of error, so either can appear without the other in the JSON.
     */
    @JsonProperty("error_code")
    private String errorCode;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * The stat must be non-null. Fields outside the gate are overwritten on each call, while
     * arguments, result and tag attributes keep earlier values when their branch is skipped.
     */
    public void populate(MCPServerCallStat stat) {
        this.callId = stat.getCallId();
        this.serverName = stat.getServerName();
        this.serverEndpoint = stat.getServerEndpoint();
        this.toolName = stat.getToolName();
        this.operation = stat.getOperation();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.clientIp = stat.getClientIp();
        this.status = stat.getStatus();
        this.error = stat.getError();
        this.errorCode = stat.getErrorCode();

        // arguments / result are persisted only when aiPersistInputOutput=true.
        boolean persistInputOutput =
                coldfusion.monitor.Configuration.INSTANCE.getMonitorSettings()
                        .getAdvancedMonitoring().isAiPersistInputOutput();
        // The setting is read at populate time. With it off, arguments and result stay null on a
        // fresh object and are omitted from the JSON.
        if (persistInputOutput) {
            int maxLen = coldfusion.monitor.Configuration.INSTANCE
                    .getMonitorSettings().getAdvancedMonitoring().getAiPersistedStringMaxLength();
            // Both texts pass through truncateForPersistence with the same configured maximum
            // length.
            this.arguments = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getArguments(), maxLen);
            this.result = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getResult(), maxLen);
        }

        // Set only when a tag container exists. An empty list is then dropped by NON_EMPTY.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters
    public String getCallId() { return callId; }
    public String getServerName() { return serverName; }
    public String getServerEndpoint() { return serverEndpoint; }
    public String getToolName() { return toolName; }
    public String getOperation() { return operation; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public String getArguments() { return arguments; }
    public String getResult() { return result; }
    public String getClientIp() { return clientIp; }
    public String getStatus() { return status; }
    public String getError() { return error; }
    public String getErrorCode() { return errorCode; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
