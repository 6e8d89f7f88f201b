package coldfusion.monitor.beans;

import coldfusion.monitor.ai.RagDocumentJourney;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO wrapper for RagDocumentJourney serialization.
 *
 * <p>Maps RagDocumentJourney from runtime to the API format.
 * One document's journey through the RAG phases.
 *
 * @see RagDocumentJourney
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RagDocumentJourneyData {

    /**
     * The class-level NON_NULL covers every boxed field here, so a null docId, fileSize or score
     * is left out of the JSON instead of being written as null.
     */
    @JsonProperty("doc_id")
    private String docId;

    @JsonProperty("doc_name")
    private String docName;

    /**
     * This field is boxed so an unknown size can be omitted, while a size of 0 is still written.
     */
    @JsonProperty("file_size")
    private Long fileSize;

    @JsonProperty("file_type")
    private String fileType;

    @JsonProperty("segment_stats")
    private SegmentStatsData segmentStats;

    @JsonProperty("ingest_status")
    private String ingestStatus;

    @JsonProperty("ingest_segments_failed")
    private Integer ingestSegmentsFailed;

    @JsonProperty("error_message")
    private String errorMessage;

    @JsonProperty("retrieve_score")
    private Float retrieveScore;

    @JsonProperty("retrieve_rank")
    private Integer retrieveRank;

    @JsonProperty("source_node")
    private String sourceNode;

    /**
     * This field is primitive, so has_error is always written, as false when the runtime bean
     * reports none. NON_NULL cannot drop it.
     */
    @JsonProperty("has_error")
    private boolean hasError;

    /**
     * Populate this DTO from RagDocumentJourney runtime bean.
     *
     * @param stat RagDocumentJourney runtime object
     */
    public void populate(RagDocumentJourney stat) {
        // stat must not be null, or the first getter call throws NullPointerException.
        this.docId = stat.getDocId();
        this.docName = stat.getDocName();
        this.fileSize = stat.getFileSize();
        this.fileType = stat.getFileType();
        this.ingestStatus = stat.getIngestStatus();
        // This is null when the runtime reports no count, and is then omitted. A reported 0 is
        // kept and written.
        this.ingestSegmentsFailed = stat.getIngestSegmentsFailed();
        this.errorMessage = stat.getErrorMessage();
        this.retrieveScore = stat.getRetrieveScore();
        this.retrieveRank = stat.getRetrieveRank();
        this.sourceNode = stat.getSourceNode();
        this.hasError = stat.isHasError();

        // This stays null when the runtime bean has no segment stats, so segment_stats is omitted
        // rather than written as an empty object.
        if (stat.getSegmentStats() != null) {
            this.segmentStats = new SegmentStatsData();
            this.segmentStats.populate(stat.getSegmentStats());
        }
    }

    // Getters for serialization

    /**
     * Get document unique identifier.
     *
     * @return Document ID
     */
    public String getDocId() {
        return docId;
    }

    /**
     * Get document name.
     *
     * @return Document name
     */
    public String getDocName() {
        return docName;
    }

    /**
     * Get file size.
     *
     * @return File size
     */
    public Long getFileSize() {
        return fileSize;
    }

    /**
     * Get file type.
     *
     * @return File type
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Get segment statistics.
     *
     * @return Segment stats or null
     */
    public SegmentStatsData getSegmentStats() {
        return segmentStats;
    }

    /**
     * Get ingest status.
     *
     * @return Status
     */
    public String getIngestStatus() {
        return ingestStatus;
    }

    /**
     * Get number of segments that failed to ingest.
     *
     * @return Failed segment count or null
     */
    public Integer getIngestSegmentsFailed() {
        return ingestSegmentsFailed;
    }

    /**
     * Get error message if ingest failed.
     *
     * @return Error message or null
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Get retrieval relevance score.
     *
     * @return Score or null
     */
    public Float getRetrieveScore() {
        return retrieveScore;
    }

    /**
     * Get rank in retrieval results.
     *
     * @return Rank or null
     */
    public Integer getRetrieveRank() {
        return retrieveRank;
    }

    /**
     * Get source node.
     *
     * @return Source node
     */
    public String getSourceNode() {
        return sourceNode;
    }

    /**
     * Get error status.
     *
     * @return true if document had error
     */
    public boolean isHasError() {
        // The getter is named isHasError so Jackson links it to this field by the implied name
        // hasError and writes a single has_error entry.
        return hasError;
    }

    /**
     * Segment statistics for a document.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SegmentStatsData {

        /**
         * The outer class's NON_NULL rule applies here too: any segment figure the runtime leaves
         * null is omitted.
         */
        @JsonProperty("total_count")
        private Integer totalCount;

        @JsonProperty("avg_size_chars")
        private Integer avgSizeChars;

        @JsonProperty("min_size_chars")
        private Integer minSizeChars;

        @JsonProperty("max_size_chars")
        private Integer maxSizeChars;

        @JsonProperty("overlap_chars")
        private Integer overlapChars;

        /**
         * Populate from SegmentStats runtime bean.
         *
         * @param stats SegmentStats from runtime
         */
        public void populate(RagDocumentJourney.SegmentStats stats) {
            // This is only reached with non-null stats, because the caller checks before creating
            // this object.
            this.totalCount = stats.getTotalCount();
            this.avgSizeChars = stats.getAvgSizeChars();
            this.minSizeChars = stats.getMinSizeChars();
            this.maxSizeChars = stats.getMaxSizeChars();
            this.overlapChars = stats.getOverlapChars();
        }

        /**
         * Get total number of segments.
         *
         * @return Total count
         */
        public Integer getTotalCount() {
            return totalCount;
        }

        /**
         * Get average segment size in characters.
         *
         * @return Average size
         */
        public Integer getAvgSizeChars() {
            return avgSizeChars;
        }

        /**
         * Get minimum segment size in characters.
         *
         * @return Min size
         */
        public Integer getMinSizeChars() {
            return minSizeChars;
        }

        /**
         * Get maximum segment size in characters.
         *
         * @return Max size
         */
        public Integer getMaxSizeChars() {
            return maxSizeChars;
        }

        /**
         * Get segment overlap in characters.
         *
         * @return Overlap size
         */
        public Integer getOverlapChars() {
            return overlapChars;
        }
    }
}
