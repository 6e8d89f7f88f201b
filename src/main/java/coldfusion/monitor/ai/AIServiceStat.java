/*
 * Holds the monitoring record for one AI service call: a fixed operation, template path and line,
 * plus timing, status and error, chat content, and lists of nested tool, guardrail and RAG
 * pipeline records. Timing is either stamped with setStarted then setCompleted, which derive the
 * duration from two clock reads, or stored directly through the raw timing setters, which derive
 * nothing. resolveTimingWindowStart and resolveTimingWindowEnd widen the span using the nested RAG
 * pipeline summaries, so a window can exist even when the outer span was never stamped. Child
 * records and tag attributes are appended as the call proceeds.
 */
package coldfusion.monitor.ai;

import coldfusion.monitor.beans.TagAttributeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AIServiceStat implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Sentinels: a start of 0 means setStarted never ran and an end of -1 means setCompleted never
     * ran; the window resolvers also treat any non-positive value as unset.
     */
    private static final long NOT_STARTED = 0L;
    private static final long NOT_COMPLETED = -1L;
    
    private String aiserviceRequestId;
    
    private final String operation;
    private final String templatePath;
    private final int lineNo;
    
    /**
     * Volatile, so a timestamp written on one thread is visible to another that reads it;
     * durationMs stays 0 until setCompleted runs after a start.
     */
    private volatile long startTime = NOT_STARTED;
    private volatile long endTime = NOT_COMPLETED;
    private volatile long durationMs = 0;
    
    private String error;
    /**
     * Starts as "pending" and only setStatus changes it; setCompleted leaves it alone.
     */
    private String status = "pending";
    private String errorType;
    
    private String userMessage;
    private String assistantResponse;
    
    private String systemPrompt;
    private String chatUserId;
    
    private boolean retrieverConfigured;
    
    private boolean streaming;
    private String memoryType;
    
    /**
     * Children are appended in call order by the add methods, and the getters return these same
     * list objects, so edits made by a caller change this record.
     */
    private List<ToolExecutionStat> toolList = new ArrayList<>();
    private List<GuardrailStat> guardrailList = new ArrayList<>();
    private List<RagPipelineSummary> ragPipelineSummaryList = new ArrayList<>();
    
    private TagAttributeList tagAttributes;
    
    public AIServiceStat(String operation, String templatePath, int lineNo) {
        this.operation = operation;
        this.templatePath = templatePath;
        this.lineNo = lineNo;
    }
    
    public void setStarted() {
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * Reads the clock once for the end and derives the duration only when a start was stamped:
     * start 1000 and end 1250 give 250 ms. If setStarted never ran, the end is still recorded but
     * the duration stays 0.
     */
    public void setCompleted() {
        this.endTime = System.currentTimeMillis();
        if (startTime != NOT_STARTED) {
            this.durationMs = endTime - startTime;
        }
    }

    /**
     * Unlike setStarted and setCompleted, these store the value as given and never recompute
     * durationMs, so a caller setting start and end must set the duration too.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * First positive boundary of the timing window: outer start if set, else min non-zero
     * {@link RagPipelineSummary#getStartTime()} from nested RAG pipelines; 0 if none.
     */
    public long resolveTimingWindowStart() {
        // An outer start wins outright, even if a nested pipeline began earlier.
        if (startTime > 0L) {
            return startTime;
        }
        // MAX_VALUE marks "none found", and summaries that are null or lack a positive start are
        // skipped. Example: outer start 0 with pipelines starting at 500 and 420 gives 420.
        long earliest = Long.MAX_VALUE;
        for (RagPipelineSummary s : ragPipelineSummaryList) {
            if (s != null && s.getStartTime() > 0L) {
                earliest = Math.min(earliest, s.getStartTime());
            }
        }
        return earliest == Long.MAX_VALUE ? 0L : earliest;
    }

    /**
     * Last boundary of the timing window: the latest valid end among the outer span and
     * nested RAG pipelines (an end counts only if it is not before its start); 0 if none.
     */
    public long resolveTimingWindowEnd() {
        // MIN_VALUE marks "none found". The outer end counts only if it is positive and not before
        // the start, so the -1 sentinel is skipped; with startTime 0, any positive end passes.
        long latestEnd = Long.MIN_VALUE;
        if (endTime > 0L && endTime >= startTime) {
            latestEnd = endTime;
        }
        for (RagPipelineSummary s : ragPipelineSummaryList) {
            if (s == null) {
                continue;
            }
            long sStart = s.getStartTime();
            long sEnd = s.getEndTime();
            // A pipeline's end counts only when its start is positive and its end is at or after
            // that start. Example: outer end -1 with pipelines (500, 900) and (420, 1100) gives
            // 1100.
            if (sStart > 0L && sEnd >= sStart) {
                latestEnd = Math.max(latestEnd, sEnd);
            }
        }
        return latestEnd == Long.MIN_VALUE ? 0L : latestEnd;
    }

    public boolean isIngestOperation() {
        // Case-insensitive, and false when operation is null because the literal is the receiver.
        return "ingest".equalsIgnoreCase(operation);
    }

    public void addToolExecution(ToolExecutionStat tool) {
        toolList.add(tool);
    }
    
    public void addGuardrail(GuardrailStat guardrail) {
        guardrailList.add(guardrail);
    }
    
    public void addRagPipelineSummary(RagPipelineSummary summary) {
        ragPipelineSummaryList.add(summary);
    }

    public String getAiserviceRequestId() {
        return aiserviceRequestId;
    }

    public void setAiserviceRequestId(String aiserviceRequestId) {
        this.aiserviceRequestId = aiserviceRequestId;
    }

    public String getOperation() {
        return operation;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public int getLineNo() {
        return lineNo;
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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getAssistantResponse() {
        return assistantResponse;
    }

    public void setAssistantResponse(String assistantResponse) {
        this.assistantResponse = assistantResponse;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public String getChatUserId() {
        return chatUserId;
    }

    public void setChatUserId(String chatUserId) {
        this.chatUserId = chatUserId;
    }

    public boolean isRetrieverConfigured() {
        return retrieverConfigured;
    }

    public void setRetrieverConfigured(boolean retrieverConfigured) {
        this.retrieverConfigured = retrieverConfigured;
    }
    
    public boolean isStreaming() {
        return streaming;
    }
    
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }
    
    public String getMemoryType() {
        return memoryType;
    }
    
    public void setMemoryType(String memoryType) {
        this.memoryType = memoryType;
    }
    
    public List<ToolExecutionStat> getToolList() {
        return toolList;
    }
    
    public List<GuardrailStat> getGuardrailList() {
        return guardrailList;
    }
    
    public List<RagPipelineSummary> getRagPipelineSummaryList() {
        return ragPipelineSummaryList;
    }
    
    /**
     * Gets the tag attributes passed to this AI service operation.
     */
    public TagAttributeList getTagAttributes() {
        return tagAttributes;
    }
    
    public void setTagAttributes(TagAttributeList tagAttributes) {
        this.tagAttributes = tagAttributes;
    }
    
    public void addTagAttribute(String name, Object value) {
        // The list is created lazily from the first pair, so getTagAttributes returns null until
        // the first add or setTagAttributes; later pairs go into the existing list.
        if (tagAttributes == null) {
            tagAttributes = new TagAttributeList(name, value);
        } else {
            tagAttributes.addTagAttribute(name, value);
        }
    }
}
