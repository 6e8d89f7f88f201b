package coldfusion.osgi.services;

import coldfusion.runtime.Struct;
import coldfusion.runtime.async.Future;

/**
 * Simple RAG Service Interface for LangChain4j integration
 * This interface defines the contract for RAG (Retrieval-Augmented Generation) services
 */
public interface SimpleRAGService {
    
    /**
     * Ingest documents from the configured source
     * @return ingestion result with count
     */
    Struct ingest();
    
    /**
     * Ingest documents from source asynchronously
     * @return Future with ingestion result
     */
    Future ingestAsync();
    
    /**
     * Ask a question using RAG
     * @param query The question to ask
     * @return response struct with success status and results
     */
	Struct ask(String query);
    
    /**
     * Chat with memory
     * @param message The chat message
     * @param memoryId Optional memory identifier (null for new session)
     * @return response struct with success status, sessionId, and results
     */
	Struct chat(String message, String memoryId);

	/**
     * Chat with default session
     * @param message The chat message
     * @return response struct with success status, sessionId, and results
     */
	public Struct chat(String message);
    
    /**
     * Get RAG configuration
     * @return configuration struct with segmentSize, overlap, topK, etc.
     */
	Struct getConfiguration();
    
    /**
     * Get RAG statistics
     * @return statistics struct with active sessions, model name, etc.
     */
	Struct getStatistics();

}
