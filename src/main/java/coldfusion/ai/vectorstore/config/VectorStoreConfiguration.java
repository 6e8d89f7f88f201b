/*
 * Holds the settings shared by every vector store: provider, result count, score floor, batch size
 * and embedding model, with defaults of 10, 0.0 and 100 for the numeric ones. Subclasses name the
 * collection through getCollectionIdentifier and may change the metric name. equals and hashCode
 * combine that identifier with the shared fields, so two configurations of the same concrete class
 * match only when all of them agree.
 */
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreProvider;

import java.util.Objects;

public abstract class VectorStoreConfiguration {

    private VectorStoreProvider provider;
    /**
     * Defaults apply until a setter runs. The setters here accept any value, and the consumer map
     * checks that topK and batchSize are positive before it calls them.
     */
    private int topK = 10;
    private double minScore = 0.0;
    private int batchSize = 100;
    private EmbeddingModel embeddingModel;

    public VectorStoreConfiguration() {
    }

    public VectorStoreProvider getProvider() {
        return provider;
    }

    public void setProvider(VectorStoreProvider provider) {
        this.provider = provider;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public double getMinScore() {
        return this.minScore;
    }

    public void setMinScore(double minScore) {
        this.minScore = minScore;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public EmbeddingModel getEmbeddingModel() {
        return this.embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    /**
     * Feeds equals and hashCode, so a value that changes after the object is put in a hash map
     * leaves the object filed under its old hash.
     */
    public abstract String getCollectionIdentifier();

    public String getMetricTypeAsString() {
        return "Cosine";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VectorStoreConfiguration that = (VectorStoreConfiguration) o;
        // The collection identifier takes part, so each collection gets a client of its own; a
        // subclass with settings beyond it adds them in an equals and hashCode of its own.
        // Double.compare treats NaN as equal to NaN, which keeps equals consistent with hashCode.
        return Objects.equals(getCollectionIdentifier(), that.getCollectionIdentifier()) &&
                topK == that.topK &&
                Double.compare(that.minScore, minScore) == 0 &&
                batchSize == that.batchSize &&
                Objects.equals(provider, that.provider) &&
                Objects.equals(embeddingModel, that.embeddingModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCollectionIdentifier(), provider, topK, minScore, batchSize, embeddingModel);
    }

}
