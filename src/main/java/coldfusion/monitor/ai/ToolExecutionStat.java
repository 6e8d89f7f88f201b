/*
 * Adds to AICallStat the tool's name, fixed at construction. It also holds the tool's description,
 * arguments, result and the id of the model call that asked for it, each null until set.
 */
package coldfusion.monitor.ai;

/**
 * Record of one tool run on a language model's request within an AI service operation.
 */
public class ToolExecutionStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    private final String toolName;
    private String toolDescription;
    private String arguments;
    private String result;
    /**
     * Ties this tool run to the model call that requested it; null until setLlmCallId is called.
     */
    private String llmCallId;

    public ToolExecutionStat(String toolName) {
        this.toolName = toolName;
    }

    public String getToolName() { return toolName; }
    public String getToolDescription() { return toolDescription; }
    public void setToolDescription(String toolDescription) { this.toolDescription = toolDescription; }
    public String getArguments() { return arguments; }
    public void setArguments(String arguments) { this.arguments = arguments; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public String getLlmCallId() { return llmCallId; }
    public void setLlmCallId(String llmCallId) { this.llmCallId = llmCallId; }
}
