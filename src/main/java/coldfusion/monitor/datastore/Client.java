/*
 * Shares one client across threads through the synchronized get. get makes a new client on first
 * use, or when the configured URL no longer equals the one the current client was built for.
 */
package coldfusion.monitor.datastore;

import coldfusion.monitor.Configuration;

/**
 * Gives the client of the monitoring datastore that the configuration names; a new one is made
 * when the configured address changes.
 */
public class Client {

    private static MonitoringDatastoreClient client;
    private static String clientUrl;

    public static synchronized MonitoringDatastoreClient get() {
        String url = Configuration.INSTANCE.getDatastoreUrl();
        if (client == null || !url.equals(clientUrl)) {
            client = new ElasticsearchDatastoreClient(url);
            clientUrl = url;
        }
        return client;
    }
}
