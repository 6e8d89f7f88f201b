/*
 * One implementation per database type; NoSQLServiceImpl looks factories up by getDBType and asks
 * them for handles.
 */
package coldfusion.nosql;

import java.util.Map;

/**
 * Makes the service handles of one kind of NoSQL server (its database type, as MONGO_DB). The
 * NoSQL service keeps one factory per type; a disabled factory makes no handles.
 */
public interface NoSQLFactory
{
    /** The database type this factory serves, as data sources name it in their type setting. */
    String getDBType();

    /**
     * A disabled factory stays registered but is refused when a handle is asked for.
     */
    boolean isEnabled();

    /** A handle on the server that the data source's settings point at. */
    NoSQLServiceHandle createServiceHandle(String dsName, Map<?, ?> settings);
}
