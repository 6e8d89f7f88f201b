/*
 * Immutable value object used as a cache key, comparing all four fields.
 */
package coldfusion.nosql;

import java.io.Serializable;
import java.util.Objects;

/**
 * What makes two NoSQL queries the same for the query cache: the data source, the database and
 * collection, and the query text.
 */
public class NoSQLQueryDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String dsName;
    private final String database;
    private final String collection;
    private final String query;

    public NoSQLQueryDetails(String dsName, String database, String collection, String query)
    {
        this.dsName = dsName;
        this.database = database;
        this.collection = collection;
        this.query = query;
    }

    public String getDsName()
    {
        return dsName;
    }

    public String getQuery()
    {
        return query;
    }

    public boolean equals(Object o)
    {
        // All four fields are compared null-safely, so queries that differ only in collection or
        // database are distinct keys; any other type, or null, is unequal.
        return o instanceof NoSQLQueryDetails d && Objects.equals(dsName, d.dsName) && Objects.equals(database, d.database)
                && Objects.equals(collection, d.collection) && Objects.equals(query, d.query);
    }

    public int hashCode()
    {
        // Hashes the same four fields, so equal details always give equal hashes.
        return Objects.hash(dsName, database, collection, query);
    }
}
