package coldfusion.monitor.datastore;

import coldfusion.log.CFLogs;
import coldfusion.monitor.beans.Cluster;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.beans.RequestData;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * An interface to be implemented to make connection with the database that will store the monitoring metrics
 */
public interface MonitoringDatastoreClient {
	
	boolean isInitialized();
	
    /* Find the connection info to our datastore, and then make and verify a connection */
    boolean validateUrl(final ESDetails cd);
    
    /* Find the cluster for this domain and server */
    Cluster findClusterId(String domain, String server);
    
    /* Find the group id for this domain */
    String findGroupId(String domain);
    
    void submit(final RequestData r);
    
    /**
     * These default submit, delete, update and call overloads do nothing and throw nothing.
     */
    default void submit(final String json, final String _type) {}
    
    default void deleteDocument(final String index, final String id) {}
    
    /**
     * Defaults report success (200) without storing anything; an implementation that writes
     * documents must override both overloads.
     */
    default int indexDocument(String json, String index, int tries) {
        return 200;
    }
    
    default int indexDocument(final String json, final String index, String id) {
        return 200;
    }

    HttpEntity call(final String url, final String method, final Map<String, String> h, final HttpEntity e);

    /**
     * The default returns null, so callers must handle null.
     */
    default String getDocument(final String url) {
        return null;
    }
    
    boolean documentExists(final String index);
    
    String getDocument(final String index, final String id);
    
    String query(final String index, final String query, final String kind);
    
    boolean documentExists(final String index, final String id);
    
    /**
     * Defaults to true without checking the datastore.
     */
    default boolean indexExists(final String index) {
        return true;
    }
    
    default void updateDocument(final String index, final String id, final String json, final Map<String, Object> params) {}
    
    default void submit(final String json, final String index, final String id) {}
    
    default void call(final String url, final String method, final String json) {}

    void update(final String index, final String id, final String json);

    void update(final Map<String, Object> o, final String index, final String id);

    void update(final String index, final String id, final String script, final Map<String, Object> params);

    void upsert(final String index, final String id, String json);

    /**
     * Optional. Implementations that support scripted upsert should override this.
     * The default implementation is a no-op that logs a warning.
     */
    default void scriptedUpsert(final String index, final String id, final String script,
                                final Map<String, Object> params, final Map<String, Object> upsertDoc) {
        // Nothing is thrown after this warning, so callers cannot tell the write was dropped.
        CFLogs.MONITOR_LOG.warn(
            "scriptedUpsert not implemented for this MonitoringDatastoreClient; "
            + "async RAG data for id=" + id + " will not be persisted.");
    }
}
