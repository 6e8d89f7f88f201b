package coldfusion.monitor.beans;

import coldfusion.monitor.ai.RagPhaseSummary;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * DTO wrapper for RagPhaseSummary serialization.
 *
 * <p>Maps RagPhaseSummary from runtime to the API format.
 * Contains phase-specific fields that vary based on the phase type.
 *
 * @see RagPhaseSummary
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RagPhaseSummaryData {

    /**
     * Most fields are boxed and the class is NON_NULL, so each phase writes only the fields its
     * runtime summary filled in. The rest are left out of the JSON.
     */
    @JsonProperty("phase_id")
    private String phaseId;

    @JsonProperty("phase_name")
    private String phaseName;

    @JsonProperty("status")
    private String status;

    /**
     * startTime, endTime and durationMs are primitives and are always written, as 0 when the
     * runtime never set them.
     */
    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * The counts are boxed so that "not reported" (null, omitted) stays distinct from a real 0,
     * which is written.
     */
    @JsonProperty("doc_count")
    private Integer docCount;

    @JsonProperty("segment_count_total")
    private Integer segmentCountTotal;

    @JsonProperty("segment_count_failed")
    private Integer segmentCountFailed;

    @JsonProperty("token_count")
    private Integer tokenCount;

    @JsonProperty("total_bytes")
    private Long totalBytes;

    @JsonProperty("avg_score")
    private Float avgScore;

    @JsonProperty("loader_type")
    private String loaderType;

    @JsonProperty("source_path")
    private String sourcePath;

    @JsonProperty("splitter_type")
    private String splitterType;

    @JsonProperty("chunk_size")
    private Integer chunkSize;

    @JsonProperty("chunk_overlap")
    private Integer chunkOverlap;

    @JsonProperty("regex_pattern")
    private String regexPattern;

    @JsonProperty("transformer_type")
    private String transformerType;

    @JsonProperty("udf_name")
    private String udfName;

    @JsonProperty("prompt_type")
    private String promptType;

    @JsonProperty("router_type")
    private String routerType;

    @JsonProperty("router_model")
    private String routerModel;

    @JsonProperty("aggregator_type")
    private String aggregatorType;

    @JsonProperty("separator")
    private String separator;

    @JsonProperty("embedding_model")
    private String embeddingModel;

    @JsonProperty("vector_store")
    private String vectorStore;

    @JsonProperty("collection")
    private String collection;

    /**
     * This is boxed, unlike the int topK in VectorQueryData, so a phase that leaves it null omits
     * top_k instead of writing 0.
     */
    @JsonProperty("top_k")
    private Integer topK;

    @JsonProperty("results_count")
    private Integer resultsCount;

    @JsonProperty("injector_type")
    private String injectorType;

    /**
     * error, errorType, errorCount and errorSamples are set independently, so any one may appear
     * without the others.
     */
    @JsonProperty("error")
    private String error;

    @JsonProperty("error_type")
    private String errorType;

    @JsonProperty("error_count")
    private Integer errorCount;

    /**
     * NON_NULL drops only a null list. An empty list is still written as an empty error_samples
     * array.
     */
    @JsonProperty("error_samples")
    private List<String> errorSamples;

    /**
     * Populate this DTO from RagPhaseSummary runtime bean.
     *
     * @param stat RagPhaseSummary runtime object
     */
    public void populate(RagPhaseSummary stat) {
        // stat must not be null, or the first getter call throws NullPointerException.
        this.phaseId = stat.getPhaseId();
        this.phaseName = stat.getPhaseName();
        this.status = stat.getStatus();
        // All three times are copied as given. durationMs is not recomputed from endTime minus
        // startTime, so nothing here keeps the three consistent.
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.docCount = stat.getDocCount();
        this.segmentCountTotal = stat.getSegmentCountTotal();
        // segmentCountFailed is not checked against segmentCountTotal, so a failed count above the
        // total passes through unchanged.
        this.segmentCountFailed = stat.getSegmentCountFailed();
        this.tokenCount = stat.getTokenCount();
        this.totalBytes = stat.getTotalBytes();
        // avgScore comes from the runtime and is not averaged here.
        this.avgScore = stat.getAvgScore();
        this.loaderType = stat.getLoaderType();
        this.sourcePath = stat.getSourcePath();
        this.splitterType = stat.getSplitterType();
        this.chunkSize = stat.getChunkSize();
        this.chunkOverlap = stat.getChunkOverlap();
        this.regexPattern = stat.getRegexPattern();
        this.transformerType = stat.getTransformerType();
        this.udfName = stat.getUdfName();
        this.promptType = stat.getPromptType();
        this.routerType = stat.getRouterType();
        this.routerModel = stat.getRouterModel();
        this.aggregatorType = stat.getAggregatorType();
        // The separator is copied as is, with no trimming. Because NON_NULL only drops null, a
        // whitespace separator is still written.
        this.separator = stat.getSeparator();
        this.embeddingModel = stat.getEmbeddingModel();
        this.vectorStore = stat.getVectorStore();
        this.collection = stat.getCollection();
        this.topK = stat.getTopK();
        this.resultsCount = stat.getResultsCount();
        this.injectorType = stat.getInjectorType();
        this.error = stat.getError();
        this.errorType = stat.getErrorType();
        this.errorCount = stat.getErrorCount();
        // The list reference is assigned without a copy, so this DTO shares whatever list the
        // getter returns.
        this.errorSamples = stat.getErrorSamples();
    }

    // Getters for serialization

    /**
     * Get phase identifier.
     *
     * @return Phase ID
     */
    public String getPhaseId() {
        return phaseId;
    }

    /**
     * Get phase name.
     *
     * @return Phase name
     */
    public String getPhaseName() {
        return phaseName;
    }

    /**
     * Get phase status.
     *
     * @return Status
     */
    public String getStatus() {
        return status;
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
     * Get documents processed in this phase.
     *
     * @return Document count or null
     */
    public Integer getDocCount() {
        return docCount;
    }

    /**
     * Get total segments created/processed in this phase.
     *
     * @return Total segment count or null
     */
    public Integer getSegmentCountTotal() {
        return segmentCountTotal;
    }

    /**
     * Get segments that failed in this phase.
     *
     * @return Failed segment count or null
     */
    public Integer getSegmentCountFailed() {
        return segmentCountFailed;
    }

    /**
     * Get tokens processed in this phase.
     *
     * @return Token count or null
     */
    public Integer getTokenCount() {
        return tokenCount;
    }

    /**
     * Get total bytes processed in this phase.
     *
     * @return Total bytes or null
     */
    public Long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Get average relevance score in this phase.
     *
     * @return Average score or null
     */
    public Float getAvgScore() {
        return avgScore;
    }

    /**
     * Get document loader type.
     *
     * @return Loader type or null
     */
    public String getLoaderType() {
        return loaderType;
    }

    /**
     * Get source path for ingestion.
     *
     * @return Source path or null
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Get splitter type.
     *
     * @return Splitter type or null
     */
    public String getSplitterType() {
        return splitterType;
    }

    /**
     * Get chunk size.
     *
     * @return Chunk size or null
     */
    public Integer getChunkSize() {
        return chunkSize;
    }

    /**
     * Get chunk overlap.
     *
     * @return Overlap or null
     */
    public Integer getChunkOverlap() {
        return chunkOverlap;
    }

    /**
     * Get regex pattern.
     *
     * @return Regex pattern or null
     */
    public String getRegexPattern() {
        return regexPattern;
    }

    /**
     * Get transformer type.
     *
     * @return Transformer type or null
     */
    public String getTransformerType() {
        return transformerType;
    }

    /**
     * Get UDF name.
     *
     * @return UDF name or null
     */
    public String getUdfName() {
        return udfName;
    }

    /**
     * Get prompt type.
     *
     * @return Prompt type or null
     */
    public String getPromptType() {
        return promptType;
    }

    /**
     * Get router type.
     *
     * @return Router type or null
     */
    public String getRouterType() {
        return routerType;
    }

    /**
     * Get router model.
     *
     * @return Router model or null
     */
    public String getRouterModel() {
        return routerModel;
    }

    /**
     * Get aggregator type.
     *
     * @return Aggregator type or null
     */
    public String getAggregatorType() {
        return aggregatorType;
    }

    /**
     * Get separator.
     *
     * @return Separator or null
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * Get embedding model.
     *
     * @return Embedding model name or null
     */
    public String getEmbeddingModel() {
        return embeddingModel;
    }

    /**
     * Get vector store type.
     *
     * @return Vector store type or null
     */
    public String getVectorStore() {
        return vectorStore;
    }

    /**
     * Get collection name.
     *
     * @return Collection name or null
     */
    public String getCollection() {
        return collection;
    }

    /**
     * Get top_k parameter.
     *
     * @return Top K or null
     */
    public Integer getTopK() {
        return topK;
    }

    /**
     * Get results count.
     *
     * @return Results count or null
     */
    public Integer getResultsCount() {
        return resultsCount;
    }

    /**
     * Get injector type.
     *
     * @return Injector type or null
     */
    public String getInjectorType() {
        return injectorType;
    }

    /**
     * Get error message if phase failed.
     *
     * @return Error message or null
     */
    public String getError() {
        return error;
    }

    /**
     * Get error type if phase failed.
     *
     * @return Error type or null
     */
    public String getErrorType() {
        return errorType;
    }

    /**
     * Get number of errors in this phase.
     *
     * @return Error count or null
     */
    public Integer getErrorCount() {
        return errorCount;
    }

    /**
     * Get sample error messages from this phase.
     *
     * @return List of sample errors or null
     */
    public List<String> getErrorSamples() {
        return errorSamples;
    }
}
