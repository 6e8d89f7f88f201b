/*
 * Tests the vector store registry against a temporary server root, set in the root-directory
 * property before each test, with the cached service cleared. The first test adds, modifies,
 * reloads, deletes and copies aliased configurations. It checks that the settings file never holds
 * the API keys or passwords as written, while a reloaded registry returns them. The second test
 * covers the errors: a duplicate or invalid alias, a missing configuration, a changed alias entry,
 * providers that are not installed or not known, and a value that can't be stored.
 */
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.exception.UnsupportedProviderException;
import coldfusion.ai.vectorstore.inmemory.InMemoryVectorStoreProvider;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.VectorStoreService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class VectorStoreRegistryTest {

    @TempDir
    Path root;

    @BeforeEach
    void server() {
        // Each test gets a fresh @TempDir, so settings written by one test are never read by
        // another.
        System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
        // Clearing the factory's instance makes the next getVectorStoreService call create a new
        // service, which reads its settings under the new root.
        ServiceFactory.setVectorStoreService(null);
    }

    /**
     * Every configuration carries an API key and a password, so the tests can look for them in the
     * settings file.
     */
    private static Struct config(String collection) {
        Struct config = new Struct();
        config.put("provider", "inmemory");
        config.put("collectionName", collection);
        config.put("apiKey", "sk-secret-123");
        config.put("password", "pa55word");
        return config;
    }

    @Test
    void aliasedConfigurationsSurviveAReloadWithSecretsEncrypted() throws Exception {
        VectorStoreService service = ServiceFactory.getVectorStoreService(true);
        assertInstanceOf(VectorStoreRegistry.class, service);
        assertInstanceOf(InMemoryVectorStoreProvider.class, service.getServiceProvider(VectorStoreProvider.INMEMORY));
        service.addConfigData("docs", config("docs"));
        service.addConfigData("notes", config("notes"));
        Struct changed = config("notes2");
        changed.put("apiKey", "sk-other-456");
        // Modifying under the alias notes keeps that alias but changes the collection to notes2
        // and the key to a new one.
        service.modifyConfigData("notes", changed);

        // Read as ISO-8859-1 so that every byte decodes, letting the contains checks run whatever
        // the file holds.
        String onDisk = new String(Files.readAllBytes(CFService.getFile("neo-vectorstore.settings").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(onDisk.contains("docs") && onDisk.contains("notes2"));
        assertFalse(onDisk.contains("sk-secret-123") || onDisk.contains("sk-other-456") || onDisk.contains("pa55word"));

        ServiceFactory.setVectorStoreService(null);
        VectorStoreService reloaded = ServiceFactory.getVectorStoreService(true);
        // Dropping the service and asking again forces a load from the file, so the values below
        // prove they survive a restart.
        assertNotSame(service, reloaded);
        assertEquals("sk-secret-123", reloaded.getConfigData("docs").get("apiKey"));
        assertEquals("pa55word", reloaded.getConfigData("docs").get("password"));
        assertEquals("sk-other-456", reloaded.getConfigData("notes").get("apiKey"));
        assertEquals("notes2", reloaded.getConfigData("notes").get("collectionName"));
        assertEquals(2, reloaded.getAllConfigData().size());
        // Each listed configuration carries its alias under the key alias; docs comes first.
        assertEquals("docs", reloaded.getAllConfigData().get(0).get("alias"));

        reloaded.deleteConfigData("notes");
        assertEquals(1, reloaded.getAllConfigData().size());
        // a copy of a listed configuration, its alias entry included, is stored under its new alias only
        reloaded.addConfigData("docs2", reloaded.getAllConfigData().get(0));
        Struct copy = reloaded.getConfigData("docs2");
        assertFalse(copy.containsKey("alias"));
        // The copy, with no alias entry of its own, can be changed and saved under docs2, unlike
        // the struct with a different alias further down.
        copy.put("topK", 3);
        reloaded.modifyConfigData("docs2", copy);
    }

    @Test
    void errors() throws Exception {
        VectorStoreService service = ServiceFactory.getVectorStoreService(true);
        service.addConfigData("dup", config("dup"));
        // Adding under an alias already in use throws, and the message names that alias.
        ServiceRuntimeException dup = assertThrows(ServiceRuntimeException.class, () -> service.addConfigData("dup", config("x")));
        assertEquals("A vector store configuration with the alias dup already exists.", dup.getMessage());
        // An alias that starts with a digit and holds a space is refused.
        assertThrows(ServiceRuntimeException.class, () -> service.addConfigData("1bad alias", config("x")));
        assertThrows(ServiceRuntimeException.class, () -> service.getConfigData("missing"));
        Struct withAlias = config("x");
        withAlias.put("alias", "other");
        // A struct whose alias entry differs from the alias being modified is refused.
        assertThrows(ServiceRuntimeException.class, () -> service.modifyConfigData("dup", withAlias));

        // A known provider whose module isn't installed raises ModuleNotAvailableException with
        // the module's lower-case name; a provider name that isn't known raises
        // UnsupportedProviderException instead.
        ServiceFactory.ModuleNotAvailableException milvus = assertThrows(ServiceFactory.ModuleNotAvailableException.class,
                () -> service.getServiceProvider(VectorStoreProvider.MILVUS));
        assertEquals("milvus", milvus.moduleName);
        Struct pinecone = config("p");
        pinecone.put("provider", "pinecone");
        assertThrows(ServiceFactory.ModuleNotAvailableException.class, () -> service.addConfigData("pine", pinecone));
        Struct unknown = config("u");
        unknown.put("provider", "nosuchstore");
        assertThrows(UnsupportedProviderException.class, () -> service.addConfigData("unknown", unknown));
        // The failed pinecone add stored nothing under its alias.
        assertThrows(ServiceRuntimeException.class, () -> service.getConfigData("pine"));
        // a value that can't be stored leaves no temporary file beside the settings
        Struct odd = config("odd");
        // A plain Object can't be stored, so the add throws ServiceException, and the settings
        // directory is then checked for leftover .tmp files.
        odd.put("extra", new Object());
        assertThrows(ServiceException.class, () -> service.addConfigData("odd", odd));
        try (var files = Files.list(CFService.getFile("neo-vectorstore.settings").toPath().getParent())) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".tmp")));
        }
    }
}
