/*
 * Holds the five values that key a cached query result and decides when two keys match. equals and
 * hashCode are the cache's lookup rules, and the getters give back a key's data source, SQL and
 * parameters. Every field is final and set once by the constructor.
 */
package coldfusion.sql;

import java.io.Serializable;
import java.util.Objects;

/**
 * What makes two queries the same for the query cache: the data source, the user, the SQL text,
 * its parameters and the row limit.
 */
public class QueryDetails implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String dataSourceName;
    private final String username;
    private final String sql;
    private final ParameterList parameters;
    private final int maxRows;

    public QueryDetails(String dataSourceName, String username, String sql, ParameterList parameters, int maxRows)
    {
        this.dataSourceName = dataSourceName;
        this.username = username;
        this.sql = sql;
        this.parameters = parameters;
        this.maxRows = maxRows;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public String getSql()
    {
        return sql;
    }

    public ParameterList getParameters()
    {
        return parameters;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof QueryDetails q)) {
            return false;
        }
        // A null or empty parameter list counts as no parameters, so a query with none matches one
        // whose list was cleared. The data source name matches without regard to case, so "Orders"
        // and "ORDERS" give one entry.
        return maxRows == q.maxRows && Objects.equals(sql, q.sql) && Objects.equals(username, q.username)
                && (dataSourceName == null ? q.dataSourceName == null : dataSourceName.equalsIgnoreCase(q.dataSourceName))
                && Objects.equals(parameters == null || parameters.length() == 0 ? null : parameters,
                        q.parameters == null || q.parameters.length() == 0 ? null : q.parameters);
    }

    public int hashCode()
    {
        // Parameters are left out of the hash, so keys that differ only in parameters share a
        // bucket and equals tells them apart. The name is lower-cased to agree with
        // equalsIgnoreCase.
        return Objects.hash(dataSourceName == null ? null : dataSourceName.toLowerCase(), sql, username, maxRows);
    }

    public String toString()
    {
        return dataSourceName + ": " + sql + (parameters == null ? "" : " " + parameters);
    }
}
