/*
 * Checks how VectorStoreConfigurationFactory.INSTANCE builds a vector store configuration in three
 * ways: from no argument, from a settings struct, and from an alias registered with the vector
 * store service. It also checks how the factory reports bad fields, unknown embedding model names
 * and providers whose module is missing. Each test starts from a fresh temporary root directory
 * with the AI and vector store services of ServiceFactory set to null, so getAIService(true) and
 * getVectorStoreService(true) build new ones and no registration carries over between tests. An
 * embedding model is named by an alias that must be added to the AI service before a configuration
 * refers to it.
 */
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.AIServiceImpl;
import coldfusion.ai.embedding.AllMiniLmEmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.inmemory.InMemoryVectorStoreConfiguration;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class VectorStoreConfigurationFactoryTest {

    @TempDir
    Path root;

    @BeforeEach
    void server() {
        // The root directory is set before any service is created, so anything the services read
        // or write stays inside the JUnit temporary folder.
        System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
        // Clearing both services means the "mini" alias registered in one test is not there in the
        // other, and "nosuch" stays unregistered.
        ServiceFactory.setVectorStoreService(null);
        ServiceFactory.setAIService(null);
    }

    /**
     * Pairs the arguments in order, so struct("a", 1, "b", 2) puts a→1 and b→2; an odd count reads
     * past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put(pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    @Test
    void configurationFromNothingAStructOrAnAlias() throws Exception {
        VectorStoreConfiguration byDefault = VectorStoreConfigurationFactory.INSTANCE.createConfig();
        assertInstanceOf(InMemoryVectorStoreConfiguration.class, byDefault);
        assertEquals(VectorStoreProvider.INMEMORY, byDefault.getProvider());
        assertInstanceOf(AllMiniLmEmbeddingModel.class, byDefault.getEmbeddingModel());
        assertEquals("default", byDefault.getCollectionIdentifier());

        AIService ai = ServiceFactory.getAIService(true);
        assertInstanceOf(AIServiceImpl.class, ai);
        // The struct below refers to the model by this alias, and the factory turns it into an
        // AllMiniLm model.
        ai.addEmbeddingModelConfig("mini", struct("provider", "ALL_MINILM"));
        // topK is given as the string "3" and comes back as the int 3, so numeric strings are
        // converted; the provider is written "InMemory" here and "inmemory" below, so its case
        // does not matter.
        Struct config = struct("provider", "InMemory", "embeddingModel", "mini", "topK", "3", "minScore", 0.5,
                "collectionName", "faq");
        VectorStoreConfiguration fromStruct = VectorStoreConfigurationFactory.INSTANCE.createConfig(config);
        assertEquals(3, fromStruct.getTopK());
        assertEquals(0.5, fromStruct.getMinScore());
        assertEquals("faq", fromStruct.getCollectionIdentifier());
        assertInstanceOf(AllMiniLmEmbeddingModel.class, fromStruct.getEmbeddingModel());

        // The alias entry keeps embeddingModel as the alias string, as the next line shows;
        // createConfig("faqStore") resolves it only when it builds the configuration.
        ServiceFactory.getVectorStoreService(true).addConfigData("faqStore", struct("provider", "inmemory",
                "embeddingModel", "mini", "collectionName", "faq"));
        assertEquals("mini", ServiceFactory.getVectorStoreService(true).getConfigData("faqStore").get("embeddingModel"));
        VectorStoreConfiguration fromAlias = VectorStoreConfigurationFactory.INSTANCE.createConfig("faqStore");
        assertEquals("faq", fromAlias.getCollectionIdentifier());
        assertInstanceOf(AllMiniLmEmbeddingModel.class, fromAlias.getEmbeddingModel());
    }

    @Test
    void invalidSettingsAndModulesThatAreNotInstalled() {
        VectorStoreConfigurationFactory factory = VectorStoreConfigurationFactory.INSTANCE;
        // A topK of 0 fails field validation. A well-formed name that is not registered as an
        // embedding model fails differently, with ServiceRuntimeException.
        assertThrows(FieldValidationFailedException.class, () -> factory.createConfig(struct("provider", "inmemory", "topK", 0)));
        assertThrows(ServiceRuntimeException.class, () -> factory.createConfig(struct("provider", "inmemory", "embeddingModel", "nosuch")));

        // An embedding model can also be given inline as a nested struct; for the OPENAI provider
        // the exception names "ai" as the module that is not available.
        ServiceFactory.ModuleNotAvailableException openai = assertThrows(ServiceFactory.ModuleNotAvailableException.class,
                () -> factory.createConfig(struct("provider", "inmemory", "embeddingModel", struct("provider", "OPENAI"))));
        assertEquals("ai", openai.moduleName);
        AIService ai = ServiceFactory.getAIService(true);
        // The AI service refuses chat models and the document processing service with the same
        // exception type.
        assertThrows(ServiceFactory.ModuleNotAvailableException.class, () -> ai.createChatModel(struct("provider", "OPENAI")));
        assertThrows(ServiceFactory.ModuleNotAvailableException.class, ai::createDocumentProcessingService);
    }
}
