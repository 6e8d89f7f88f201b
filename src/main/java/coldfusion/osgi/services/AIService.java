package coldfusion.osgi.services;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.Service;

import java.util.List;
import java.util.Map;

/**
 * AI Service Interface for LangChain4j integration
 * This interface defines the contract for AI-related services
 */
public interface AIService extends Service {
    
    /**
     * Get MCP Client Transport Builder
     * @param serverType type of MCP server (stdio, http, sse)
     * @return MCPClientTransportBuilder instance
     */
    Object getMCPClientTransportBuilder(String serverType);
    
    /**
     * Get MCP Client Builder  
     * @param transport MCP transport
     * @return MCPClientBuilder instance
     */
    Object getMCPClientBuilder(Object transport);
    
    /**
     * Get MCP Client Capabilities Builder
     * @return MCPClientCapabilitiesBuilder instance
     */
    Object getMCPClientCapabilitiesBuilder();
    
    /**
     * Get MCP Server Builder
     * @return MCPServerBuilder instance  
     */
    Object getMCPServerBuilder();
    
    /**
     * Get MCP Server Capabilities Builder
     * @return MCPServerCapabilitiesBuilder instance
     */
    Object getMCPServerCapabilitiesBuilder();
    
    /**
     * Create MCP Server with configuration
     * @param config configuration map with name, version, transport, capabilities
     * @return MCP Server instance
     */
    Object createMCPServer(Map config);
    
    /**
     * Create MCP Server with individual parameters
     * @param name server name
     * @param version server version  
     * @param capabilities server capabilities
     */
    Object createMCPServer(String name, String version, Struct capabilities);
    
    /**
     * List all registered MCP servers
     * @return List of server configuration structs
     */
    List<coldfusion.runtime.Struct> listMcpServers();
    
    /**
     * Get a specific MCP server
     * @param name server name
     * @param version server version
     * @return McpServer instance or null
     */
    Object getMCPServer(String name, String version);
    
    /**
     * Remove an MCP server
     * @param name server name
     * @param version server version
     * @return true if removed, false if not found
     */
    boolean removeMcpServer(String name, String version);
    
    /**
     * Check if an MCP server exists
     * @param name server name
     * @param version server version
     * @return true if exists, false otherwise
     */
    boolean mcpServerExists(String name, String version);
    
    /**
     * Create MCP Client with configuration
     * @param config configuration map with transport and capabilities
     * @return MCP Client instance
     */
    Object createMCPClient(Map config);
    
    /**
     * Create a LangChain4j Model based on type and configuration
     * @param config configuration struct containing model parameters
     * @return LangChain4j model instance
     */
    Object createChatModel(Struct config);
    
    /**
     * Create a LangChain4j AiService from an interface
     * @param config configuration struct containing interface and model details
     * @return AiService instance implementing the interface
     */
    Object createAiService(Struct config);

    /**
     * Create an Embedding Model based on type and configuration
     * @param config configuration struct containing model parameters
     * @return LangChain4j EmbeddingModel instance
     */
    Object createEmbeddingModel(Struct config);

    /**
     * Create a DocumentProcessingService instance
     * @return DocumentProcessingService instance
     */
    coldfusion.osgi.services.DocumentProcessingService createDocumentProcessingService();

    /**
     * Create a SimpleRAGService instance
     * @return SimpleRAGService instance
     */
    coldfusion.osgi.services.SimpleRAGService createSimpleRagService(Object aiChatModel, Object embeddingModel, Struct config);

    /**
     * Save MCP server configurations
     * @param config JSON string of MCP servers configuration
     */
    Struct saveMCPServers(String config);
    
    /**
     * Load MCP servers configuration from file
     * @return JSON string of MCP servers configuration
     */
    String loadMCPServers();
    
    /**
     * Get MCP servers with available tools
     * @return Struct with server configurations and their tools
     */
    Struct getMCPServersWithTools();
    
    /**
     * Clear MCP tools cache
     */
    void clearMCPToolsCache();
    
