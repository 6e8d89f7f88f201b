/*
 * Prepares and runs one SQL statement. The caller sets the SQL and adds parameters in marker order
 * through setInParam, which converts each value with toSqlType. It then calls execute, which takes
 * a connection from getConnection, hands everything to the data source service and closes the
 * statement's own connection. All instances on a thread share one static per-thread stack of
 * Transaction records, and getConnection looks at its top, so a statement inside a transaction
 * uses the transaction's connection instead of the instance's connection field. A transaction runs
 * as beginTransaction, any number of execute calls, endWork, then endTransaction; clearSqlProxy
 * cleans up whatever is still on the stack.
 */
package coldfusion.sql;

import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.imq.imqTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The data source side of a query tag: the data source by name (with the tag's user), the SQL
 * and its parameters, run through the data source service. The connection it opens for a
 * statement is closed when the statement has run.
 *
 * A thread inside a transaction (cftransaction) keeps its transaction's connections, one per
 * data source and user, in its "SQL proxy": its statements run on them, with auto-commit off,
 * until the transaction commits or rolls back and ends. Transactions nest, each with its own
 * connections. clearSqlProxy rolls back and closes what a thread left open, as the thread of an
 * asynchronous task does when it ends.
 */
public class DataSrcImpl
{
    /**
     * One level of a nested transaction: the isolation applied to each connection it opens, and
     * its connections keyed by lower-cased data source name and user. The LinkedHashMap keeps
     * opening order, so commit, rollback and close visit the connections in the order they were
     * opened.
     */
    private static final class Transaction
    {
        final int isolation;
        final Map<String, Connection> connections = new LinkedHashMap<>();

        Transaction(int isolation)
        {
            this.isolation = isolation;
        }
    }

    /**
     * Per-thread stack of open transactions with the innermost on top; null or empty means no
     * transaction. endTransaction and clearSqlProxy remove it, so the thread holds no stack once
     * its last transaction is gone.
     */
    private static final ThreadLocal<Deque<Transaction>> sqlProxy = new ThreadLocal<>();

    private final String dataSourceName;
    private final String username;
    private final String password;
    private String sql;
    private final ParameterList params = new ParameterList();
    /**
     * Connection opened for a statement outside any transaction; getConnection reuses it until
     * close clears it, and it is not used while the thread is in a transaction.
     */
    private Connection connection;
    /**
     * Client info read back from the connection after the last successful execute; it stays an
     * empty Properties until then and keeps its earlier value when a statement fails.
     */
    private Properties clientInfo = new Properties();
    /**
     * Row limit for execute; any negative value, including the default -1, is passed to the
     * service as null.
     */
    private int maxRows = -1;
    private int timeout;

    public DataSrcImpl(String dataSourceName, String username, String password)
    {
        this.dataSourceName = dataSourceName;
        this.username = username;
        this.password = password;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    private static DataSourceService service() throws SQLException
    {
        // Turns a missing service into an SQLException, so every caller reports it through its
        // declared exception rather than a NullPointerException.
        DataSourceService s = ServiceFactory.getDataSourceService();
        if (s == null) {
            throw new SQLException("The data source service is not available.");
        }
        return s;
    }

    /** Checks that the data source is defined. */
    public void validate() throws SQLException
    {
        // A name of only whitespace is refused here, before the service is asked about it.
        if (dataSourceName == null || dataSourceName.trim().isEmpty()) {
            throw new SQLException("No data source was given.");
        }
        if (!service().datasourceExists(dataSourceName)) {
            throw new SQLException("The data source " + dataSourceName + " could not be found.");
        }
    }

    /** The data source's definition. */
    public DataSourceDef getDataSource() throws SQLException
    {
        return (DataSourceDef) service().getDatasource(dataSourceName);
    }

    /**
     * Starts a transaction on the current thread (nested in the one running, if any); isolation is
     * a Connection.TRANSACTION_ level, or -1 for the data source's own.
     */
    public static void beginTransaction(int isolation)
    {
        // The stack is created on the thread's first transaction. Pushing puts the new transaction
        // on top, so getConnection and endWork address it until it ends.
        Deque<Transaction> stack = sqlProxy.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            sqlProxy.set(stack);
        }
        stack.push(new Transaction(isolation));
    }

    /** True while the current thread runs a transaction. */
    public static boolean inTransaction()
    {
        Deque<Transaction> stack = sqlProxy.get();
        return stack != null && !stack.isEmpty();
    }

    /** Commits (or rolls back) the work of the current transaction on each of its connections. */
    public static void endWork(boolean commit) throws SQLException
    {
        // Outside a transaction there is nothing to commit. Only the innermost transaction's
        // connections are touched, and they stay open with auto-commit off for further work.
        if (!inTransaction()) {
            return;
        }
        for (Connection c : sqlProxy.get().peek().connections.values()) {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        }
    }

    /** Ends the current transaction, closing its connections (work not committed is rolled back). */
    public static void endTransaction() throws SQLException
    {
        Deque<Transaction> stack = sqlProxy.get();
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The thread-local is cleared before the connections are closed, so a failure while
        // closing still leaves the thread outside this transaction and, if it was the last, with
        // no stack at all.
        Transaction t = stack.pop();
        if (stack.isEmpty()) {
            sqlProxy.remove();
        }
        // Rolling back here discards anything not committed by endWork.
        close(t, true);
    }

    private static void close(Transaction t, boolean rollback) throws SQLException
    {
        // Each connection is tried even after one fails; the last failure is rethrown once all
        // have been visited, and earlier ones are dropped.
        SQLException failure = null;
        for (Connection c : t.connections.values()) {
            try {
                if (!c.isClosed()) {
                    // JDBC's rollback throws when auto-commit is on, so it is only called on
                    // connections that are in a transaction.
                    if (rollback && !c.getAutoCommit()) {
                        c.rollback();
                    }
                    c.close();
                }
            } catch (SQLException ex) {
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Rolls back and closes the transactions the current thread left open. */
    public static void clearSqlProxy()
    {
        Deque<Transaction> stack = sqlProxy.get();
        // The thread-local is removed first, so the thread is cleared even when closing fails.
        sqlProxy.remove();
        if (stack == null) {
            return;
        }
        SQLException failure = null;
        // ArrayDeque iterates from the top, so the innermost transaction is closed first. Failures
        // are kept as in close and reported once as an unchecked exception, because this method
        // declares none.
        for (Transaction t : stack) {
            try {
                close(t, true);
            } catch (SQLException ex) {
                failure = ex;
            }
        }
        if (failure != null) {
            throw new IllegalStateException("Closing a connection left open failed: " + failure.getMessage(), failure);
        }
    }

    /**
     * The connection that the next statement runs on: inside a transaction, the transaction's
     * connection to this data source (opened on first use); otherwise one opened for the
     * statement, the same until the statement has run.
     */
    public Connection getConnection() throws SQLException
    {
        if (inTransaction()) {
            Transaction t = sqlProxy.get().peek();
            // The key lower-cases the data source name but not the user, so names "Sales" and
            // "sales" share a connection while users "X" and "x" get separate ones; a null user
            // becomes the text null in the key.
            String key = dataSourceName.toLowerCase() + "/" + username;
            Connection c = t.connections.get(key);
            // A connection found closed is replaced by a new one under the same key.
            if (c == null || c.isClosed()) {
                c = getDataSource().getConnection(username, password);
                // Auto-commit goes off before the connection is stored, so its statements wait for
                // endWork. An isolation of -1 leaves the level the driver gives.
                c.setAutoCommit(false);
                if (t.isolation >= 0) {
                    c.setTransactionIsolation(t.isolation);
                }
                t.connections.put(key, c);
            }
            return c;
        }
        // Outside a transaction, the same connection is returned until close, or execute's finally
        // block, clears it.
        if (connection == null || connection.isClosed()) {
            connection = getDataSource().getConnection(username, password);
        }
        return connection;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    /** The statement's time limit in seconds (0 for none). */
    public void setTimeout(int seconds)
    {
        this.timeout = seconds;
    }

    /**
     * Adds the value of the next ? marker, converted to its SQL type (null is SQL NULL). typeName
     * is the type as the page named it, for messages; a string longer than maxLength (when given)
     * is refused.
     */
    public void setInParam(Object value, int sqlType, int scale, String typeName, Integer maxLength) throws SQLException
    {
        String type = typeName == null ? imqTable.getColumnTypeName(sqlType) : typeName;
        // The length check applies only to String values with a non-negative maxLength. For
        // example, "abcdef" with maxLength 5 is refused as 6 characters long, and the message
        // numbers the parameter params.length() + 1.
        if (value != null && maxLength != null && maxLength >= 0 && value instanceof String
                && ((String) value).length() > maxLength) {
            throw new SQLException("The value of parameter " + (params.length() + 1) + " is " + ((String) value).length()
                    + " characters long, longer than its maxLength " + maxLength + ".");
        }
        try {
            Object v = toSqlType(value, sqlType); // a decimal to its scale, which not every driver applies
            // Rounding applies only when the converted value is a BigDecimal, as it always is for
            // NUMERIC and DECIMAL. With scale 2, 3.14159 becomes 3.14 and 2.005 becomes 2.01 under
            // HALF_UP; a negative scale leaves the value as converted.
            params.add(scale >= 0 && v instanceof BigDecimal ? ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP) : v, sqlType, scale);
        } catch (NeoException ex) {
            // A conversion failure becomes an SQLException naming the value, its position and the
            // type name chosen above, and nothing is added to the list.
            throw new SQLException("Invalid data " + value + " for the parameter " + (params.length() + 1) + " of type " + type + ".", ex);
        }
    }

    public ParameterList getParamList()
    {
        return params;
    }

    /**
     * A value as the Java type that JDBC binds for the SQL type; values of types without a
     * conversion here are left as they are.
     */
    public static Object toSqlType(Object value, int sqlType)
    {
        if (value == null) {
            return null;
        }
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                // A value already of the bound class is returned as it is; any other value is
                // converted by Cast.
                return value instanceof Integer ? value : Cast._int(value);
            case Types.BIGINT:
                return value instanceof Long ? value : Cast._long(value);
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                return value instanceof Double ? value : Cast._double(value);
            case Types.NUMERIC: case Types.DECIMAL:
                // NUMERIC and DECIMAL always go through Cast, even for a BigDecimal, and so do BIT
                // and BOOLEAN.
                return Cast._BigDecimal(value);
            case Types.BIT: case Types.BOOLEAN:
                return Cast._boolean(value);
            case Types.DATE:
                // Date and time types are rebuilt from the millisecond value of Cast._Date, so the
                // driver receives the JDBC class for the type.
                return value instanceof java.sql.Date ? value : new java.sql.Date(Cast._Date(value).getTime());
            case Types.TIME:
                return value instanceof Time ? value : new Time(Cast._Date(value).getTime());
            case Types.TIMESTAMP:
                return value instanceof Timestamp ? value : new Timestamp(Cast._Date(value).getTime());
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return Cast._String(value);
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return Cast._Binary(value);
            default:
                // Types without a case here, for example OTHER or ARRAY, reach the driver
                // unchanged.
                return value;
        }
    }

    /**
     * Runs the SQL with its parameters through the data source service: a query's rows, or for a
     * statement without rows a CFNoResultSetTable. clientInfo (if any) is given to the connection
     * as its client info first, and the connection's client info is kept (getClientInfo). The
     * connection is closed afterwards unless it belongs to a transaction (inTxn).
     */
    public Table execute(boolean inTxn, Map clientInfo) throws SQLException
    {
        Connection c = getConnection();
        try {
            // Map keys and values are turned into text with String.valueOf, so a null value is
            // sent as the text null.
            if (clientInfo != null && !clientInfo.isEmpty()) {
                Properties p = new Properties();
                for (Object o : clientInfo.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    p.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                try {
                    c.setClientInfo(p);
                } catch (SQLClientInfoException ex) {
                    // The names of the properties the driver refused are put in the message.
                    throw new SQLException("The driver refused the client info " + ex.getFailedProperties().keySet() + ".", ex);
                }
            }
            // A negative maxRows and a timeout of zero or less are both passed as null.
            Table result = service().executeQuery(c, sql, params, maxRows < 0 ? null : maxRows,
                    timeout <= 0 ? null : timeout, null, null, getDataSource(), new Struct());
            // Read back after the run, so it holds what the connection reports, not just what was
            // set above.
            this.clientInfo = c.getClientInfo();
            return result;
        } finally {
            // Closing depends on both the caller's inTxn flag and the thread's own transaction
            // state. close only touches the statement's connection field, so a transaction's
            // connection is never closed here, and the statement's connection is closed even when
            // the run throws.
            if (!inTxn && !inTransaction()) {
                close();
            }
        }
    }

    /** The client info of the connection that the last statement ran on. */
    public Properties getClientInfo()
    {
        return clientInfo;
    }

    /** Closes the connection opened for a statement, if one is still open. */
    public void close() throws SQLException
    {
        Connection c = connection;
        // The field is cleared before closing, so after a failed close getConnection still opens a
        // fresh connection.
        connection = null;
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
}
