/*
 * Carries one language-model call's data: provider and model are fixed on construction, every
 * other field is set through its setter as the call goes on, and the timing and status come from
 * AICallStat.
 */
package coldfusion.monitor.ai;

/**
 * Record of one call to a large language model: provider, model, token counts, the
 * prompt and response texts and how the call finished.
 */
public class LLMCallStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    private final String provider;
    private final String model;
    private String aiserviceRequestId;
    private int promptTokens;
    private int completionTokens;
    /**
     * Stored as given rather than computed from the prompt and completion counts.
     */
    private int totalTokens;
    private String finishReason;
    /**
     * Until set, streaming is false and maxTokens, lineNo and the token counts are 0.
     */
    private boolean streaming;
    private int maxTokens;
    private int lineNo;
    /**
     * The prompt and response texts are stored in full as given; nothing in this class shortens
     * them.
     */
    private String promptText;
    private String responseText;

    public LLMCallStat(String provider, String model) {
        this.provider = provider;
        this.model = model;
    }

    public String getProvider() { return provider; }
    public String getModel() { return model; }
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    public void setAiserviceRequestId(String aiserviceRequestId) { this.aiserviceRequestId = aiserviceRequestId; }
    public int getPromptTokens() { return promptTokens; }
    public void setPromptTokens(int promptTokens) { this.promptTokens = promptTokens; }
    public int getCompletionTokens() { return completionTokens; }
    public void setCompletionTokens(int completionTokens) { this.completionTokens = completionTokens; }
    public int getTotalTokens() { return totalTokens; }
    public void setTotalTokens(int totalTokens) { this.totalTokens = totalTokens; }
    public String getFinishReason() { return finishReason; }
    public void setFinishReason(String finishReason) { this.finishReason = finishReason; }
    public boolean isStreaming() { return streaming; }
    public void setStreaming(boolean streaming) { this.streaming = streaming; }
    public int getMaxTokens() { return maxTokens; }
    public void setMaxTokens(int maxTokens) { this.maxTokens = maxTokens; }
    public int getLineNo() { return lineNo; }
    public void setLineNo(int lineNo) { this.lineNo = lineNo; }
    public String getPromptText() { return promptText; }
    public void setPromptText(String promptText) { this.promptText = promptText; }
    public String getResponseText() { return responseText; }
    public void setResponseText(String responseText) { this.responseText = responseText; }
}
