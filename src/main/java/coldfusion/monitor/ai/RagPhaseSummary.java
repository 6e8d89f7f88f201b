/*
 * Builds up a summary of one pipeline phase while it runs. setStarted and setCompleted bracket the
 * timing, addError counts failures along the way, and whichever setters apply to the phase fill in
 * its counts and settings. The status moves from pending to running to success or error; the
 * outcome depends only on whether addError was called before setCompleted. Counts and settings are
 * boxed so an unset one stays null rather than zero, and the error list is created only on the
 * first error.
 */
package coldfusion.monitor.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Summary of one phase of a RAG pipeline run: its timing and outcome, the counts it reached and
 * the settings it ran with (each null when the phase has no such setting). Errors are counted,
 * with the first MAX_ERROR_SAMPLES messages kept as samples.
 */
public class RagPhaseSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Caps how many messages addError keeps. Errors past this cap are still counted in errorCount,
     * but their text is dropped.
     */
    public static final int MAX_ERROR_SAMPLES = 5;

    /**
     * A fresh random UUID for each summary, so each phase record has its own id even when phase
     * names repeat.
     */
    private final String phaseId = UUID.randomUUID().toString();
    private final String phaseName;
    /**
     * Stays pending until setStarted; setCompleted later overwrites it with success or error.
     */
    private String status = "pending";
    private long startTime;
    private long endTime;
    private long durationMs;
    private String error;
    /**
     * Null until the first addError, so a phase with no errors reports no count rather than 0.
     */
    private Integer errorCount;
    /**
     * Created on the first error; holds at most MAX_ERROR_SAMPLES messages in the order they
     * arrived.
     */
    private List<String> errorSamples;
    private Integer docCount;
    private Integer segmentCountTotal;
    private Integer segmentCountFailed;
    private Integer tokenCount;
    private Long totalBytes;
    private Float avgScore;
    private String loaderType;
    private String sourcePath;
    private String splitterType;
    private Integer chunkSize;
    private Integer chunkOverlap;
    private String regexPattern;
    private String transformerType;
    private String udfName;
    private String promptType;
    private String routerType;
    private String routerModel;
    private String aggregatorType;
    private String separator;
    private String embeddingModel;
    private String vectorStore;
    private String collection;
    private Integer topK;
    private Integer resultsCount;
    private String injectorType;
    private String errorType;

    /**
     * Only the phase name is fixed here; everything else is filled in through setters or the
     * lifecycle methods.
     */
    public RagPhaseSummary(String phaseName) {
        this.phaseName = phaseName;
    }

    public void setStarted() {
        startTime = System.currentTimeMillis();
        status = "running";
    }

    /** Completes the phase: failed when it has an error, else success. */
    public void setCompleted() {
        endTime = System.currentTimeMillis();
        // If setStarted was never called, the start time is 0 and the duration stays 0 instead of
        // the full current time.
        if (startTime > 0) {
            durationMs = endTime - startTime;
        }
        // The status comes only from whether addError has run. Errors added after this call leave
        // the status unchanged unless setCompleted runs again.
        status = error != null ? "error" : "success";
    }

    /** Counts an error of the phase; the first one is the phase's error. */
    public void addError(String message) {
        // For example, after three calls errorCount is 3, error holds the first message and
        // errorSamples holds all three. A sixth call raises the count to 6 but still leaves five
        // samples.
        errorCount = errorCount == null ? 1 : errorCount + 1;
        if (error == null) {
            error = message;
        }
        if (errorSamples == null) {
            errorSamples = new ArrayList<String>();
        }
        // Once five samples are held, further messages are not stored, however many errors occur.
        if (errorSamples.size() < MAX_ERROR_SAMPLES) {
            errorSamples.add(message);
        }
    }

    public String getPhaseId() { return phaseId; }
    public String getPhaseName() { return phaseName; }
    public String getStatus() { return status; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public String getError() { return error; }
    public Integer getErrorCount() { return errorCount; }
    /**
     * Returns the live list, or null when no error was ever added; changes made through it show in
     * this summary.
     */
    public List<String> getErrorSamples() { return errorSamples; }
    public Integer getDocCount() { return docCount; }
    public void setDocCount(Integer docCount) { this.docCount = docCount; }
    public Integer getSegmentCountTotal() { return segmentCountTotal; }
    public void setSegmentCountTotal(Integer segmentCountTotal) { this.segmentCountTotal = segmentCountTotal; }
    public Integer getSegmentCountFailed() { return segmentCountFailed; }
    public void setSegmentCountFailed(Integer segmentCountFailed) { this.segmentCountFailed = segmentCountFailed; }
    public Integer getTokenCount() { return tokenCount; }
    public void setTokenCount(Integer tokenCount) { this.tokenCount = tokenCount; }
    public Long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(Long totalBytes) { this.totalBytes = totalBytes; }
    public Float getAvgScore() { return avgScore; }
    public void setAvgScore(Float avgScore) { this.avgScore = avgScore; }
    public String getLoaderType() { return loaderType; }
    public void setLoaderType(String loaderType) { this.loaderType = loaderType; }
    public String getSourcePath() { return sourcePath; }
    public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
    public String getSplitterType() { return splitterType; }
    public void setSplitterType(String splitterType) { this.splitterType = splitterType; }
    public Integer getChunkSize() { return chunkSize; }
    public void setChunkSize(Integer chunkSize) { this.chunkSize = chunkSize; }
    public Integer getChunkOverlap() { return chunkOverlap; }
    public void setChunkOverlap(Integer chunkOverlap) { this.chunkOverlap = chunkOverlap; }
    public String getRegexPattern() { return regexPattern; }
    public void setRegexPattern(String regexPattern) { this.regexPattern = regexPattern; }
    public String getTransformerType() { return transformerType; }
    public void setTransformerType(String transformerType) { this.transformerType = transformerType; }
    public String getUdfName() { return udfName; }
    public void setUdfName(String udfName) { this.udfName = udfName; }
    public String getPromptType() { return promptType; }
    public void setPromptType(String promptType) { this.promptType = promptType; }
    public String getRouterType() { return routerType; }
    public void setRouterType(String routerType) { this.routerType = routerType; }
    public String getRouterModel() { return routerModel; }
    public void setRouterModel(String routerModel) { this.routerModel = routerModel; }
    public String getAggregatorType() { return aggregatorType; }
    public void setAggregatorType(String aggregatorType) { this.aggregatorType = aggregatorType; }
    public String getSeparator() { return separator; }
    public void setSeparator(String separator) { this.separator = separator; }
    public String getEmbeddingModel() { return embeddingModel; }
    public void setEmbeddingModel(String embeddingModel) { this.embeddingModel = embeddingModel; }
    public String getVectorStore() { return vectorStore; }
    public void setVectorStore(String vectorStore) { this.vectorStore = vectorStore; }
    public String getCollection() { return collection; }
    public void setCollection(String collection) { this.collection = collection; }
    public Integer getTopK() { return topK; }
    public void setTopK(Integer topK) { this.topK = topK; }
    public Integer getResultsCount() { return resultsCount; }
    public void setResultsCount(Integer resultsCount) { this.resultsCount = resultsCount; }
    public String getInjectorType() { return injectorType; }
    public void setInjectorType(String injectorType) { this.injectorType = injectorType; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
}
