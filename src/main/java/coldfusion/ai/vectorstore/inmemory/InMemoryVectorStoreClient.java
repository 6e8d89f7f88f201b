/*
 * Turns CFML request structs into collection entries and back into result structs. addAll
 * validates every request, embeds any missing vectors in batches, then fetches the collection from
 * the provider, creating it if needed, and stores all entries in one call. delete, deleteAll and
 * search fetch the collection without creating it, so on an unknown collection they do nothing or
 * give an empty array. The collection's own lock orders concurrent calls.
 */
package coldfusion.ai.vectorstore.inmemory;

import coldfusion.ai.embedding.AllMiniLmEmbeddingModel;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.ai.vectorstore.exception.VectorStoreException;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A client of one in-memory collection. Texts without a given embedding are embedded with the
 * configuration's embedding model; search ranks the entries by cosine similarity to the query.
 */
public class InMemoryVectorStoreClient implements VectorStoreClient {

    private final InMemoryVectorStoreProvider provider;
    private final InMemoryVectorStoreConfiguration config;

    public InMemoryVectorStoreClient(InMemoryVectorStoreProvider provider, InMemoryVectorStoreConfiguration config) {
        this.provider = provider;
        this.config = config;
    }

    public String add(Map<String, Object> request) {
        // Goes through addAll with a single request and returns its id as text; a missing id is
        // generated.
        return addAll(List.of(request)).get(0).toString();
    }

    /**
     * The texts that come without an embedding are embedded batchSize at a time. Nothing is stored
     * unless every request is valid.
     */
    public Array addAll(List<Map<String, Object>> requests) {
        List<InMemoryCollection.Entry> entries = new ArrayList<>(requests.size());
        // Holds indexes into entries of the requests that still need an embedding, in request
        // order.
        List<Integer> toEmbed = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            Object id = request.get(VectorStoreConstants.ID_KEY);
            Object text = request.get(VectorStoreConstants.TEXT_KEY);
            Object embedding = request.get(VectorStoreConstants.EMBEDDING_KEY);
            Object metadata = request.get(VectorStoreConstants.METADATA_KEY);
            // A request holding only metadata fails; text alone or an embedding alone is enough.
            if (text == null && embedding == null) {
                throw error("textOrEmbeddingRequired");
            }
            if (metadata != null && !(metadata instanceof Map)) {
                throw error("metadataInvalid");
            }
            // A missing or empty id gets a random UUID. A given id replaces any stored entry with
            // that id.
            String entryId = id == null || Cast._String(id).isEmpty() ? UUID.randomUUID().toString() : Cast._String(id);
            // A given embedding takes precedence: the text is still stored, but it is not
            // embedded.
            if (embedding == null) {
                toEmbed.add(entries.size());
            }
            entries.add(new InMemoryCollection.Entry(entryId, text == null ? null : Cast._String(text),
                    embedding == null ? null : toVector(embedding), (Map<?, ?>) metadata));
        }
        // Embedding finishes before the collection is fetched, so a failed embedding neither
        // creates the collection nor stores anything.
        embed(entries, toEmbed);

