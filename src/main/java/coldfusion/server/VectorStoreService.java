/*
 * Couples two registries: providers mapped to their implementation, which register and unregister
 * change and getServiceProvider reads, and configuration structs addressed by alias, whose add,
 * modify and delete may fail with ServiceException.
 */
package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.runtime.Struct;

import java.util.List;

/**
 * The vector stores of the AI services: the provider implementations that are installed, and the
 * stores configured under an alias.
 */
public interface VectorStoreService extends Service
{
    /**
     * The second argument is the implementation that getServiceProvider later returns for the
     * provider.
     */
    void registerServiceProvider(VectorStoreProvider provider, VectorStoreSpi vectorStoreServiceProvider);

    void unregisterServiceProvider(VectorStoreProvider provider);

    /** The provider's implementation; ServiceFactory.ModuleNotAvailableException when none is installed. */
    VectorStoreSpi getServiceProvider(VectorStoreProvider provider);

    List<VectorStoreSpi> getServiceProviders();

    void addConfigData(String alias, Struct config) throws ServiceException;

    void modifyConfigData(String oldAlias, Struct struct) throws ServiceException;

    void deleteConfigData(String alias) throws ServiceException;

    Struct getConfigData(String alias);

    List<Struct> getAllConfigData();
}
