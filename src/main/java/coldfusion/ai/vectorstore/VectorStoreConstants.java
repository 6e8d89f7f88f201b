/*
 * Keys that name entries in vector store configuration and request structs, with default values
 * for the settings that have one. Each DEFAULT_ constant pairs with the key declared just above
 * it, and the METRIC_, COSINE and HNSW strings are literal values for those settings.
 */
package coldfusion.ai.vectorstore;

/**
 * A utility class for storing vector store-related constants.
 * This class contains constants that are specific to vector store operations.
 */
public class VectorStoreConstants {
    /**
     * Field names for a stored record and for search and batch options; topK, minScore and
     * batchSize are option keys with no default here.
     */
    public static final String ID_KEY = "id";
    public static final String EMBEDDING_KEY = "embedding";
    public static final String TEXT_KEY = "text";
    public static final String METADATA_KEY = "metadata";
    public static final String PROVIDER_KEY = "provider";
    public static final String TOP_K_KEY = "topK";
    public static final String MIN_SCORE_KEY = "minScore";
    public static final String BATCH_SIZE_KEY = "batchSize";
    public static final String EMBEDDING_MODEL_KEY = "embeddingModel";

    /**
     * Top-level settings of a configuration; a missing collectionName can fall back to
     * DEFAULT_COLLECTION_NAME, whose value is "default".
     */
    public static final String COLLECTION_NAME = "collectionName";
    public static final String DEFAULT_COLLECTION_NAME = "default";
    public static final String DATABASE_NAME = "databaseName";
    public static final String DIMENSION = "dimension";
    public static final String METRIC_TYPE = "metricType";
    public static final String INDEX_TYPE = "indexType";
    public static final String URL = "url";
    public static final String API_KEY = "apiKey";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * connectionSettings and retrySettings name nested structs; the keys that follow are looked up
     * inside them.
     */
    public static final String CONNECTION_SETTINGS = "connectionSettings";
    public static final String RETRY_SETTINGS = "retrySettings";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USE_TLS = "useTLS";
    public static final String TIMEOUT = "timeout";
    /**
     * Timeout-style defaults are plain longs whose unit is not stated here; the idle timeout of
     * 600000 matches its 10-minute note, which makes its unit milliseconds.
     */
    public static final long DEFAULT_TIMEOUT = 10000L;
    public static final String CALL_TIMEOUT = "callTimeout";
    public static final long DEFAULT_CALL_TIMEOUT = 60000L;
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    public static final long DEFAULT_CONNECTION_TIMEOUT = 20000L;
    public static final String KEEP_ALIVE = "keepAlive";
    /**
     * Keep-alive is on by default, with its own time and timeout defaults of 30000 and 5000.
     */
    public static final boolean DEFAULT_KEEP_ALIVE = true;
    public static final String KEEP_ALIVE_TIME = "keepAliveTime";
    public static final long DEFAULT_KEEP_ALIVE_TIME = 30000L;
    public static final String KEEP_ALIVE_TIMEOUT = "keepAliveTimeout";
    public static final long DEFAULT_KEEP_ALIVE_TIMEOUT = 5000L;
    public static final String IDLE_TIMEOUT = "idleTimeout";
    public static final long DEFAULT_IDLE_TIMEOUT = 600000L; // 10 minutes
    public static final String DEADLINE = "deadline";
    /**
     * A deadline of 0 is the default deadline value.
     */
    public static final long DEFAULT_DEADLINE_TIME = 0L;

    public static final String MAX_RETRIES = "maxRetries";
    /**
     * Allows up to 3 retries by default, and rate-limited calls are retried unless
     * retryOnRateLimit is set to false.
     */
    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final String RETRY_ON_RATE_LIMIT = "retryOnRateLimit";
    public static final boolean DEFAULT_RETRY_ON_RATE_LIMIT = true;
    public static final String INITIAL_BACKOFF = "initialBackoff";
    /**
     * If the delay is multiplied by the multiplier after each retry and capped at maxBackoff, the
     * defaults give 200, 400, 800 and then 1000.
     */
    public static final long DEFAULT_INITIAL_BACKOFF = 200L;
    public static final String MAX_BACKOFF = "maxBackoff";
    public static final long DEFAULT_MAX_BACKOFF = 1000L;
    /**
     * The key string is spelled backOffMultiplier, with a capital O, and struct lookups use that
     * exact string.
     */
    public static final String BACKOFF_MULTIPLIER = "backOffMultiplier";
    public static final int DEFAULT_BACKOFF_MULTIPLIER = 2;

    /**
     * Upper-case metric and index values; they are distinct strings from METRIC_COSINE further
     * down, which is spelled Cosine.
     */
    public static final String COSINE = "COSINE";
    public static final String HNSW = "HNSW";

    /**
     * Scheme names, kept as strings for building URLs from host and port.
     */
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    /**
     * Keys for index, namespace, deployment and tenant settings; pod and serverless name
     * alternative nested configuration blocks.
     */
    public static final String INDEX_NAME = "index";
    public static final String NAMESPACE = "namespace";
    public static final String ENVIRONMENT = "environment";
    public static final String POD_CONFIG = "pod";
    public static final String SERVERLESS_CONFIG = "serverless";
    public static final String POD_TYPE = "podType";
    public static final String CLOUD = "cloud";
    public static final String REGION = "region";
    public static final String DELETION_PROTECTION = "deletionProtection";
    public static final String TENANT_NAME = "tenantName";

    /**
     * Mixed-case metric names, separate from the upper-case COSINE above.
     */
    public static final String METRIC_COSINE = "Cosine";
    public static final String METRIC_EUCLIDEAN = "Euclidean";
    public static final String METRIC_DOT = "Dot";
    public static final String METRIC_MANHATTAN = "Manhattan";

}