        InMemoryCollection collection = provider.getCollection(config.getCollectionIdentifier(), true);
        collection.putAll(entries);
        Array ids = new Array();
        for (InMemoryCollection.Entry entry : entries) {
            ids.add(entry.id);
        }
        return ids;
    }

    public void delete(String id) {
        InMemoryCollection collection = provider.getCollection(config.getCollectionIdentifier(), false);
        if (collection != null) {
            collection.remove(id);
        }
    }

    /**
     * A null or empty filter deletes every entry; a struct deletes the entries whose metadata holds
     * all of its keys with equal values.
     */
    public void deleteAll(Object filter) {
        // Any value that is neither null nor a Map is rejected, even when the collection does not
        // exist.
        if (filter != null && !(filter instanceof Map)) {
            throw error("filterInvalid");
        }
        InMemoryCollection collection = provider.getCollection(config.getCollectionIdentifier(), false);
        if (collection != null) {
            collection.removeMatching((Map<?, ?>) filter);
        }
    }

    /**
     * The query is a text (embedded with the configuration's model) or an embedding. topK and
     * minScore default to the configuration's. Each result holds id, text, metadata and score,
     * the closest first.
     */
    public Array search(Map<String, Object> request) {
        Object text = request.get(VectorStoreConstants.TEXT_KEY);
        Object embedding = request.get(VectorStoreConstants.EMBEDDING_KEY);
        float[] query;
        // When both are given, the embedding wins and the text is ignored.
        if (embedding != null) {
            query = toVector(embedding);
        } else if (text != null) {
            query = toVector(embeddingModel().embed(Cast._String(text)).get(VectorStoreConstants.EMBEDDING_KEY));
        } else {
            throw error("textOrEmbeddingRequired");
        }
        Object topK = request.get(VectorStoreConstants.TOP_K_KEY);
        Object minScore = request.get(VectorStoreConstants.MIN_SCORE_KEY);
        // Cast._int accepts text, so topK "3" gives 3.
        int limit = topK == null ? config.getTopK() : Cast._int(topK);
        double threshold = minScore == null ? config.getMinScore() : Cast._double(minScore);
        // A topK of 0 or below fails even for an unknown collection, because this check comes
        // before the lookup.
        if (limit <= 0) {
            throw error("topKInvalid");
        }

        Array results = new Array();
        InMemoryCollection collection = provider.getCollection(config.getCollectionIdentifier(), false);
        if (collection == null) {
            return results;
        }
        for (InMemoryCollection.Match match : collection.search(query, limit, threshold)) {
            Struct result = new Struct();
            result.put(VectorStoreConstants.ID_KEY, match.entry().id);
            if (match.entry().text != null) {
                result.put(VectorStoreConstants.TEXT_KEY, match.entry().text);
            }
            // Copied into a fresh Struct, so a caller editing the result leaves the stored entry
            // untouched. The key is always present and holds an empty struct when there is no
            // metadata.
            Struct metadata = new Struct();
            if (match.entry().metadata != null) {
                metadata.putAll(match.entry().metadata);
            }
            result.put(VectorStoreConstants.METADATA_KEY, metadata);
            // A cosine score between -1 and 1, where 0 also stands for a zero vector.
            result.put("score", match.score());
            results.add(result);
        }
        return results;
    }

    public void deleteCollection() {
        provider.removeCollection(config.getCollectionIdentifier());
    }

    private void embed(List<InMemoryCollection.Entry> entries, List<Integer> toEmbed) {
        if (toEmbed.isEmpty()) {
            return;
        }
        EmbeddingModel model = embeddingModel();
        // A batch size below 1 is treated as 1. Example: five texts with batchSize 2 are embedded
        // as the index groups [0,1], [2,3] and [4].
        int batchSize = Math.max(1, config.getBatchSize());
        for (int start = 0; start < toEmbed.size(); start += batchSize) {
            List<Integer> batch = toEmbed.subList(start, Math.min(start + batchSize, toEmbed.size()));
            List<String> texts = new ArrayList<>(batch.size());
            for (int index : batch) {
                texts.add(entries.get(index).text);
            }
            // Any model is read under AllMiniLmEmbeddingModel's EMBEDDINGS_KEY.
            Object vectors = model.embedAll(texts).get(AllMiniLmEmbeddingModel.EMBEDDINGS_KEY);
            // The counts must match, so vectors pair with entries by position.
            if (!(vectors instanceof List<?> list) || list.size() != batch.size()) {
                throw error("embeddingInvalid");
            }
            for (int i = 0; i < batch.size(); i++) {
                // batch.get(i) maps the i-th vector back to its entry's index.
                entries.get(batch.get(i)).vector = toVector(list.get(i));
            }
        }
    }

    private EmbeddingModel embeddingModel() {
        EmbeddingModel model = config.getEmbeddingModel();
        if (model == null) {
            throw error("embeddingModelRequired");
        }
        return model;
    }

    private float[] toVector(Object embedding) {
        // A float array is used as it is, without a copy.
        if (embedding instanceof float[] vector) {
            return vector;
        }
        // An empty list is invalid, and every element must be a Number: [0.1, 2] is accepted,
        // ["0.1"] is not.
        if (embedding instanceof List<?> list && !list.isEmpty()) {
            float[] vector = new float[list.size()];
            for (int i = 0; i < vector.length; i++) {
                if (!(list.get(i) instanceof Number number)) {
                    throw error("embeddingInvalid");
                }
                vector[i] = number.floatValue();
            }
            return vector;
        }
        throw error("embeddingInvalid");
    }

    /**
     * The message comes from the class's resource bundle; InMemoryCollection also uses this for
     * dimensionMismatch.
     */
    static VectorStoreException error(String key, Object... args) {
        return new VectorStoreException(RB.getString(InMemoryVectorStoreClient.class, key, args), null, null);
    }
}
