/*
 * Runs the vector store client factory against one temporary server root shared by every test of
 * the class. The default configuration gives an in-memory client whose searches rank the closest
 * texts first. Its collection is seen by every client of the same configuration, and it can delete
 * by id, by metadata, or the whole collection. Registering the in-memory provider under the qdrant
 * name shows that cached clients are kept apart by collection. A qdrant configuration with nothing
 * registered, and a chroma struct, show providers that are not installed.
 */
package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.ai.vectorstore.inmemory.InMemoryVectorStoreConfiguration;
import coldfusion.ai.vectorstore.inmemory.InMemoryVectorStoreProvider;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.List;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VectorStoreServiceFactoryTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void server() {
        // Set once for the class, since the @TempDir is static.
        System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
        ServiceFactory.setVectorStoreService(null);
    }

    /**
     * Builds a document in map form: its text and a metadata struct with one topic entry, which
     * the delete-by-metadata step matches.
     */
    private static Map<String, Object> text(String text, String topic) {
        Struct metadata = new Struct();
        metadata.put("topic", topic);
        return Map.of("text", text, "metadata", metadata);
    }

    @Test
    void defaultInMemoryStoreFindsTheClosestTextsFirst() {
        VectorStoreConfiguration config = VectorStoreConfigurationFactory.INSTANCE.createConfig();
        // With nothing configured, the factory gives an in-memory client.
        VectorStoreClient client = (VectorStoreClient) VectorStoreServiceFactory.getInstance().get(config);
        // The ids come back in input order, so ids.get(2) is later taken as the cake text's id.
        Array ids = client.addAll(List.of(
                text("The cat is sleeping on the sofa.", "pets"),
                text("Stock markets fell sharply after the bank raised interest rates.", "finance"),
                text("Mix flour, sugar and eggs to bake a chocolate cake.", "cooking"),
                text("My dog loves playing fetch in the park.", "pets")));
        assertEquals(4, ids.size());
        // A document given an id keeps it.
        String cake = client.add(Map.of("id", "cake2", "text", "A recipe for a lemon tart with butter and sugar."));
        assertEquals("cake2", cake);

        // topK 2 caps the hits. The kitten question shares no words with the cat sentence yet
        // ranks it first, and the scores come in descending order.
        Array hits = client.search(Map.of("text", "Where is my kitten napping?", "topK", 2));
        assertEquals(2, hits.size());
        Struct first = (Struct) hits.get(0);
        assertEquals("The cat is sleeping on the sofa.", first.get("text"));
        assertEquals("pets", ((Map) first.get("metadata")).get("topic"));
        assertTrue((Double) first.get("score") >= (Double) ((Struct) hits.get(1)).get("score"));

        // A new client of the same configuration sees the same collection.
        VectorStoreClient again = (VectorStoreClient) VectorStoreServiceFactory.getInstance().get(config);
        Array baking = again.search(Map.of("text", "baking desserts", "topK", 2));
        // Both sides are sorted because the order of the two baking hits isn't checked.
        assertEquals(List.of("cake2", ids.get(2)).stream().sorted().toList(),
                baking.stream().map(hit -> (String) ((Struct) hit).get("id")).sorted().toList());
        // A minScore of 0.99 filters out every hit.
        assertTrue(again.search(Map.of("text", "baking desserts", "minScore", 0.99)).isEmpty());

        again.delete("cake2");
        again.deleteAll(Map.of("topic", "pets"));
        // Of the five documents, removing cake2 and the two pets texts leaves the finance and
        // first cake texts; a minScore of -1 keeps hits of any score.
        assertEquals(2, again.search(Map.of("text", "anything", "topK", 10, "minScore", -1)).size());
        again.deleteCollection();
        // Deleting the collection through one client empties it for the other client too.
        assertTrue(client.search(Map.of("text", "anything")).isEmpty());
    }

    @Test
    void eachCollectionGetsACachedClientOfItsOwn() {
        // an installed provider (one whose clients are cached): the in-memory one, registered as qdrant
        ServiceFactory.getVectorStoreService(true).registerServiceProvider(VectorStoreProvider.QDRANT, new InMemoryVectorStoreProvider());
        try {
            InMemoryVectorStoreConfiguration alpha = (InMemoryVectorStoreConfiguration) VectorStoreConfigurationFactory.INSTANCE.createConfig();
            alpha.setProvider(VectorStoreProvider.QDRANT);
            alpha.setCollectionName("alpha");
            InMemoryVectorStoreConfiguration beta = (InMemoryVectorStoreConfiguration) VectorStoreConfigurationFactory.INSTANCE.createConfig();
            beta.setProvider(VectorStoreProvider.QDRANT);
            beta.setCollectionName("beta");
            ((VectorStoreClient) VectorStoreServiceFactory.getInstance().get(alpha)).add(text("The cat is sleeping on the sofa.", "pets"));
            // beta doesn't see the document added through alpha, so each collection has a store of
            // its own.
            assertTrue(((VectorStoreClient) VectorStoreServiceFactory.getInstance().get(beta)).search(Map.of("text", "cat")).isEmpty());
        } finally {
            // Unregistered in finally, so the other tests again find qdrant not installed.
            ServiceFactory.getVectorStoreService(true).unregisterServiceProvider(VectorStoreProvider.QDRANT);
        }
    }

    @Test
    void providersThatAreNotInstalled() {
        // An anonymous configuration with only a collection identifier, used while no qdrant
        // provider is registered.
        VectorStoreConfiguration qdrant = new VectorStoreConfiguration() {
            public String getCollectionIdentifier() {
                return "q";
            }
        };
        qdrant.setProvider(VectorStoreProvider.QDRANT);
        ServiceFactory.ModuleNotAvailableException ex = assertThrows(ServiceFactory.ModuleNotAvailableException.class,
                () -> VectorStoreServiceFactory.getInstance().get(qdrant));
        assertEquals("qdrant", ex.moduleName);
        Struct chroma = new Struct();
        chroma.put("provider", "chroma");
        // Creating a configuration from a struct already fails when the provider isn't installed.
        assertThrows(ServiceFactory.ModuleNotAvailableException.class,
                () -> VectorStoreConfigurationFactory.INSTANCE.createConfig(chroma));
    }
}
