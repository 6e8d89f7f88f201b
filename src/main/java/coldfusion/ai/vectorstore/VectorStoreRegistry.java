/*
 * Keeps named vector store configurations in a ConfigMap persisted to a watched file, along with a
 * map from each provider to its SPI implementation. load must run before any config method, since
 * they all read vectorStoreConfigurations, which load fills from the file or sets to an empty map.
 * Adds and modifications validate the alias, check that the struct can build a configuration,
 * encrypt apiKey and password in place, put the struct in the map and then serialize the whole
 * map. Reads return decrypted duplicates, so values held in the map stay encrypted.
 */
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.ai.vectorstore.inmemory.InMemoryVectorStoreProvider;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.VectorStoreService;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registry implementation for vector store services.
 * Handles registration and storage of vector store
 * service providers and their configurations.
 */
public class VectorStoreRegistry extends ServiceBase implements VectorStoreService {

    /**
     * Never stored inside a config. addConfigData drops it, getAllConfigData adds it only to
     * returned copies, and modifyConfigData rejects a struct that contains it.
     */
    private static final String ALIAS_KEY = "alias";
    // Set of sensitive fields that should be encrypted in configuration.
    private static final Set<String> fieldsToBeEncrypted = new HashSet<>(Arrays.asList(VectorStoreConstants.API_KEY, VectorStoreConstants.PASSWORD));

    /**
     * Holds encrypted structs keyed by alias; it is null until load runs.
     */
    private ConfigMap vectorStoreConfigurations;
    private File vectorStoreFile;
    /**
     * One SPI per provider; registering again for the same provider replaces the earlier one.
     */
    private final Map<VectorStoreProvider, VectorStoreSpi> serviceProviders = new HashMap<>();

    /**
     * Watching the file means external edits to it can trigger the service base's reload handling.
     */
    public VectorStoreRegistry(File vectorStoreFile) {
        this.vectorStoreFile = vectorStoreFile;
        this.setEnableWatch(true);
        this.setWatchFile(vectorStoreFile);
    }

    @Override
    public void start() throws ServiceException {
        super.start();
        // The in-memory store is part of the server; a restart keeps its collections.
        serviceProviders.computeIfAbsent(VectorStoreProvider.INMEMORY, p -> new InMemoryVectorStoreProvider());
    }

    public void load() throws ServiceException {
        try {
            // The canonical path is stored back, so later serialize calls write to that same file.
            vectorStoreFile = Utils.getCanonicalFile(vectorStoreFile);

            // Start with an empty config map when nothing has been stored yet.
            vectorStoreConfigurations = (ConfigMap) deserialize(vectorStoreFile);
            // deserialize gives null when nothing has been stored, and the empty map is named
            // "vectorstores".
            if (vectorStoreConfigurations == null) {
                vectorStoreConfigurations = new ConfigMap(this, "vectorstores");
            }
        } catch (Exception ex) {
            // Any failure, including a ClassCastException from a file that does not hold a
            // ConfigMap, is wrapped as a ServiceException.
            throw new ServiceException(ex);
        }
    }

    @Override
    public void registerServiceProvider(VectorStoreProvider provider,
                                        VectorStoreSpi vectorStoreServiceProvider) {
        this.serviceProviders.put(provider, vectorStoreServiceProvider);
    }

    @Override
    public void unregisterServiceProvider(VectorStoreProvider provider) {
        this.serviceProviders.remove(provider);
    }

    @Override
    public VectorStoreSpi getServiceProvider(VectorStoreProvider provider) {
        VectorStoreSpi serviceProvider = serviceProviders.get(provider);
        // An unregistered provider fails with its module name, so MILVUS reports "milvus".
        if (serviceProvider == null) {
            throw new ServiceFactory.ModuleNotAvailableException(provider.getModuleName());
        }
        return serviceProvider;
    }

    @Override
    public List<VectorStoreSpi> getServiceProviders() {
        // Returns a snapshot list, so callers adding to or removing from it do not change the
        // registry.
        return new ArrayList<>(this.serviceProviders.values());
    }

