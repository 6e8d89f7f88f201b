/*
 * Holds the details of one MCP server call on top of what AICallStat records. The server name and
 * operation are fixed when the record is made. The endpoint, tool, arguments, result, client
 * address and error code are filled in later through setters as the call proceeds.
 */
package coldfusion.monitor.ai;

/**
 * Record of one call an MCP client made to this server's MCP endpoint: the tool, its arguments
 * and result, the client's address and the error code of a failure.
 */
public class MCPServerCallStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor. Every other field starts null and stays null until its setter
     * runs, so readers must allow for null.
     */
    private final String serverName;
    private final String operation;
    private String serverEndpoint;
    private String toolName;
    private String arguments;
    private String result;
    private String clientIp;
    private String errorCode;

    public MCPServerCallStat(String serverName, String operation) {
        this.serverName = serverName;
        this.operation = operation;
    }

    public String getServerName() { return serverName; }
    public String getOperation() { return operation; }
    public String getServerEndpoint() { return serverEndpoint; }
    public void setServerEndpoint(String serverEndpoint) { this.serverEndpoint = serverEndpoint; }
    public String getToolName() { return toolName; }
    public void setToolName(String toolName) { this.toolName = toolName; }
    public String getArguments() { return arguments; }
    public void setArguments(String arguments) { this.arguments = arguments; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public String getClientIp() { return clientIp; }
    public void setClientIp(String clientIp) { this.clientIp = clientIp; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
}
