/*
 * Collects a pipeline run's phase summaries and document journeys in the order they are added,
 * alongside the run's own timing and error. setStarted and setCompleted bracket the timing.
 * setFailed records the error and then completes the run, so a failed run has both an error and an
 * end time. The async context, when set, carries the background job's status, which can change
 * after the summary is built.
 */
package coldfusion.monitor.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary of one RAG pipeline run (ingest or retrieve) within an AI service operation: its
 * timing and outcome, its phases, the documents it went through and, when it ran as a background
 * job, the job's context.
 */
public class RagPipelineSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String operation;
    private long startTime;
    private long endTime;
    private long durationMs;
    private String error;
    private String errorType;
    /**
     * Null unless setAsyncContext is called.
     */
    private AsyncContext asyncContext;
    /**
     * Both lists are created once and handed out by their getters as the live lists, so entries
     * added through either path land in the same list.
     */
    private final List<RagPhaseSummary> ragPhaseSummaryList = new ArrayList<RagPhaseSummary>();
    private final List<RagDocumentJourney> ragDocumentJourneyList = new ArrayList<RagDocumentJourney>();

    public RagPipelineSummary(String operation) {
        this.operation = operation;
    }

    public void setStarted() {
        startTime = System.currentTimeMillis();
    }

    public void setCompleted() {
        endTime = System.currentTimeMillis();
        // Without setStarted the duration stays 0 rather than the current time in milliseconds.
        if (startTime > 0) {
            durationMs = endTime - startTime;
        }
    }

    /** Completes the run as failed. */
    public void setFailed(String error, String errorType) {
        this.error = error;
        this.errorType = errorType;
        setCompleted();
    }

    public void addRagPhaseSummary(RagPhaseSummary phase) { ragPhaseSummaryList.add(phase); }
    public void addRagDocumentJourney(RagDocumentJourney journey) { ragDocumentJourneyList.add(journey); }

    public String getOperation() { return operation; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public String getError() { return error; }
    public String getErrorType() { return errorType; }
    public AsyncContext getAsyncContext() { return asyncContext; }
    public void setAsyncContext(AsyncContext asyncContext) { this.asyncContext = asyncContext; }
    public List<RagPhaseSummary> getRagPhaseSummaryList() { return ragPhaseSummaryList; }
    public List<RagDocumentJourney> getRagDocumentJourneyList() { return ragDocumentJourneyList; }

    /**
     * The background job a pipeline ran as: its id and status, and the request that started it.
     */
    public static class AsyncContext implements Serializable {
        private static final long serialVersionUID = 1L;

        private final boolean async;
        private final String jobId;
        private final String requestId;
        /**
         * Volatile because status is the one field changed after construction, so a status set on
         * one thread is seen by readers on another.
         */
        private volatile String status;

        public AsyncContext(boolean async, String jobId, String requestId, String status) {
            this.async = async;
            this.jobId = jobId;
            this.requestId = requestId;
            this.status = status;
        }

        public boolean isAsync() { return async; }
        public String getJobId() { return jobId; }
        public String getRequestId() { return requestId; }
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
    }
}
