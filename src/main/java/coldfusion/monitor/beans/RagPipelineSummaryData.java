package coldfusion.monitor.beans;

import coldfusion.monitor.ai.RagDocumentJourney;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.ai.RagPipelineSummary;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO wrapper for RagPipelineSummary serialization.
 *
 * <p>Maps RagPipelineSummary from runtime to the API format.
 * Contains phase summaries and document journeys.
 *
 * @see RagPipelineSummary
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RagPipelineSummaryData {

    @JsonProperty("operation")
    private String operation;

    /**
     * The primitive times are always written, as 0 when unset. Only the nested objects, lists and
     * nullable strings can be omitted.
     */
    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    @JsonProperty("error")
    private String error;

    @JsonProperty("error_type")
    private String errorType;

    @JsonProperty("async_context")
    private AsyncContextData asyncContext;

    @JsonProperty("rag_phase_summary")
    private List<RagPhaseSummaryData> ragPhaseSummary;

    @JsonProperty("rag_document_journey")
    private List<RagDocumentJourneyData> ragDocumentJourney;

    /**
     * Populate this DTO from RagPipelineSummary runtime bean.
     *
     * @param stat RagPipelineSummary runtime object
     */
    public void populate(RagPipelineSummary stat) {
        // stat must not be null, or the first getter call throws NullPointerException.
        this.operation = stat.getOperation();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.error = stat.getError();
        this.errorType = stat.getErrorType();

        // asyncContext stays null when the pipeline has no async context, so async_context is
        // omitted.
        if (stat.getAsyncContext() != null) {
            this.asyncContext = new AsyncContextData();
            this.asyncContext.populate(stat.getAsyncContext());
        }

        // A null or empty runtime list leaves this field null, so rag_phase_summary is omitted
        // rather than written as an empty array.
        if (stat.getRagPhaseSummaryList() != null && !stat.getRagPhaseSummaryList().isEmpty()) {
            this.ragPhaseSummary = new ArrayList<>();
            // Runtime order is kept, with one DTO per entry. A null element makes
            // RagPhaseSummaryData.populate throw NullPointerException.
            for (RagPhaseSummary phaseStat : stat.getRagPhaseSummaryList()) {
                RagPhaseSummaryData phaseData = new RagPhaseSummaryData();
                phaseData.populate(phaseStat);
                this.ragPhaseSummary.add(phaseData);
            }
        }

        // The phase-list rule applies here too: a null or empty runtime list writes no
        // rag_document_journey key.
        if (stat.getRagDocumentJourneyList() != null && !stat.getRagDocumentJourneyList().isEmpty()) {
            this.ragDocumentJourney = new ArrayList<>();
            // Runtime order is kept. A null entry makes RagDocumentJourneyData.populate throw
            // NullPointerException.
            for (RagDocumentJourney docStat : stat.getRagDocumentJourneyList()) {
                RagDocumentJourneyData docData = new RagDocumentJourneyData();
                docData.populate(docStat);
                this.ragDocumentJourney.add(docData);
            }
        }
    }

    // Getters for serialization

    /**
     * Get pipeline operation name.
     *
     * @return Operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Get start timestamp.
     *
     * @return Start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get end timestamp.
     *
     * @return End time
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Get duration.
     *
     * @return Duration in milliseconds
     */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * Get error message if pipeline failed.
     *
     * @return Error message or null
     */
    public String getError() {
        return error;
    }

    /**
     * Get error type if pipeline failed.
     *
     * @return Error type or null
     */
    public String getErrorType() {
        return errorType;
    }

    /**
     * Get async context for pipeline.
     *
     * @return Async context or null
     */
    public AsyncContextData getAsyncContext() {
        return asyncContext;
    }

    /**
     * Get phase summaries list.
     *
     * @return List of phase summaries or null
     */
    public List<RagPhaseSummaryData> getRagPhaseSummary() {
        return ragPhaseSummary;
    }

    /**
     * Get document journeys list.
     *
     * @return List of document journeys or null
     */
    public List<RagDocumentJourneyData> getRagDocumentJourney() {
        return ragDocumentJourney;
    }

    /**
     * Async execution context for RAG pipelines.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AsyncContextData {

        /**
         * This field is primitive, so is_async is always written, as false when unset.
         */
        @JsonProperty("is_async")
        private boolean isAsync;

        @JsonProperty("job_id")
        private String jobId;

        @JsonProperty("status")
        private String status;

        @JsonProperty("request_id")
        private String requestId;

        /**
         * Populate from AsyncContext runtime bean.
         *
         * @param asyncContext AsyncContext from runtime
         */
        public void populate(RagPipelineSummary.AsyncContext asyncContext) {
            // asyncContext is non-null here, because the caller checks before creating this
            // object.
            this.isAsync = asyncContext.isAsync();
            this.jobId = asyncContext.getJobId();
            this.status = asyncContext.getStatus();
            this.requestId = asyncContext.getRequestId();
        }

        /**
         * Get whether pipeline executed asynchronously.
         *
         * @return true if async
         */
        public boolean getIsAsync() {
            // The name getIsAsync gives Jackson the same implied name as the field, so one
            // is_async entry is written. A getter named isAsync() would expose a separate async
            // property.
            return isAsync;
        }

        /**
         * Get async job identifier.
         *
         * @return Job ID
         */
        public String getJobId() {
            return jobId;
        }

        /**
         * Get async job status.
         *
         * @return Status
         */
        public String getStatus() {
            return status;
        }

        /**
         * Get request identifier.
         *
         * @return Request ID
         */
        public String getRequestId() {
            return requestId;
        }
    }
}
