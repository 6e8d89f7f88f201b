/*
 * Keeps one ConfigMap of settings in memory and writes the whole of it to the settings file on
 * every change. Reads go straight to that map. Each write method is synchronized, changes the map
 * first, and then calls store with the changed key and its new and old values. withSecret makes
 * every config that goes in or comes out a copy, with its apiKey encrypted on the way in and
 * decrypted on the way out, so callers never hold the stored structs. Every AIService method of
 * the separate AI module throws the exception built by notInstalled.
 */
package coldfusion.ai;

import coldfusion.ai.embedding.EmbeddingModelFactory;
import coldfusion.ai.vectorstore.VectorStoreConstants;
import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.osgi.services.SimpleRAGService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The AI service of the server. It holds the embedding model and LLM model configurations, kept in
 * its file with their API keys encrypted. Chat models, AI services, MCP, workflows, document
 * processing and RAG are the work of the AI module, which is installed separately: without it they
 * report the module as not installed.
 */
public class AIServiceImpl extends ServiceBase implements AIService {

    /**
     * Key, inside settings, of the map from alias to embedding model config.
     */
    private static final String EMBEDDING_MODELS = "embeddingModels";
    /**
     * Key of the LLM model struct. Unlike the embedding models it is absent until saveLLMModels
     * first runs.
     */
    private static final String LLM_MODELS = "llmModels";
    /**
     * Added only to the copies returned by getAllEmbeddingModelConfigs; a stored config has no
     * alias of its own, since the alias is its map key.
     */
    private static final String ALIAS_KEY = "alias";

    /**
     * Resolved through CFService.getFile into aiFile, which is both the serialized store and the
     * watched file.
     */
    static final String AI_FILE = "neo-ai.settings";

    private final File aiFile = CFService.getFile(AI_FILE);
    /**
     * The default used until load runs, and again whenever the file holds nothing.
     */
    private ConfigMap settings = newSettings();

    /**
     * The service of the server, kept in lib/neo-ai.settings.
     */
    public AIServiceImpl() {
        this.setEnableWatch(true);
        this.setWatchFile(aiFile);
    }

    /**
     * The embedding model map is always created, so embeddingModels never returns null for fresh
     * settings.
     */
    private ConfigMap newSettings() {
        ConfigMap map = new ConfigMap(this, "ai");
        map.put(EMBEDDING_MODELS, new ConfigMap(this, EMBEDDING_MODELS));
        return map;
    }

