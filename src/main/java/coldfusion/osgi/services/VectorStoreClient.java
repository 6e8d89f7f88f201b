package coldfusion.osgi.services;

import coldfusion.runtime.Array;

import java.util.List;
import java.util.Map;

/**
 * Vector Store Client - A wrapper for vector database operations
 * Provides CRUD operations for managing vector embeddings and documents
 */
public interface VectorStoreClient {
    /**
     * add returns a single String, while addAll returns an Array. Both take String-keyed maps.
     */
    String add(Map<String, Object> request);
    Array addAll(List<Map<String, Object>> request);
    void delete(String id);
    void deleteAll(Object filter);
    Array search(Map<String, Object> request);
    void deleteCollection();
}
