/*
 * Fixed pair of a cluster's id and name, built from the cluster entry stored for a domain and
 * server.
 */
package coldfusion.monitor.beans;

/**
 * The cluster a server instance belongs to, as the datastore records it.
 */
public class Cluster {

    private final String clusterId;
    private final String clusterName;

    public Cluster(String clusterId, String clusterName) {
        this.clusterId = clusterId;
        this.clusterName = clusterName;
    }

    public String getClusterId() {
        return clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }
}
