/*
 * Describes one outgoing call to an MCP server. The server name and the operation are fixed, while
 * the URL, connection type, tool, arguments, result and the link to a language-model call are set
 * afterwards. Arguments and result are kept as strings.
 */
package coldfusion.monitor.ai;

/**
 * Record of one call this server made to an MCP server: which server, how it was reached,
 * the tool and its arguments and result, and whether a language model asked for it.
 */
public class MCPClientCallStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    private final String mcpServerName;
    private final String operation;
    private String aiserviceRequestId;
    private String mcpServerUrl;
    private String connectionType;
    private String toolName;
    private String arguments;
    private String result;
    /**
     * initiatedByLlm and llmCallId have separate setters, so the flag can be true while the id is
     * still null.
     */
    private boolean initiatedByLlm;
    private String llmCallId;

    public MCPClientCallStat(String mcpServerName, String operation) {
        this.mcpServerName = mcpServerName;
        this.operation = operation;
    }

    public String getMcpServerName() { return mcpServerName; }
    public String getOperation() { return operation; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public void setAiserviceRequestId(String aiserviceRequestId) { this.aiserviceRequestId = aiserviceRequestId; }
    public String getMcpServerUrl() { return mcpServerUrl; }
    public void setMcpServerUrl(String mcpServerUrl) { this.mcpServerUrl = mcpServerUrl; }
    public String getConnectionType() { return connectionType; }
    public void setConnectionType(String connectionType) { this.connectionType = connectionType; }
    public String getToolName() { return toolName; }
    public void setToolName(String toolName) { this.toolName = toolName; }
    public String getArguments() { return arguments; }
    public void setArguments(String arguments) { this.arguments = arguments; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public boolean isInitiatedByLlm() { return initiatedByLlm; }
    public void setInitiatedByLlm(boolean initiatedByLlm) { this.initiatedByLlm = initiatedByLlm; }
    public String getLlmCallId() { return llmCallId; }
    public void setLlmCallId(String llmCallId) { this.llmCallId = llmCallId; }
}