    @Override
    public void addConfigData(String alias, Struct config) throws ServiceException {
        // The alias format is checked before the struct for null, so a bad alias is reported even
        // when config is null as well.
        validateAlias(alias);
        validateConfigurationNotNull(config);

        // Adding never overwrites an alias; an existing alias must go through modifyConfigData.
        if (vectorStoreConfigurations.containsKey(alias)) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "aliasAlreadyExists", alias));
        }

        // The result is discarded. This call runs on the plaintext struct before encryption, and
        // any exception it throws stops the add before anything is stored. It runs on a copy, as
        // createConfig replaces an embeddingModel alias in its struct by the model's settings.
        Struct probe = new Struct();
        probe.putAll(config);
        VectorStoreConfigurationFactory.INSTANCE.createConfig(probe);
        // Encrypts the caller's struct in place, so the caller's Struct holds encrypted values
        // afterwards. An alias entry, as in a copy of a getAllConfigData entry, is dropped.
        config.remove(ALIAS_KEY);
        encryptFields(config);
        // The entry goes into the map before store runs, because store serializes the whole map
        // and not just this entry.
        vectorStoreConfigurations.put(alias, config);
        this.store(alias, config, null);
    }

    @Override
    public void modifyConfigData(String oldAlias, Struct struct) throws ServiceException {
        validateAlias(oldAlias);
        validateConfigurationNotNull(struct);
        // Modifying only works on an existing alias, and the alias itself cannot be renamed here.
        checkConfigurationContainsAlias(oldAlias);
        if(struct.containsKey(ALIAS_KEY)) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "aliasCannotBeModified"));
        }

        // A decrypted duplicate of the current entry, taken before the map is overwritten and
        // passed to store as the old value.
        Struct oldStruct = getConfigData(oldAlias);

        Struct probe = new Struct();
        probe.putAll(struct);
        VectorStoreConfigurationFactory.INSTANCE.createConfig(probe);
        // Like addConfigData, this encrypts the caller's struct in place.
        encryptFields(struct);
        vectorStoreConfigurations.put(oldAlias, struct);
        this.store(oldAlias, struct, oldStruct);
    }

    @Override
    public void deleteConfigData(String alias) throws ServiceException {
        // getRawConfigData throws for an invalid or unknown alias, so nothing is removed in that
        // case; the struct held in the map is passed as the old value.
        Object copy = getRawConfigData(alias);
        vectorStoreConfigurations.remove(alias);
        this.store(alias, null, copy);
    }

    @Override
    public Struct getConfigData(String alias) {
        Struct config = getRawConfigData(alias);

        try {
            // Decrypting a duplicate keeps the struct held in the map encrypted.
            Struct decryptedConfig = (Struct) config.duplicate();
            decryptFields(decryptedConfig);
            return decryptedConfig;

        } catch (Exception e) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "configDecryptionError", alias), e);
        }
    }

    @Override
    public List<Struct> getAllConfigData() {
        List<Struct> result = new ArrayList<Struct>();
        // Entries whose value is not a Struct are skipped and not returned.
        for (Object key : vectorStoreConfigurations.keySet()) {
            Object value = vectorStoreConfigurations.get(key);
            if (value instanceof Struct config) {
                try {
                    Struct decryptedConfig = (Struct) config.duplicate();
                    decryptFields(decryptedConfig);
                    // Each returned struct carries its alias under "alias"; addConfigData removes
                    // that key if the struct is passed back.
                    result.add(updateAliasInConfig((String)key, decryptedConfig));
                } catch (Exception e) {
                    // One entry that fails here fails the whole call, and no partial list is
                    // returned.
                    throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "configDecryptionError", key), e);
                }
            }
        }
        return result;
    }

    private Struct updateAliasInConfig(String alias, Struct config) {
        // Copies into a new Struct, so the alias key is added only to the returned value.
        Struct result = new Struct();
        result.putAll(config);
        result.put(ALIAS_KEY, alias);
        return result;
    }

    private Struct getRawConfigData(String alias) {
        validateAlias(alias);
        checkConfigurationContainsAlias(alias);

        // Returns the struct held in the map, still encrypted; callers must not change it.
        return (Struct) vectorStoreConfigurations.get(alias);
    }

    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        // Changes are broadcast by default.
        this.store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        // Always writes the full map; key, value and oldValue describe the single change, with a
        // null value for a delete.
        serialize(this.vectorStoreConfigurations, this.vectorStoreFile, broadcast, key, value, oldValue);
    }

    private void validateAlias(String alias) {
        // A null, empty or whitespace-only alias is rejected before the format check.
        if(Objects.isNull(alias) || alias.trim().isEmpty()) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "aliasCannotBeEmpty"));
        }

        // Regex to allow starting with a letter (a-z or A-Z) and the rest of the string
        // can contain letters, digits, underscores, or hyphens. First char should be a letter.
        if (!alias.matches("^[a-zA-Z][a-zA-Z0-9_-]*$")) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "aliasInvalidFormat"));
        }
    }

    private void validateConfigurationNotNull(Struct configData) {
        if(Objects.isNull(configData)) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "configCannotBeNull"));
        }
    }

    private void checkConfigurationContainsAlias(String alias) {
        if(!vectorStoreConfigurations.containsKey(alias)) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "configDoesNotExist", alias));
        }
    }

    /**
     * Encrypts apiKey and password in place, and only when they are non-empty strings.
     */
    private void encryptFields(Struct struct) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        // With no seed, values are stored as plaintext.
        if (Utils.isNullOrEmptyString(seed)) {
            return;
        }

        for (String fieldName : fieldsToBeEncrypted) {
            if (struct.containsKey(fieldName)) {
                Object value = struct.get(fieldName);
                if (value instanceof String && !((String) value).isEmpty()) {
                    try {
                        String encryptedValue = PasswordUtils.encryptPassword((String) value, seed);
                        struct.put(fieldName, encryptedValue);
                    } catch (Exception e) {
                        // A failed encryption is only logged, and that field keeps its plaintext
                        // value.
                        CFLogs.SERVER_LOG.warn(RB.getString(VectorStoreRegistry.class, "encryptionFailure", fieldName), e);
                    }
                }
            }
        }
    }

    /**
     * The reverse of encryptFields, applied in place to a copy.
     */
    private void decryptFields(Struct struct) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        if (Utils.isNullOrEmptyString(seed)) {
            return;
        }

        for (String fieldName : fieldsToBeEncrypted) {
            if (struct.containsKey(fieldName)) {
                Object value = struct.get(fieldName);
                if (value instanceof String && !((String) value).isEmpty()) {
                    try {
                        String decryptedValue = PasswordUtils.decryptPassword((String) value, seed);
                        struct.put(fieldName, decryptedValue);
                    } catch (Exception e) {
                        // A failed decryption is logged at debug, and the field keeps its stored
                        // value; this also covers a value stored as plaintext while no seed was
                        // set.
                        CFLogs.SERVER_LOG.debug(RB.getString(VectorStoreRegistry.class, "decryptionFailure", fieldName), e);
                    }
                }
            }
        }
    }
}
