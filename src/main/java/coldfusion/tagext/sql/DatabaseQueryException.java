/*
 * Reports a failed SQL statement, collecting from the SQLException and the statement's DataSrcImpl
 * everything the message and its fields show: the database's message, the SQL, the data source,
 * the SQL state, the vendor error code and the parameter values. QueryTag throws it both for a
 * refused cfqueryparam and for a statement that failed when it ran.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.sql.DataSrcImpl;
import coldfusion.sql.imq.imqException;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.tagext.Tag;

import java.sql.SQLException;

/**
 * Error executing database query. {queryError} The SQL was: {sql}
 */
public class DatabaseQueryException extends DatabaseException
{
    private static final long serialVersionUID = 1L;

    /** The database's message. */
    public String queryError;
    public String sql;
    /** The data source, or "query" for a query of queries. */
    public String datasource;
    public String sqlState;
    public int nativeErrorCode;
    /** The values of the statement's parameters, as [value, value...]. */
    public String where;
    /** The tag (as cfquery) that ran the statement. */
    public String tagName;

    public DatabaseQueryException(Tag tag, SQLException cause, DataSrcImpl impl, String datasource)
    {
        super(cause);
        this.queryError = cause.getMessage();
        // Without a DataSrcImpl the SQL is null, but where below becomes "" rather than null.
        this.sql = impl == null ? null : impl.getSql();
        // The name is replaced by "query" only when the cause comes from the query-of-queries
        // engine and no name was passed; in every other case the given value is kept, and it may
        // be null.
        this.datasource = cause instanceof imqException && datasource == null ? "query" : datasource;
        this.sqlState = cause.getSQLState();
        // The vendor's numeric code, which a driver may leave at 0 when it has none.
        this.nativeErrorCode = cause.getErrorCode();
        // Built from the parameter list's toString, in marker order, so the first value belongs to
        // the first ? of the SQL.
        this.where = impl == null ? "" : impl.getParamList().toString();
        this.tagName = tag instanceof GenericTag ? ((GenericTag) tag).getTagPublicName() : null;
    }
}
