/*
 * Runs the SQL its body produces, binding the values cfqueryparam adds, either against a data
 * source or with the query-of-queries engine over page variables. doStartTag calls validate, which
 * resolves the data source, makes a new DataSrcImpl and clears the previous run's results. The
 * body is buffered; nested cfqueryparam tags call addParam and write their markers into it.
 * doEndTag turns the buffer into SQL, runs it or reads it from the query cache, and then publishes
 * the table and the result struct. doFinally closes the DataSrcImpl whether the tag succeeded or
 * failed.
 */
package coldfusion.tagext.sql;

import coldfusion.log.CFLogs;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFNoResultSetTable;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.DataSrcImpl;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.QueryTable;
import coldfusion.sql.Table;
import coldfusion.sql.imq.jdbcConnection;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.security.Permission;
import java.sql.SQLException;
import java.util.Map;

/**
 * cfquery: runs the SQL of its body, cfqueryparam values standing for its ? markers, against a
 * data source, or with dbtype="query" over the page's queries (query of queries), and stores
 * the rows as a query in the variable that name gives. result names a struct of what ran (SQL,
 * SQLPARAMETERS, RECORDCOUNT, CACHED, EXECUTIONTIME, COLUMNLIST, and GENERATEDKEY for an
 * insert). maxrows limits the rows, timeout (seconds) the statement's time, cachedwithin (a
 * time span, in days) lets a result run that recently be used again. A connection the tag
 * opened is closed when the tag ends, also when it fails.
 */
public class QueryTag extends GenericTag implements BodyTag, TryCatchFinally
{
    private static final long serialVersionUID = 1L;
    /**
     * One shared permission object, which getPermission returns for every cfquery.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfquery");
    private static final String debugDisplayName = "CFQUERY";

    protected String name;
    protected String datasource;
    protected String dbtype;
    protected String username;
    protected String password;
    protected String result;
    /**
     * -1 means no limit: query of queries trims rows only when maxrows is 0 or more, and a data
     * source query passes it to setMaxRows as it is.
     */
    protected int maxrows = -1;
    protected int timeout;
    /**
     * Milliseconds; 0 or less turns caching off in doEndTag.
     */
    protected long cachedWithin;
    protected boolean fetchClientInfo;
    protected Map clientInfo;
    protected DataSrcImpl impl;
    /** The keys an insert generated (GENERATEDKEY...). */
    protected Struct autoKeyMap;
    /** The rows read, or for a statement without rows those it changed. */
    protected int rowCount;
    /**
     * Set only by a cache hit in cachedResult and reported as CACHED.
     */
    private boolean cached;
    /**
     * The table of the last run, which getResult and the result struct read.
     */
    private Table lastTable;
    /** A cfqueryparam value refused, reported when the SQL is known. */
    private SQLException paramError;

    /**
     * The tag {tagName} needs a datasource attribute, unless its dbtype is query. Without the
     * attribute, the data source is the application's default, this.datasource in Application.cfc.
     */
    public static class DatasourceRequiredException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String tagName;

