/*
 * Maps configuration keys to setters on a VectorStoreConfiguration, each paired with validators
 * that run on the incoming value. This base class registers provider, topK, minScore and batchSize
 * for all subclasses, and each subclass fixes the concrete configuration type.
 */
package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public abstract class VectorStoreConfigConsumer<T extends VectorStoreConfiguration> extends ConsumerMap<T> {
    /**
     * Compared without regard to case, so a lookup of "InMemory" finds the lower-cased "inmemory"
     * entry.
     */
    private final Set<String> validProviders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    protected VectorStoreConfigConsumer() {
        for (VectorStoreProvider provider : VectorStoreProvider.values()) {
            validProviders.add(provider.name().toLowerCase());
        }


        // Runs after the set is filled, so the provider validator built here is handed the
        // complete list of enum names.
        initializeUniversalConsumers();
    }

    /**
     * topK and batchSize must be positive integers, while minScore has no validator and takes any
     * value Cast._double accepts.
     */
    private void initializeUniversalConsumers() {
        put("provider", new ConsumerValidator<>(
                (config, value) -> {
                    // Delegates to the factory so names resolve the same way as in createConfig,
                    // including its UnsupportedProviderException for unknown values.
                    VectorStoreProvider provider = VectorStoreConfigurationFactory.INSTANCE.getProvider(value);
                    config.setProvider(provider);
                },
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, new EnumValidator(validProviders, "provider")})
        ));

        // Add validation for topK
        put("topK", new ConsumerValidator<>(
                (config, value) -> config.setTopK(Cast._int(value)),
                Collections.singletonList(new CFPositiveIntegerValidator("topK"))
        ));

        // Add consumer for minScore
        put("minScore", new ConsumerValidator<>(
                (config, value) -> config.setMinScore(Cast._double(value)),
                Collections.emptyList()
        ));

        // Add consumer for batchSize (it should be positive)
        put("batchSize", new ConsumerValidator<>(
                (config, value) -> config.setBatchSize(Cast._int(value)),
                Collections.singletonList(new CFPositiveIntegerValidator("batchSize"))
        ));
    }

}
