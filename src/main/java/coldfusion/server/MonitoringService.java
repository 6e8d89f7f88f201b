/*
 * Declares a query of whether monitoring is on and a setter for the cluster flag; it doesn't
 * extend Service.
 */
package coldfusion.server;

/**
 * The server monitor's switches: whether requests are monitored, and whether the server is part
 * of a cluster (its records then say so).
 */
public interface MonitoringService
{
    boolean isMonitoringEnabled();

    void setPartOfCluster(boolean partOfCluster);
}