        public DatasourceRequiredException(String tagName)
        {
            this.tagName = tagName;
        }
    }

    /**
     * The dbtype {dbtype} is not supported. The only dbtype is query, for a query of queries.
     */
    public static class InvalidDbtypeException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String dbtype;

        public InvalidDbtypeException(String dbtype)
        {
            this.dbtype = dbtype;
        }
    }

    /**
     * The tag {tagName} has no SQL in its body.
     */
    public static class EmptySqlException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String tagName;

        public EmptySqlException(String tagName)
        {
            this.tagName = tagName;
        }
    }

    protected Permission getPermission()
    {
        return tp;
    }

    protected String getDebugDisplayName()
    {
        return debugDisplayName;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }

    public void setDbtype(String dbtype)
    {
        this.dbtype = dbtype;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setMaxrows(int maxrows)
    {
        this.maxrows = maxrows;
    }

    public void setTimeout(int seconds)
    {
        this.timeout = seconds;
    }

    /** A time span in days, as CreateTimeSpan makes it. */
    public void setCachedwithin(Object span)
    {
        // Days to milliseconds, rounded: CreateTimeSpan(0,1,0,0) is 1/24 day, which gives
        // 3,600,000.
        this.cachedWithin = Math.round(Cast._double(span) * 86400000d);
    }

    public void setFetchclientinfo(boolean fetch)
    {
        this.fetchClientInfo = fetch;
    }

    public void setClientinfo(Object info)
    {
        this.clientInfo = Cast._Map(info);
    }

    private boolean isQueryOfQueries()
    {
        // Trimmed and compared without case, so " Query " counts as query of queries.
        return dbtype != null && dbtype.trim().equalsIgnoreCase("query");
    }

    /** Checks the attributes and prepares the statement's data source. */
    protected void validate()
    {
        // Any other dbtype, the empty string included, is refused before the data source is looked
        // at.
        if (dbtype != null && !isQueryOfQueries()) {
            throw new InvalidDbtypeException(dbtype);
        }
        // A blank datasource attribute counts as missing, as does a null one.
        if (!isQueryOfQueries() && (datasource == null || datasource.trim().isEmpty())) {
            // without the attribute, the application's this.datasource
            Object appDatasource = AppHelper.getApplicationSetting("datasource");
            if (appDatasource == null || Cast._String(appDatasource).trim().isEmpty()) {
                throw new DatasourceRequiredException(getTagPublicName());
            }
            datasource = Cast._String(appDatasource);
        }
        // Query of queries gets a DataSrcImpl with no data source; it is used only to collect the
        // SQL and the parameters.
        impl = new DataSrcImpl(isQueryOfQueries() ? null : datasource, username, password);
        // These results of a previous run are cleared here, because validate runs at the start of
        // every run of the tag.
        autoKeyMap = null;
        rowCount = 0;
        cached = false;
        lastTable = null;
        paramError = null;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        validate();
        // The body's output, cfqueryparam markers included, is collected in bodyContent and
        // becomes the SQL in doEndTag.
        return EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspException
    {
        // The body is evaluated once, never repeated.
        return SKIP_BODY;
    }

    /**
     * A cfqueryparam's value for the next ? marker of the SQL (see DataSrcImpl.setInParam); a value
     * refused fails the tag in doEndTag, where the error can show the SQL.
     */
    public void addParam(Object value, int sqlType, int scale, String typeName, Integer maxLength)
    {
        try {
            // Values are appended in call order, which must match the order of the markers in the
            // SQL.
            impl.setInParam(value, sqlType, scale, typeName, maxLength);
        } catch (SQLException ex) {
            // Only the first refused value is kept; later failures are dropped, so the error names
            // the first bad parameter.
            if (paramError == null) {
                paramError = ex;
            }
        }
    }

    /** A date, time or timestamp value as the JDBC type of its column. */
    protected Object processSpecialSqlTypes(Object param, int sqltype)
    {
        return DataSrcImpl.toSqlType(param, sqltype);
    }

    public int doEndTag() throws JspException
    {
        // A missing body and a body of only whitespace both count as no SQL.
        String sql = bodyContent == null ? "" : bodyContent.getString().trim();
        if (sql.isEmpty()) {
            throw new EmptySqlException(getTagPublicName());
        }
        // The SQL is set before the stored parameter error is thrown, so DatabaseQueryException
        // can show the statement.
        impl.setSql(sql);
        if (paramError != null) {
            throw new DatabaseQueryException(this, paramError, impl, datasource);
        }
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        // The Exception is made only when database debugging is on; it records where the query ran
        // for the debugger's sql call.
        Exception loc = debuggingService != null && debuggingService.check(DebuggingService.DATABASE) ? new Exception() : null;
        long startTime = System.currentTimeMillis();
        // Every path below reports the end: onQueryEnd(true, error) on failure and
        // onQueryEnd(false, null) on success.
        coldfusion.monitor.sql.QueryStat queryStat = coldfusion.monitor.event.RequestMonitorEventProcessor.onQueryStart(name, cachedWithin > 0,
                isQueryOfQueries() ? "query" : datasource, sql, ((coldfusion.runtime.NeoPageContext) pageContext).getCurrentLineNo(), false);
        Table t;
        try {
            if (isQueryOfQueries()) {
                // Query of queries resolves table names through pageContext.findAttribute and
                // reads its parameters from impl. maxrows is applied afterwards: 10 rows with
                // maxrows 3 calls removeRows(3, 7).
                t = new jdbcConnection(pageContext::findAttribute).createStatement().executeQuery(sql, impl.getParamList());
                if (maxrows >= 0 && t.getRowCount() > maxrows) {
                    t.removeRows(maxrows, t.getRowCount() - maxrows);
                }
            } else {
                try {
                    // A failed check of the data source is reported as DataSourceException, not as
                    // a query error.
                    impl.validate();
                } catch (SQLException ex) {
                    throw new DataSourceException(this, ex, datasource);
                }
                impl.setMaxRows(maxrows);
                impl.setTimeout(timeout);
                // The cache is asked first only when caching is on; a miss runs the statement and
                // then stores the new result.
                t = cachedWithin > 0 ? cachedResult() : null;
                if (t == null) {
                    // The first argument is true when a cftransaction is open on this thread, so
                    // the statement joins that transaction.
                    t = impl.execute(TransactionTag.getCurrent() != null, clientInfo);
                    if (cachedWithin > 0) {
                        cache(t);
                    }
                }
            }
        } catch (RequestTimedOutException rte) {
            coldfusion.monitor.event.RequestMonitorEventProcessor.onQueryEnd(true, rte);
            // The error is rethrown with this tag's name set on it.
            throw setRequestTimedOutTagName(rte);
        } catch (SQLException e) {
            coldfusion.monitor.event.RequestMonitorEventProcessor.onQueryEnd(true, e);
            // Query of queries reports its data source as "query".
            throw new DatabaseQueryException(this, e, impl, isQueryOfQueries() ? "query" : datasource);
        } catch (RuntimeException e) {
            coldfusion.monitor.event.RequestMonitorEventProcessor.onQueryEnd(true, e);
            throw e;
        }
        coldfusion.monitor.event.RequestMonitorEventProcessor.onQueryEnd(false, null);
        // The monitor may return no stat object, in which case the table gets none.
        if (queryStat != null)
            t.setQueryStat(queryStat);
        long endTime = System.currentTimeMillis();
        if (loc != null && debuggingService.getDebugger() != null) {
            debuggingService.getDebugger().sql(sql, getDebugDisplayName(), isQueryOfQueries() ? "query" : datasource, loc,
                    startTime, endTime);
        }

        lastTable = t;
        // A statement without rows reports its update count and any generated keys instead of a
        // row count.
        if (t instanceof CFNoResultSetTable) {
            autoKeyMap = ((CFNoResultSetTable) t).getGeneratedKeysMap();
            rowCount = ((CFNoResultSetTable) t).getUpdateCount();
        } else {
            rowCount = t.getRowCount();
        }
        // The struct is built only after rowCount, autoKeyMap and lastTable are set, because it
        // reads all three.
        Struct s = prepareExtendedMetaDataInformation();
        s.put("EXECUTIONTIME", endTime - startTime);
        fetchClientInfo(s);
        // Only a table with rows is stored under name and given the metadata; the result struct is
        // stored in either case.
        if (!(t instanceof CFNoResultSetTable)) {
            t.getMeta().getExtendedMetaData().putAll(s);
            if (name != null) {
                pageContext.setAttribute(name, t);
            }
        }
        if (result != null) {
            pageContext.setAttribute(result, s);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    /** The query the statement read, or null for a statement without rows (queryExecute's value). */
    public Table getResult()
    {
        // For a statement without rows the caller gets null, even though a table was made.
        return lastTable instanceof CFNoResultSetTable ? null : lastTable;
    }

    private QueryDetails queryDetails()
    {
        // Lookup and storing build the key from the same five values, so a hit needs the same data
        // source, user, SQL, parameters and maxrows.
        return new QueryDetails(datasource, username, impl.getSql(), impl.getParamList(), maxrows);
    }

    /** A copy of the result cached for the same query within cachedwithin, or null. */
    private Table cachedResult()
    {
        DataSourceService service = ServiceFactory.getDataSourceService();
        Object hit = service == null ? null : service.getCachedQuery(queryDetails(), null, cachedWithin);
        // Only a QueryTable result counts as a hit; anything else runs the statement again.
        if (hit instanceof CachedQuery && ((CachedQuery) hit).getResult() instanceof QueryTable) {
            cached = true;
            // The page gets a new QueryTable built from the cached one rather than the cached
            // object itself.
            return new QueryTable((QueryTable) ((CachedQuery) hit).getResult());
        }
        return null;
    }

    private void cache(Table t)
    {
        DataSourceService service = ServiceFactory.getDataSourceService();
        // Results without rows are never cached.
        if (service != null && t instanceof QueryTable && !(t instanceof CFNoResultSetTable)) {
            QueryDetails details = queryDetails();
            service.setCachedQuery(details, t.getRowCount(), new CachedQuery(details, new QueryTable((QueryTable) t),
                    System.currentTimeMillis()), cachedWithin, true, null, "QUERY", null);
        }
    }

    protected RequestTimedOutException setRequestTimedOutTagName(RequestTimedOutException rte)
    {
        // The name is set on the given exception, which is returned for the caller to throw.
        rte.tname = debugDisplayName;
        return rte;
    }

    /**
     * The result struct: SQL, SQLPARAMETERS, RECORDCOUNT, CACHED, COLUMNLIST (for rows read) and
     * the generated keys of an insert.
     */
    protected Struct prepareExtendedMetaDataInformation()
    {
        Struct s = new Struct();
        s.put("SQL", impl.getSql());
        Array values = new Array();
        ParameterList params = impl.getParamList();
        // The values are in marker order, so SQLPARAMETERS[1] belongs to the first ? of the SQL.
        for (int i = 0; i < params.length(); i++) {
            values.add(params.get(i).value);
        }
        s.put("SQLPARAMETERS", values);
        s.put("RECORDCOUNT", rowCount);
        s.put("CACHED", cached);
        if (lastTable != null && !(lastTable instanceof CFNoResultSetTable)) {
            s.put("COLUMNLIST", String.join(",", lastTable.getColumnNames()));
        }
        if (autoKeyMap != null) {
            // Generated keys are merged as top-level keys of the struct, next to SQL and
            // RECORDCOUNT.
            s.putAll(autoKeyMap);
        }
        return s;
    }

    /** With fetchclientinfo, the connection's client info as CLIENTINFO. */
    protected void fetchClientInfo(Struct s)
    {
        if (fetchClientInfo) {
            Struct info = new Struct();
            info.putAll(impl.getClientInfo());
            s.put("CLIENTINFO", info);
        }
    }

    public void doCatch(Throwable t) throws Throwable
    {
        // The error is rethrown unchanged; doFinally still runs and closes the connection.
        throw t;
    }

    /** Closes the connection a failed statement left open. */
    public void doFinally()
    {
        // impl is null when validate threw before creating it, for example for an invalid dbtype.
        if (impl != null) {
            try {
                impl.close();
            } catch (SQLException ex) {
                // A failure to close is only logged, so it does not replace the tag's own result
                // or error.
                CFLogs.APPLICATION_LOG.warn("Closing the connection of " + getTagPublicName() + " failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Attributes and run results go back to their defaults so that a reused handler starts clean.
     */
    public void release()
    {
        name = null;
        datasource = null;
        dbtype = null;
        username = null;
        password = null;
        result = null;
        maxrows = -1;
        timeout = 0;
        cachedWithin = 0;
        fetchClientInfo = false;
        clientInfo = null;
        impl = null;
        autoKeyMap = null;
        rowCount = 0;
        cached = false;
        lastTable = null;
        paramError = null;
        super.release();
    }
}
