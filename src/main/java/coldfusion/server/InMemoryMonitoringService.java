/*
 * A single query of whether monitoring is on; it doesn't extend Service.
 */
package coldfusion.server;

/**
 * The monitoring service that keeps its records of running requests in memory.
 */
public interface InMemoryMonitoringService
{
    boolean isMonitoringEnabled();
}
