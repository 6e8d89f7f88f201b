/*
 * Describes one document's path through a RAG pipeline as a mutable, serializable bean: identity
 * given to the constructor, file details, chunking figures in the nested SegmentStats, ingest
 * outcome, and retrieval score, rank and source. Boxed fields stay null until a caller sets them,
 * so null means the value was not recorded rather than zero. One record can hold ingest fields,
 * retrieval fields, or both. No method computes anything; callers fill the fields as the document
 * is processed.
 */
package coldfusion.monitor.ai;

import java.io.Serializable;

public class RagDocumentJourney implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String docId;
    private String docName;
    /**
     * Boxed types from here on keep "not recorded" (null) apart from a real zero: for example, an
     * ingest with no failed segments (0) versus an ingest that was never tracked (null).
     */
    private Long fileSize;
    private String fileType;
    private SegmentStats segmentStats;
    private String ingestStatus;
    private Integer ingestSegmentsFailed;
    private String errorMessage;
    private Float retrieveScore;
    private Integer retrieveRank;
    private String sourceNode;
    /**
     * Primitive, so it reads false until set; no setter here links it to errorMessage or
     * ingestStatus, so callers keep them consistent.
     */
    private boolean hasError;
    
    /**
     * Only the id and name are needed up front, and either can still be replaced later through its
     * setter.
     */
    public RagDocumentJourney(String docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }
    
    public String getDocId() {
        return docId;
    }
    
    public void setDocId(String docId) {
        this.docId = docId;
    }
    
    public String getDocName() {
        return docName;
    }
    
    public void setDocName(String docName) {
        this.docName = docName;
    }
    
    public Long getFileSize() {
        return fileSize;
    }
    
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
    
    public String getFileType() {
        return fileType;
    }
    
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    
    public SegmentStats getSegmentStats() {
        return segmentStats;
    }
    
    public void setSegmentStats(SegmentStats segmentStats) {
        this.segmentStats = segmentStats;
    }
    
    public String getIngestStatus() {
        return ingestStatus;
    }
    
    public void setIngestStatus(String ingestStatus) {
        this.ingestStatus = ingestStatus;
    }
    
    public Integer getIngestSegmentsFailed() {
        return ingestSegmentsFailed;
    }
    
    public void setIngestSegmentsFailed(Integer ingestSegmentsFailed) {
        this.ingestSegmentsFailed = ingestSegmentsFailed;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public Float getRetrieveScore() {
        return retrieveScore;
    }
    
    public void setRetrieveScore(Float retrieveScore) {
        this.retrieveScore = retrieveScore;
    }
    
    public Integer getRetrieveRank() {
        return retrieveRank;
    }
    
    public void setRetrieveRank(Integer retrieveRank) {
        this.retrieveRank = retrieveRank;
    }
    
    public String getSourceNode() {
        return sourceNode;
    }
    
    public void setSourceNode(String sourceNode) {
        this.sourceNode = sourceNode;
    }
    
    /**
     * Named isHasError so that, under the JavaBeans convention, it reads as the boolean property
     * hasError.
     */
    public boolean isHasError() {
        return hasError;
    }
    
    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
    
    /**
     * Chunking figures for the document, with counts and sizes in characters, each nullable;
     * nothing here checks that min, avg and max are ordered or derives one from another.
     */
    public static class SegmentStats implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private Integer totalCount;
        private Integer avgSizeChars;
        private Integer minSizeChars;
        private Integer maxSizeChars;
        private Integer overlapChars;
        
        public Integer getTotalCount() {
            return totalCount;
        }
        
        public void setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
        }
        
        public Integer getAvgSizeChars() {
            return avgSizeChars;
        }
        
        public void setAvgSizeChars(Integer avgSizeChars) {
            this.avgSizeChars = avgSizeChars;
        }
        
        public Integer getMinSizeChars() {
            return minSizeChars;
        }
        
        public void setMinSizeChars(Integer minSizeChars) {
            this.minSizeChars = minSizeChars;
        }
        
        public Integer getMaxSizeChars() {
            return maxSizeChars;
        }
        
        public void setMaxSizeChars(Integer maxSizeChars) {
            this.maxSizeChars = maxSizeChars;
        }
        
        public Integer getOverlapChars() {
            return overlapChars;
        }
        
        public void setOverlapChars(Integer overlapChars) {
            this.overlapChars = overlapChars;
        }
    }
}
