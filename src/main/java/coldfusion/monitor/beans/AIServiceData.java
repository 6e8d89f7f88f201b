/*
 * Turns one AIServiceStat into a JSON-ready record of a single AI service operation, such as an
 * agent, chat or memory call. populate copies the stat's scalar fields, then fills the nested
 * lists by building a ToolExecutionData, GuardrailData or RagPipelineSummaryData for each source
 * element. The chat texts are copied only when the monitor's advanced settings turn on persisting
 * AI input and output. The class-level NON_NULL rule drops every null reference, so sections the
 * stat lacks disappear from the JSON rather than appearing as null.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.AIServiceStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * AI Service execution data for AI/Agent/Chat/Memory operations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AIServiceData {

    @JsonProperty("aiservice_request_id")
    private String aiserviceRequestId;

    @JsonProperty("operation")
    private String operation;

    @JsonProperty("template_path")
    private String templatePath;

    /**
     * Primitive fields such as this one and the times below are always serialized, even when they
     * hold 0, because NON_NULL drops only null references.
     */
    @JsonProperty("line_no")
    private int lineNo;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    /**
     * Copied from the stat as reported and not computed here, so it is not recalculated from
     * endTime and startTime.
     */
    @JsonProperty("duration_ms")
    private long durationMs;

    @JsonProperty("status")
    private String status;

    @JsonProperty("error")
    private String error;

    @JsonProperty("error_type")
    private String errorType;

    /**
     * This field and the two below stay null unless persisting input and output is enabled when
     * populate runs, so their keys are then absent from the JSON.
     */
    @JsonProperty("user_message")
    private String userMessage;

    @JsonProperty("assistant_response")
    private String assistantResponse;

    @JsonProperty("system_prompt")
    private String systemPrompt;

    @JsonProperty("chat_user_id")
    private String chatUserId;

    @JsonProperty("retriever_configured")
    private boolean retrieverConfigured;

    @JsonProperty("memory_type")
    private String memoryType;

    /**
     * Stays null, not an empty list, when the stat has no tools, so the key is omitted entirely
     * instead of being written as an empty array.
     */
    @JsonProperty("tool_list")
    private List<ToolExecutionData> toolList;

    @JsonProperty("guardrail_list")
    private List<GuardrailData> guardrailList;

    @JsonProperty("rag_pipeline_summary")
    private List<RagPipelineSummaryData> ragPipelineSummary;

    /**
     * The field-level NON_EMPTY overrides the class rule, so a null list and an empty list are
     * both left out.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * Populate from AIServiceStat
     */
    public void populate(AIServiceStat stat) {
        // The stat is dereferenced straight away and must not be null. Fields copied without a
        // condition are overwritten on every call, while fields set inside a skipped branch keep
        // whatever an earlier call on the same object left in them.
        this.aiserviceRequestId = stat.getAiserviceRequestId();
        this.operation = stat.getOperation();
        this.templatePath = stat.getTemplatePath();
        this.lineNo = stat.getLineNo();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.status = stat.getStatus();
        this.chatUserId = stat.getChatUserId();
        this.retrieverConfigured = stat.isRetrieverConfigured();
        this.memoryType = stat.getMemoryType();

        // Populate user-message/assistant-response/system-prompt only when
        // aiPersistInputOutput=true.
        boolean persistInputOutput =
                coldfusion.monitor.Configuration.INSTANCE.getMonitorSettings()
                        .getAdvancedMonitoring().isAiPersistInputOutput();
        // The setting is read from Configuration.INSTANCE on each call, so the flag's value at
        // populate time decides it, and later setting changes do not alter objects already
        // populated.
        if (persistInputOutput) {
            // All three texts are passed through truncateForPersistence with this same configured
            // length limit.
            int maxLen = coldfusion.monitor.Configuration.INSTANCE
                    .getMonitorSettings().getAdvancedMonitoring().getAiPersistedStringMaxLength();
            this.userMessage = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getUserMessage(), maxLen);
            this.assistantResponse = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getAssistantResponse(), maxLen);
            this.systemPrompt = coldfusion.monitor.MonitoringConstants
                    .truncateForPersistence(stat.getSystemPrompt(), maxLen);
        }

        // The error and its type are copied together, and only when the stat has an error. If the
        // error is present but its type is null, error_type is still dropped by NON_NULL.
        if (stat.getError() != null) {
            this.error = stat.getError();
            this.errorType = stat.getErrorType();
        }

        // Populate tool list
        if (stat.getToolList() != null && !stat.getToolList().isEmpty()) {
            // A new list is built only for a non-empty source, and the entries are converted and
            // appended in the stat's iteration order, so the JSON keeps that order.
            this.toolList = new ArrayList<>();
            for (coldfusion.monitor.ai.ToolExecutionStat toolStat : stat.getToolList()) {
                ToolExecutionData toolData = new ToolExecutionData();
                toolData.populate(toolStat);
                this.toolList.add(toolData);
            }
        }

        // Populate guardrail list
        if (stat.getGuardrailList() != null && !stat.getGuardrailList().isEmpty()) {
            this.guardrailList = new ArrayList<>();
            for (coldfusion.monitor.ai.GuardrailStat guardrailStat : stat.getGuardrailList()) {
                GuardrailData guardrailData = new GuardrailData();
                guardrailData.populate(guardrailStat);
                this.guardrailList.add(guardrailData);
            }
        }

        // Populate tag attributes
        if (stat.getTagAttributes() != null) {
            // Assigned whenever the container exists, even if it holds no attributes; the
            // NON_EMPTY rule on the field then hides an empty list.
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }

        // Populate RAG pipeline summary
        if (stat.getRagPipelineSummaryList() != null && !stat.getRagPipelineSummaryList().isEmpty()) {
            // Uses the same null-or-empty guard as tools and guardrails, so a stat without
            // summaries leaves rag_pipeline_summary out of the JSON.
            this.ragPipelineSummary = new ArrayList<>();
            for (coldfusion.monitor.ai.RagPipelineSummary ragStat : stat.getRagPipelineSummaryList()) {
                RagPipelineSummaryData ragData = new RagPipelineSummaryData();
                ragData.populate(ragStat);
                this.ragPipelineSummary.add(ragData);
            }
        }
    }

    // Getters
    public String getAiserviceRequestId() { return aiserviceRequestId; }
    /**
     * No setters exist, so in this code populate is the only method that writes these fields.
     */
    public String getOperation() { return operation; }
    public String getTemplatePath() { return templatePath; }
    public int getLineNo() { return lineNo; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public String getStatus() { return status; }
    public String getError() { return error; }
    public String getErrorType() { return errorType; }
    public String getUserMessage() { return userMessage; }
    public String getAssistantResponse() { return assistantResponse; }
    public String getSystemPrompt() { return systemPrompt; }
    public String getChatUserId() { return chatUserId; }
    public boolean isRetrieverConfigured() { return retrieverConfigured; }
    public String getMemoryType() { return memoryType; }
    public List<ToolExecutionData> getToolList() { return toolList; }
    public List<GuardrailData> getGuardrailList() { return guardrailList; }
    public List<RagPipelineSummaryData> getRagPipelineSummary() { return ragPipelineSummary; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
