/*
 * Created by DataSourceServiceImpl when it stores a result; the expiry is set afterwards through
 * setExpires, and readers test isExpired against the current time.
 */
package coldfusion.sql;

import java.io.Serializable;

/**
 * A query result kept in the query cache: the result table, what it was the result of, when it
 * was made and until when it may be used (0 for no time limit).
 */
public class CachedQuery implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final QueryDetails details;
    private final Table result;
    private final long created;
    /**
     * Volatile so that an expiry set by one thread is seen by others calling isExpired; 0 (the
     * default) or any negative value means no limit.
     */
    private volatile long expires;

    public CachedQuery(QueryDetails details, Table result, long created)
    {
        this.details = details;
        this.result = result;
        this.created = created;
    }

    public QueryDetails getQueryDetails()
    {
        return details;
    }

    public Table getResult()
    {
        return result;
    }

    public long getCreationTime()
    {
        return created;
    }

    public void setExpires(long expires)
    {
        this.expires = expires;
    }

    /** True when the entry has a time limit that has passed at now. */
    public boolean isExpired(long now)
    {
        // Example: with setExpires(1500), isExpired(1499) is false and isExpired(1500) true.
        return expires > 0 && now >= expires;
    }
}