    public void load() throws ServiceException {
        try {
            // A null result from deserialize falls back to empty settings. On any failure the
            // exception is wrapped and settings keeps its earlier value, since the assignment is
            // never reached.
            ConfigMap stored = (ConfigMap) deserialize(aiFile);
            settings = stored != null ? stored : newSettings();
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Synchronized, like its callers. The checked ServiceException becomes a runtime exception
     * because the public write methods declare none. Callers have already changed the map by the
     * time store runs.
     */
    private synchronized void store(Object key, Object value, Object oldValue) {
        try {
            serialize(settings, aiFile, true, key, value, oldValue);
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        }
    }

    private Map<String, Object> embeddingModels() {
        // Unchecked cast of the live map, so puts and removes on it change settings directly.
        return (Map<String, Object>) settings.get(EMBEDDING_MODELS);
    }

    // ---- embedding model configurations

    public Struct getEmbeddingModelConfig(String alias) {
        // The copy means a caller editing the returned struct leaves the stored config unchanged.
        // An invalid or unknown alias throws before anything is copied.
        return withSecret((Struct) existingEmbeddingModel(alias), false);
    }

    public List<Struct> getAllEmbeddingModelConfigs() {
        List<Struct> result = new ArrayList<>();
        for (Map.Entry<String, Object> entry : embeddingModels().entrySet()) {
            // Each entry becomes a decrypted copy with its alias added under ALIAS_KEY.
            Struct config = withSecret((Struct) entry.getValue(), false);
            config.put(ALIAS_KEY, entry.getKey());
            result.add(config);
        }
        return result;
    }

    public String[] getAllEmbeddingModelAliases() {
        // A snapshot array of the aliases, empty when none are configured.
        return embeddingModels().keySet().toArray(new String[0]);
    }

    public synchronized void addEmbeddingModelConfig(String alias, Struct modelConfig) {
        // Checks run in order: alias syntax, then the provider, then duplicates. The first failure
        // wins and nothing is stored.
        validateAlias(alias);
        validateEmbeddingModelConfig(modelConfig);
        if (embeddingModels().containsKey(alias)) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "embeddingModelAlreadyExists", alias));
        }
        Struct stored = withSecret(modelConfig, true);
        embeddingModels().put(alias, stored);
        // A null old value tells serialize that this is an addition.
        store(alias, stored, null);
    }

    public synchronized void modifyEmbeddingModelConfig(String alias, Struct modelConfig) {
        // existingEmbeddingModel validates the alias and requires it to exist, so modify never
        // creates a config.
        Object old = existingEmbeddingModel(alias);
        validateEmbeddingModelConfig(modelConfig);
        Struct stored = withSecret(modelConfig, true);
        embeddingModels().put(alias, stored);
        store(alias, stored, old);
    }

    public synchronized void deleteEmbeddingModelConfig(String alias) {
        Object old = existingEmbeddingModel(alias);
        embeddingModels().remove(alias);
        // A null new value marks the removal.
        store(alias, null, old);
    }

    public Object createEmbeddingModel(Struct config) {
        // Takes a config struct, not an alias. Only the ALL_MINILM provider yields a model here;
        // see EmbeddingModelFactory.
        return EmbeddingModelFactory.INSTANCE.create(config);
    }

    private Object existingEmbeddingModel(String alias) {
        validateAlias(alias);
        Object config = embeddingModels().get(alias);
        if (config == null) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "embeddingModelDoesNotExist", alias));
        }
        return config;
    }

    private static void validateAlias(String alias) {
        // The first character must be a letter and the rest letters, digits, "_" or "-".
        // "openai_small" and "m-1" pass; "1model", "_x", "" and null fail.
        if (alias == null || !alias.matches("^[a-zA-Z][a-zA-Z0-9_-]*$")) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "aliasInvalid", alias));
        }
    }

    private static void validateEmbeddingModelConfig(Struct modelConfig) {
        // Only the provider is checked, and a blank one such as "  " is rejected like a missing
        // one. A null config fails the same way; other keys are not examined.
        Object provider = modelConfig == null ? null : modelConfig.get(VectorStoreConstants.PROVIDER_KEY);
        if (provider == null || provider.toString().trim().isEmpty()) {
            throw new ServiceRuntimeException(RB.getString(EmbeddingModelFactory.class, "embeddingProviderMissing"));
        }
    }

    // ---- LLM model configurations

    public synchronized void saveLLMModels(Struct models) {
        // Replaces the whole LLM set: a model absent from models is dropped. Struct entries get
        // encrypted copies; any other value is stored as it is.
        Struct stored = new Struct();
        for (Object key : models.keySet()) {
            Object model = models.get(key);
            stored.put(key, model instanceof Struct config ? withSecret(config, true) : model);
        }
        Object old = settings.get(LLM_MODELS);
        settings.put(LLM_MODELS, stored);
        store(LLM_MODELS, stored, old);
    }

    public Struct loadLLMModels() {
        Struct result = new Struct();
        // Gives an empty struct when nothing was saved or the stored value is not a Struct.
        if (settings.get(LLM_MODELS) instanceof Struct stored) {
            for (Object key : stored.keySet()) {
                Object model = stored.get(key);
                result.put(key, model instanceof Struct config ? withSecret(config, false) : model);
            }
        }
        return result;
    }

    // ---- secrets

    /**
     * Without a seed the value is kept as it is, as the other services of the server do.
     */
    public String encryptSecret(String value) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        // Empty values are never encrypted, so an empty key reads back empty. A value encrypted
        // here needs the same seed for decryptSecret to read it.
        if (value == null || value.isEmpty() || Utils.isNullOrEmptyString(seed)) {
            return value;
        }
        try {
            return PasswordUtils.encryptPassword(value, seed);
        } catch (Exception ex) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "secretEncryptionFailure"), ex);
        }
    }

    public String decryptSecret(String encryptedValue) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        // Follows the same pass-through rules as encryptSecret. A failure is reported as
        // secretDecryptionFailure, with the cause attached.
        if (encryptedValue == null || encryptedValue.isEmpty() || Utils.isNullOrEmptyString(seed)) {
            return encryptedValue;
        }
        try {
            return PasswordUtils.decryptPassword(encryptedValue, seed);
        } catch (Exception ex) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "secretDecryptionFailure"), ex);
        }
    }

    /**
     * A copy of config whose apiKey is encrypted (encrypt true) or decrypted.
     */
    private Struct withSecret(Struct config, boolean encrypt) {
        Struct copy = new Struct();
        // Copies the top-level entries only, as Map.putAll does.
        copy.putAll(config);
        // Only a String apiKey is transformed; a missing or non-text key leaves the copy as it is.
        if (copy.get(VectorStoreConstants.API_KEY) instanceof String secret) {
            copy.put(VectorStoreConstants.API_KEY, encrypt ? encryptSecret(secret) : decryptSecret(secret));
        }
        return copy;
    }

    // ---- the work of the AI module

    private static ServiceFactory.ModuleNotAvailableException notInstalled() {
        // Built fresh on each call, so every throw carries its own stack trace. The module name is
        // shared with EmbeddingModelFactory.
        return new ServiceFactory.ModuleNotAvailableException(EmbeddingModelFactory.AI_MODULE);
    }

    public Object getMCPClientTransportBuilder(String serverType) { throw notInstalled(); }
    public Object getMCPClientBuilder(Object transport) { throw notInstalled(); }
    public Object getMCPClientCapabilitiesBuilder() { throw notInstalled(); }
    public Object getMCPServerBuilder() { throw notInstalled(); }
    public Object getMCPServerCapabilitiesBuilder() { throw notInstalled(); }
    public Object createMCPServer(Map config) { throw notInstalled(); }
    public Object createMCPServer(String name, String version, Struct capabilities) { throw notInstalled(); }
    public List<Struct> listMcpServers() { throw notInstalled(); }
    public Object getMCPServer(String name, String version) { throw notInstalled(); }
    public boolean removeMcpServer(String name, String version) { throw notInstalled(); }
    public boolean mcpServerExists(String name, String version) { throw notInstalled(); }
    public Object createMCPClient(Map config) { throw notInstalled(); }
    public Object createChatModel(Struct config) { throw notInstalled(); }
    public Object createAiService(Struct config) { throw notInstalled(); }
    public DocumentProcessingService createDocumentProcessingService() { throw notInstalled(); }
    public SimpleRAGService createSimpleRagService(Object aiChatModel, Object embeddingModel, Struct config) { throw notInstalled(); }
    public Struct saveMCPServers(String config) { throw notInstalled(); }
    public String loadMCPServers() { throw notInstalled(); }
    public Struct getMCPServersWithTools() { throw notInstalled(); }
    public void clearMCPToolsCache() { throw notInstalled(); }
    public Struct getMCPServerWithTools(String serverName) { throw notInstalled(); }
    public Struct getMCPServersWithToolsFromCacheOnly() { throw notInstalled(); }
    public Object getMCPClientWrapper(String serverName) { throw notInstalled(); }
    public Object createChatModelFromConfig(String modelAlias) { throw notInstalled(); }
    public Object createChatModelFromConfig(String modelAlias, Struct options) { throw notInstalled(); }
    public Array validateLLMConfig(Struct config) { throw notInstalled(); }
    public Object createWorkflowGraph(Map<String, Object> nodes) { throw notInstalled(); }
    public Object createWorkflowGraph(Map<String, Object> nodes, Map<String, Object> executionConfig) { throw notInstalled(); }
    public Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> inputData) { throw notInstalled(); }
    public Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> inputData, int initialSteadyMaxIterationValue, boolean zeroIterationReserved) { throw notInstalled(); }
}