    /**
     * Get MCP server wrapper with available tools (for console functionality)
     * @param serverName name of the server
     * @return Struct with server wrapper information
     */
    Struct getMCPServerWithTools(String serverName);
    
    /**
     * Get MCP servers cache info without triggering new fetches (for list operations)
     * Returns servers with only cache status information, no tool data
     * @return Struct with server configurations and cache status only
     */
    Struct getMCPServersWithToolsFromCacheOnly();
    
    /**
     * Get MCP client wrapper for a server
     * @param serverName name of the server
     * @return MCPClientWrapper object or null if not found
     */
    Object getMCPClientWrapper(String serverName);
    
    /**
     * Save LLM models configuration securely
     * @param models struct of model configurations
     */
    void saveLLMModels(Struct models);
    
    /**
     * Load LLM models configuration securely
     * @return struct of model configurations
     */
    Struct loadLLMModels();
    
    /**
     * Encrypt a secret value
     * @param value the value to encrypt
     * @return encrypted value
     */
    String encryptSecret(String value);
    
    /**
     * Decrypt a secret value
     * @param encryptedValue the encrypted value
     * @return decrypted value
     */
    String decryptSecret(String encryptedValue);
    
    /**
     * Create a chat model from stored configuration
     * @param modelAlias the model alias
     * @return LangChain4j chat model instance
     */
    Object createChatModelFromConfig(String modelAlias);
    
    /**
     * Create a chat model from stored configuration with options
     * @param modelAlias the model alias
     * @param options additional options
     * @return LangChain4j chat model instance
     */
    Object createChatModelFromConfig(String modelAlias, Struct options);
    
    /**
     * Validate LLM configuration
     * @param config the configuration to validate
     * @return validation result with success status and message
     */
    Array validateLLMConfig(Struct config);

    /**
     * Looks up a single embedding model configuration by alias. The alias is the same kind of key
     * taken by the add, modify and delete methods below, and the result is a runtime Struct rather
     * than a model instance.
     */
    coldfusion.runtime.Struct getEmbeddingModelConfig(String alias);
    
    /**
     * Get all embedding model configurations
     * @return List of Struct containing all embedding model configurations
     */
    List<Struct> getAllEmbeddingModelConfigs();

    /**
     * Get all embedding model aliases
     * @return Array of embedding model aliases
     */
    String[] getAllEmbeddingModelAliases();

    /**
     * Add an embedding model configuration
     * @param alias the alias of the embedding model
     * @param modelConfig the configuration Struct for the model
     */
    void addEmbeddingModelConfig(String alias, Struct modelConfig);

    /**
     * Modify an existing embedding model configuration
     * @param alias the alias of the embedding model to modify
     * @param modelConfig the new configuration Struct for the model
     */
    void modifyEmbeddingModelConfig(String alias, Struct modelConfig);

    /**
     * Delete an embedding model configuration
     * @param alias the alias of the embedding model to delete
     */
    void deleteEmbeddingModelConfig(String alias);

    /**
     * Builds a workflow graph from a map of nodes keyed by String. The return type is Object, so
     * callers hold the graph as an opaque value and pass it back to executeWorkflow.
     */
    Object createWorkflowGraph(Map<String, Object> nodes);
    /**
     * Same as the single-argument form, with an added String-keyed executionConfig map that is
     * supplied when the graph is built.
     */
    Object createWorkflowGraph(Map<String, Object> nodes, Map<String, Object> executionConfig);
    /**
     * Because workflow is typed Object, the compiler cannot check that it came from
     * createWorkflowGraph. A wrong value shows up only at run time. Both inputData and the result
     * are String-keyed maps.
     */
    Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> inputData);
    /**
     * Adds an int and a boolean to the two-argument form. Unlike executionConfig, these are passed
     * on each execute call, so they can differ between runs of the same graph object.
     */
    Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> inputData, int initialSteadyMaxIterationValue, boolean zeroIterationReserved);
}
