package coldfusion.osgi.services;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

/**
 * Document Processing Service Interface
 * Cross-thread usable, user-scoped document processing service
 */
public interface DocumentProcessingService extends AutoCloseable {
    
    /**
     * Load documents from a directory synchronously
     * @param options struct containing directory, glob, maxDepth, excludes
     * @return Array of loaded documents
     */
    Array load(Object options);
    
    /**
     * Load documents from a directory asynchronously
     * @param options struct containing directory, glob, maxDepth, excludes
     * @return Future that completes with Array of loaded documents
     */
    Future loadAsync(Struct options);
    
    /**
     * Create a lazy-loading iterator for memory-efficient document loading
     * @param options struct containing directory, glob, maxDepth, excludes
     * @return Iterator for streaming document loading
     */
    Object lazyLoad(Struct options);
    
    /**
     * Split documents into smaller segments
     * @param documents Array of documents to split
     * @param options optional splitting configuration (maxSize, overlap, splitter)
     * @return Array of split segments
     */
    Array split(Array documents, Struct options);
    
    /**
     * Split documents with default settings
     * @param documents Array of documents to split
     * @return Array of split segments
     */
    Array split(Array documents);
    
    /**
     * Transform documents using provided UDF
     * @param documents Array of documents to transform
     * @param udf UDF function to apply to each document
     * @return Array of transformed documents
     */
    Array transform(Array documents, UDFMethod udf);
    
    /**
     * Transform documents asynchronously using provided UDF
     * @param documents Array of documents to transform
     * @param udf UDF function to apply to each document
     * @return Future that completes with Array of transformed documents
     */
    Future transformAsync(Array documents, UDFMethod udf);
    
    /**
     * Transform document segments using provided UDF
     * @param segments Array of document segments to transform
     * @param udf UDF function to apply to each segment
     * @return Array of transformed segments
     */
    Array transformSegments(Array segments, UDFMethod udf);
    
    /**
     * Transform document segments asynchronously using provided UDF
     * @param segments Array of document segments to transform
     * @param udf UDF function to apply to each segment
     * @return Future that completes with Array of transformed segments
     */
    Future transformSegmentsAsync(Array segments, UDFMethod udf);
    
    /**
     * Ingest documents into a vector store with options
     * @param documents Array of documents to ingest
     * @param vectorStore vector store instance or name
     * @param options optional ingestion options (autoSplit, maxChunkSize, overlap)
     * @return Struct with ingestion results (ok, ingested, vectorStoreName)
     */
    Struct ingest(Array documents, Object vectorStore, Struct options);
    
    /**
     * Ingest documents into a vector store with default options
     * @param documents Array of documents to ingest
     * @param vectorStore vector store instance or name
     * @return Struct with ingestion results (ok, ingested, vectorStoreName)
     */
    Struct ingest(Array documents, Object vectorStore);
    
    /**
     * Ingest documents into a vector store asynchronously with options
     * @param documents Array of documents to ingest
     * @param vectorStore vector store instance or name
     * @param options optional ingestion options (autoSplit, maxChunkSize, overlap)
     * @return Future that completes with ingestion results
     */
    Future ingestAsync(Array documents, Object vectorStore, Struct options);
    
    /**
     * Ingest documents into a vector store asynchronously with default options
     * @param documents Array of documents to ingest
     * @param vectorStore vector store instance or name
     * @return Future that completes with ingestion results
     */
    Future ingestAsync(Array documents, Object vectorStore);
    
    /**
     * Register a custom document parser
     * @param parserName unique name for the parser (e.g., "pdf", "docx", "html")
     * @param config parser configuration (type: web|osgi, endpoint/udf)
     */
    void registerCustomParser(String parserName, Struct config);
    
    /**
     * Unregister a custom document parser
     * @param parserName name of the parser to remove
     */
    void unRegisterCustomParser(String parserName);
    
    /**
     * Clean up resources and close the service
     */
    @Override
    void close();
}
