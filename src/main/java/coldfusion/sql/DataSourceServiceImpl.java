/*
 * Holds the data source definitions in a case-insensitive map that load replaces as a whole, the
 * query defaults, and one result cache shared by every statement path. The executeQuery and
 * executeCall overloads choose timeouts and cache handling, then funnel into run or call, which
 * prepare the statement, walk every result the driver returns and close the connection only when
 * they opened it from a data source. Cache entries are keyed either by a QueryDetails object or by
 * a String key, which setCachedQuery prefixes with TYPE:, and the lookup and removal methods
 * handle both. All maps are synchronized wrappers, and every iteration over them holds the
 * wrapper's lock.
 */
package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.util.PasswordUtils;

import java.security.GeneralSecurityException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * The data source service over JDBC. Its data sources are read from lib/neo-datasource.properties
 * under the server root, or, when that file doesn't exist, from the neo-datasource.properties that
 * ships with the server: the lines NAME.url, NAME.driver, NAME.username and NAME.password
 * define data source NAME ({dbdir} in a URL stands for the server's database folder), and the
 * lines default.KEY set the query defaults. Statements run on the connection they are given (or
 * one of the data source); results are cached, as many as the maximum query count allows, by
 * cache key or by the query's details.
 */
public class DataSourceServiceImpl extends ServiceBase implements DataSourceService
{
    static final String SETTINGS_FILE = "neo-datasource.properties";
    /**
     * Replaced at load in each URL by the database folder, written with forward slashes.
     */
    static final String DBDIR = "{dbdir}";

    /** URL properties that make a driver run code, read files or load classes when it connects. */
    private static final String[] BLOCKED_URL_PROPERTIES = {"INIT", "RUNSCRIPT", "TRACE_LEVEL_FILE", "TRACE_LEVEL_SYSTEM_OUT",
        "AUTODESERIALIZE", "ALLOWLOADLOCALINFILE", "ALLOWURLINLOCALINFILE", "SOCKETFACTORY", "AUTHENTICATIONPLUGINS",
        "QUERYINTERCEPTORS", "STATEMENTINTERCEPTORS", "SOCKETFACTORYARG", "SSLFACTORY", "LOGGERLEVEL", "LOGGERFILE"};

    /**
     * Case-insensitive, so MyDSN and mydsn name one data source; with this comparator a null key
     * throws NullPointerException, which is why the lookups test for null first.
     */
    private final Map<String, DataSourceDef> datasources = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    /**
     * Keys are lower-cased and kept in insertion order.
     */
    private final Map<String, Object> defaults = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Volatile because removeEldestEntry reads it on every put, from whichever thread puts.
     */
    private volatile int maxQueryCount = 100;
    /**
     * The last argument true orders entries by access, so get moves an entry to the end and the
     * head is the least recently used; since even get changes the map, every iteration holds its
     * lock.
     */
    private final Map<Object, CachedQuery> cache = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Object, CachedQuery> eldest)
        {
            // Runs after each put: with a limit of 2, putting A and B, reading A, then putting C
            // drops B; with 0 every new entry is dropped at once.
            return size() > maxQueryCount;
        }
    });

    /** Reads the data sources and defaults from the settings file. */
    public void load() throws ServiceException
    {
        Properties p = CFService.readSettings(SETTINGS_FILE, DataSourceServiceImpl.class);
        Map<String, Map<String, String>> read = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, Object> readDefaults = new LinkedHashMap<>();
        for (String key : p.stringPropertyNames()) {
            // Splits at the last dot: mydsn.url gives mydsn and url, a.b.url gives data source
            // a.b; keys with no dot or a leading dot are skipped.
            int dot = key.lastIndexOf('.');
            if (dot <= 0) {
                continue;
            }
            String head = key.substring(0, dot), rest = key.substring(dot + 1).toLowerCase(Locale.ROOT);
            // Case-sensitive: only default.X sets defaults, while DEFAULT.X defines a data source
            // named DEFAULT.
            if (head.equals("default")) {
                readDefaults.put(rest, p.getProperty(key).trim());
            } else {
                // Setting names are lower-cased, so MYDSN.URL and mydsn.url both land in url;
                // values are trimmed. Which spelling of a name is kept depends on the order the
                // property names come in.
                read.computeIfAbsent(head, n -> new TreeMap<>()).put(rest, p.getProperty(key).trim());
            }
        }
        // Built apart from the live map so that a failure below leaves the old data sources and
        // defaults in place.
        Map<String, DataSourceDef> defs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Map<String, String>> e : read.entrySet()) {
            Map<String, String> s = e.getValue();
            String url = s.get("url");
            // One data source without a url fails the whole load, not just that entry.
            if (url == null || url.isEmpty()) {
                throw new ServiceException("The data source " + e.getKey() + " in " + SETTINGS_FILE + " has no url.");
            }
            // Example: with the db folder at C:\cf\db, jdbc:h2:{dbdir}/test becomes
            // jdbc:h2:C:/cf/db/test.
            url = url.replace(DBDIR, getDbdir().replace('\\', '/'));
            try {
                // Checked after substitution, so the URL checked is the one the driver will
                // receive; a refused URL fails the whole load.
                validateBlockedProperties(url);
            } catch (SQLException ex) {
                throw new ServiceException("The data source " + e.getKey() + ": " + ex.getMessage(), ex);
            }
            defs.put(e.getKey(), new DataSourceDef(e.getKey(), url, s.get("driver"), s.get("username"), s.get("password")));
        }
        datasources.clear();
        datasources.putAll(defs);
        defaults.clear();
        defaults.putAll(readDefaults);
        // Only load turns the maxquerycount default into the cache limit; setDefaults stores such
        // a key without changing the limit.
        Object max = readDefaults.get("maxquerycount");
        if (max != null) {
            maxQueryCount = Integer.parseInt(max.toString());
        }
        // Cached results may come from data sources that have changed, so all of them are dropped.
        purgeQueryCache();
    }

    // ---------------------------------------------------------------- statements

    public Table executeQuery(Connection conn, String statement, ParameterList parameters, Integer maxRows, Integer timeOut,
            Integer blockFactor, int[] types, int queryTimeOut, int tagTimeOut, boolean retrieveAsString, boolean cacheable,
            boolean clearCache, Struct paramData) throws SQLException
    {
        // Timeout in seconds: timeOut, replaced by a positive queryTimeOut, then by a positive
        // tagTimeOut when it is smaller or nothing is set yet. Example: 30, 0, 10 give 10; 30, 60,
        // 0 give 60; all zero means no timeout.
        int limit = timeOut == null ? 0 : timeOut;
        if (queryTimeOut > 0) {
            limit = queryTimeOut;
        }
        if (tagTimeOut > 0 && (limit == 0 || tagTimeOut < limit)) {
            limit = tagTimeOut;
        }
        QueryDetails details = null;
        // The connection's metadata is read only when the cache is involved; the details combine
        // URL, user, SQL, parameters and maxRows (-1 for none), and a hit needs QueryDetails
        // objects that compare equal.
        if (cacheable || clearCache) {
            details = new QueryDetails(conn.getMetaData().getURL(), conn.getMetaData().getUserName(), statement, parameters,
                    maxRows == null ? -1 : maxRows);
            // clearCache drops the old entry and always runs the statement; when cacheable is also
            // true, the fresh result replaces the old one.
            if (clearCache) {
                cache.remove(details);
            } else {
                Table hit = cachedResult(details);
                if (hit != null) {
                    // On a hit the statement isn't run, so paramData gets no SQLPARAMETERS.
                    return hit;
                }
            }
        }
        Table t = run(conn, null, statement, parameters, maxRows, limit, blockFactor, types, retrieveAsString, paramData);
        if (cacheable) {
            // Stored with no expiry, so it stays until evicted as least recently used, replaced or
            // purged.
            cache.put(details, new CachedQuery(details, t, System.currentTimeMillis()));
        }
        return t;
    }

    /** With a cache key: the result cached under the key, or else the result run and cached under it. */
    public Table executeQuery(Connection conn, String statement, ParameterList parameters, Integer maxRows, Integer timeOut,
            Integer blockFactor, int[] types, String cacheKey, Struct paramData) throws SQLException
    {
        // The key is used as given, without the TYPE: prefix that setCachedQuery adds, so this
        // path only shares entries stored with no cache type.
        if (cacheKey != null) {
            Table hit = cachedResult(cacheKey);
            if (hit != null) {
                return hit;
            }
        }
        // This path passes timeOut unchanged and never converts values to strings.
        Table t = run(conn, null, statement, parameters, maxRows, timeOut, blockFactor, types, false, paramData);
        if (cacheKey != null) {
            cache.put(cacheKey, new CachedQuery(null, t, System.currentTimeMillis()));
        }
        return t;
    }

    /** On the given connection, or, when it is null, on one of the data source. */
    public Table executeQuery(Connection conn, String statement, ParameterList parameters, Integer maxRows, Integer timeOut,
            Integer blockFactor, int[] types, DataSourceDef dataSource, Struct paramData) throws SQLException
    {
        // No cache lookup or store on this path.
        return run(conn, dataSource, statement, parameters, maxRows, timeOut, blockFactor, types, false, paramData);
    }

    /** The result of a cached query (a CachedQuery) when one is given, or else the result run. */
    public Table executeQuery(Connection conn, String statement, ParameterList parameters, Integer maxRows, Integer timeOut,
            Integer blockFactor, int[] types, Object cached, Struct paramData) throws SQLException
    {
        if (cached instanceof CachedQuery) {
            // The given result is returned as it is, without checking its expiry.
            return ((CachedQuery) cached).getResult();
        }
        return run(conn, null, statement, parameters, maxRows, timeOut, blockFactor, types, false, paramData);
    }

    private static boolean isInsert(String sql)
    {
        // True when the trimmed SQL starts with the six letters insert in any case: " INSERT INTO
        // t" is true, while "WITH x AS (...) INSERT ..." is false.
        String s = sql.trim();
        return s.length() >= 6 && s.substring(0, 6).equalsIgnoreCase("insert");
    }

    /**
     * Runs a statement: each result set becomes a QueryTable (its values converted to types, or
     * to strings), each update count a CFNoResultSetTable; the first is returned, the others
     * linked to it (nextTable). paramData gets SQLPARAMETERS, the parameters' values.
     */
    private Table run(Connection conn, DataSourceDef ds, String sql, ParameterList params, Integer maxRows, Integer timeOut,
            Integer blockFactor, int[] types, boolean asString, Struct paramData) throws SQLException
    {
        // Without a connection or a data source nothing can run; this reports an SQLException
        // instead of a NullPointerException.
        if (conn == null && ds == null) {
            throw new SQLException("A statement needs a connection or a data source.");
        }
        // Opened before the try, so when opening fails there is nothing to close.
        Connection c = conn != null ? conn : ds.getConnection();
        boolean keys = isInsert(sql);
        // Generated keys are requested only for inserts; other statements are prepared plainly.
        try (PreparedStatement ps = keys ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql)) {
            // In JDBC, maxRows 0 means no limit; null and negative values leave the driver's
            // default.
            if (maxRows != null && maxRows >= 0) {
                ps.setMaxRows(maxRows);
            }
            if (timeOut != null && timeOut > 0) {
                ps.setQueryTimeout(timeOut);
            }
            if (blockFactor != null && blockFactor > 0) {
                ps.setFetchSize(blockFactor);
            }
            if (params != null) {
                params.bind(ps);
            }
            // JDBC walks results one at a time: true when the current one is a result set, false
            // for an update count or the end.
            boolean hasResultSet = ps.execute();
            Table first = null, last = null;
            while (true) {
                Table t;
                if (hasResultSet) {
                    try (ResultSet rs = ps.getResultSet()) {
                        // Built while the result set is still open, and convert runs inside the
                        // same block because large objects can't be read after it closes.
                        t = new QueryTable(rs);
                        convert(t, types, asString);
                    }
                } else {
                    int count = ps.getUpdateCount();
                    // No result set together with update count -1 is the JDBC end-of-results
                    // marker.
                    if (count == -1) {
                        break;
                    }
                    // Example: an insert creating two rows gives a table with update count 2 and a
                    // GENERATEDKEY such as 7,8.
                    t = new CFNoResultSetTable(count, keys ? generatedKeys(ps) : null);
                }
                if (first == null) {
                    first = t;
                } else {
                    // Linked both ways, so a caller can walk from the first table to later results
                    // and back.
                    last.setNextTable(t);
                    t.setPreviousTable(last);
                }
                last = t;
                // Advances to the next result; the loop repeats until the end marker.
                hasResultSet = ps.getMoreResults();
            }
            if (paramData != null) {
                Array values = new Array();
                // Values in parameter order; with no parameters, paramData still gets an empty
                // array.
                for (int i = 0; params != null && i < params.length(); i++) {
                    values.add(params.get(i).value);
                }
                paramData.put("SQLPARAMETERS", values);
            }
            // A statement with no results at all still yields a table, with update count 0.
            return first != null ? first : new CFNoResultSetTable(0, null);
        } finally {
            // Only a connection opened here from the data source is closed; a caller's connection
            // stays open, for example for its transaction.
            if (conn == null) {
                c.close();
            }
        }
    }

    /** GENERATEDKEY (the first key column's values, comma-separated) and each key column by name. */
    private static Struct generatedKeys(Statement st) throws SQLException
    {
        Struct keys = new Struct();
        try (ResultSet rs = st.getGeneratedKeys()) {
            // When the driver gives no key result set, the struct stays empty.
            if (rs == null) {
                return keys;
            }
            int cols = rs.getMetaData().getColumnCount();
            StringBuilder all = new StringBuilder();
            while (rs.next()) {
                Object v = rs.getObject(1);
                // GENERATEDKEY collects the first column of every row: keys 7 and 8 give 7,8.
                all.append(all.length() == 0 ? "" : ",").append(v);
                // Only the first row fills the columns by name, because GENERATEDKEY is put after
                // it; null values are left out.
                if (!keys.containsKey("GENERATEDKEY")) {
                    for (int i = 1; i <= cols; i++) {
                        Object value = rs.getObject(i);
                        if (value != null) {
                            keys.put(rs.getMetaData().getColumnLabel(i), value);
                        }
                    }
                }
                keys.put("GENERATEDKEY", all.toString());
            }
        }
        return keys;
    }

    /**
     * Reads large objects into strings and bytes (they can't be read once the statement is
     * closed), then converts column i to types[i] (when given and not Types.NULL), or every value
     * to a string.
     */
    private static void convert(Table t, int[] types, boolean asString) throws SQLException
    {
        // Each cell is rewritten in place, row by row.
        int cols = t.getColumnNames().length;
        for (int r = 0; r < t.getRowCount(); r++) {
            for (int col = 0; col < cols; col++) {
                Object v = t.getRow(r).getColumn(col);
                if (v instanceof Clob) {
                    Clob clob = (Clob) v;
                    // The whole value is read in one call; positions in Clob and Blob start at 1.
                    v = clob.getSubString(1, (int) clob.length());
                } else if (v instanceof Blob) {
                    Blob blob = (Blob) v;
                    v = blob.getBytes(1, (int) blob.length());
                }
                // Types.NULL keeps a column's value as read, as do columns beyond the end of
                // types.
                if (types != null && col < types.length && types[col] != Types.NULL) {
                    v = DataSrcImpl.toSqlType(v, types[col]);
                }
                // Applied after the type conversion, so asString turns the converted value into
                // text; nulls stay null.
                if (asString && v != null) {
                    v = coldfusion.runtime.Cast._String(v);
                }
                t.getRow(r).setColumn(col, v);
            }
        }
    }

    public Table executeCall(Connection conn, String procedure, ParameterList parameters, int[] returnTypes, Integer maxRows,
            Integer blockFactor, int[] retrieveTypes, int queryTimeOut, int blockFactorSpecified, boolean retrieveAsString,
            boolean cacheResult, Struct recordCountMap) throws SQLException
    {
        // A positive blockFactorSpecified replaces blockFactor as the fetch size.
        Integer fetch = blockFactorSpecified > 0 ? Integer.valueOf(blockFactorSpecified) : blockFactor;
        // Metadata is read even without caching, so conn must not be null on this path; the
        // details hold {call procedure} without placeholders.
        QueryDetails details = new QueryDetails(conn.getMetaData().getURL(), conn.getMetaData().getUserName(),
                "{call " + procedure + "}", parameters, maxRows == null ? -1 : maxRows);
        if (cacheResult) {
            Table hit = cachedResult(details);
            // On a hit the procedure isn't called, so recordCountMap isn't filled.
            if (hit != null) {
                return hit;
            }
        }
        Table t = call(conn, null, procedure, parameters, returnTypes, maxRows, queryTimeOut, fetch, retrieveTypes,
                retrieveAsString, recordCountMap);
        if (cacheResult) {
            cache.put(details, new CachedQuery(details, t, System.currentTimeMillis()));
        }
        return t;
    }

    public Table executeCall(Connection conn, String procedure, ParameterList parameters, int[] returnTypes, Integer maxRows,
            Integer blockFactor, int[] retrieveTypes, String cacheKey, Struct recordCountMap) throws SQLException
    {
        if (cacheKey != null) {
            Table hit = cachedResult(cacheKey);
            if (hit != null) {
                return hit;
            }
        }
        // This overload and the two after it run with no timeout and without string conversion.
        Table t = call(conn, null, procedure, parameters, returnTypes, maxRows, 0, blockFactor, retrieveTypes, false, recordCountMap);
        if (cacheKey != null) {
            cache.put(cacheKey, new CachedQuery(null, t, System.currentTimeMillis()));
        }
        return t;
    }

    public Table executeCall(Connection conn, String procedure, ParameterList parameters, int[] returnTypes, Integer maxRows,
            Integer blockFactor, int[] retrieveTypes, DataSourceDef dataSource, Struct recordCountMap) throws SQLException
    {
        return call(conn, dataSource, procedure, parameters, returnTypes, maxRows, 0, blockFactor, retrieveTypes, false, recordCountMap);
    }

    public Table executeCall(Connection conn, String procedure, ParameterList parameters, int[] returnTypes, Integer maxRows,
            Integer blockFactor, int[] retrieveTypes, Object cached, Struct recordCountMap) throws SQLException
    {
        if (cached instanceof CachedQuery) {
            return ((CachedQuery) cached).getResult();
        }
        return call(conn, null, procedure, parameters, returnTypes, maxRows, 0, blockFactor, retrieveTypes, false, recordCountMap);
    }

    /**
     * Calls a stored procedure: {call procedure(?, ...)} with the parameters as its IN parameters,
     * followed by one OUT parameter per entry of returnTypes (its SQL type). The result sets come
     * back as for a statement; recordCountMap (if given) gets the record count of each result set
     * by its number (RESULTSET1...) and each OUT parameter's value (OUT1...).
     */
    private Table call(Connection conn, DataSourceDef ds, String procedure, ParameterList params, int[] returnTypes,
            Integer maxRows, int timeOut, Integer fetch, int[] retrieveTypes, boolean asString, Struct recordCountMap)
            throws SQLException
    {
        Connection c = conn != null ? conn : ds.getConnection();
        // Placeholders count parameters and return types: 2 IN and 1 OUT give {call proc(?, ?,
        // ?)}, and none gives {call proc()}.
        int in = params == null ? 0 : params.length();
        int out = returnTypes == null ? 0 : returnTypes.length;
        StringBuilder sql = new StringBuilder("{call ").append(procedure).append('(');
        for (int i = 0; i < in + out; i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(")}");
        try (CallableStatement cs = c.prepareCall(sql.toString())) {
            if (maxRows != null && maxRows >= 0) {
                cs.setMaxRows(maxRows);
            }
            if (timeOut > 0) {
                cs.setQueryTimeout(timeOut);
            }
            if (fetch != null && fetch > 0) {
                cs.setFetchSize(fetch);
            }
            if (params != null) {
                params.bind(cs);
            }
            for (int i = 0; i < out; i++) {
                // OUT parameters take positions in+1 to in+out, after every IN parameter.
                cs.registerOutParameter(in + i + 1, returnTypes[i]);
            }
            boolean hasResultSet = cs.execute();
            Table first = null, last = null;
            int n = 0;
            // Unlike run, update counts are skipped rather than made into tables, and the loop
            // ends when neither a result set nor an update count is left.
            while (hasResultSet || cs.getUpdateCount() != -1) {
                if (hasResultSet) {
                    Table t;
                    try (ResultSet rs = cs.getResultSet()) {
                        t = new QueryTable(rs);
                        convert(t, retrieveTypes, asString);
                    }
                    // n counts result sets only, so RESULTSET1 is the first result set even when
                    // an update count came before it.
                    n++;
                    if (recordCountMap != null) {
                        recordCountMap.put("RESULTSET" + n, t.getRowCount());
                    }
                    if (first == null) {
                        first = t;
                    } else {
                        last.setNextTable(t);
                        t.setPreviousTable(last);
                    }
                    last = t;
                }
                hasResultSet = cs.getMoreResults();
            }
            // OUT values are read only after every result has been consumed, stored as OUT1, OUT2
            // and so on in return-type order.
            for (int i = 0; i < out && recordCountMap != null; i++) {
                recordCountMap.put("OUT" + (i + 1), cs.getObject(in + i + 1));
            }
            return first != null ? first : new CFNoResultSetTable(0, null);
        } finally {
            if (conn == null) {
                c.close();
            }
        }
    }

    // ---------------------------------------------------------------- data sources

    /** The data sources by name (any case), each a DataSourceDef. */
    public Map getDatasources()
    {
        // Copied under the lock so that callers can iterate without it; the DataSourceDef objects
        // themselves are shared, so setDisabled on one affects the service.
        synchronized (datasources) {
            Map<String, DataSourceDef> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            copy.putAll(datasources);
            return copy;
        }
    }

    /** The JDBC drivers of the data sources, by class name, each with the names of its data sources. */
    public Map getDrivers()
    {
        Map<String, List<String>> drivers = new TreeMap<>();
        synchronized (datasources) {
            for (DataSourceDef d : datasources.values()) {
                // Data sources without a driver class are grouped under the empty string. Example:
                // A and B on org.h2.Driver give org.h2.Driver mapped to [A, B].
                drivers.computeIfAbsent(d.getDriver() == null ? "" : d.getDriver(), k -> new ArrayList<>()).add(d.getName());
            }
        }
        return drivers;
    }

    public List getNames()
    {
        synchronized (datasources) {
            // A copy of the names in case-insensitive order.
            return new ArrayList<>(datasources.keySet());
        }
    }

    public Map getDefaults()
    {
        synchronized (defaults) {
            return new LinkedHashMap<>(defaults);
        }
    }

    public void setDefaults(Map newDefaults)
    {
        synchronized (defaults) {
            defaults.clear();
            for (Object o : newDefaults.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Keys are lower-cased as load stores them; values are kept as given.
                defaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), e.getValue());
            }
        }
    }

    /** How many query results the cache keeps at most. */
    public Number getMaxQueryCount()
    {
        return maxQueryCount;
    }

    public void setMaxQueryCount(Number max)
    {
        // A negative value becomes 0, which turns caching off because every put is then evicted at
        // once.
        maxQueryCount = Math.max(0, max.intValue());
        synchronized (cache) {
            Iterator<Object> it = cache.keySet().iterator();
            // removeEldestEntry only runs on put, so a lower limit is applied here by removing
            // from the head: with 5 entries and a limit of 3, the 2 least recently used go.
            while (cache.size() > maxQueryCount && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** The password encrypted with the server's seed (PasswordUtils). */
    public String encryptPassword(String password)
    {
        try {
            // Any GeneralSecurityException is rethrown unchecked, because the method declares no
            // checked exception.
            return PasswordUtils.encryptPassword(password, PasswordUtils.getInstance().getSeedValue());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("The password could not be encrypted: " + ex.getMessage(), ex);
        }
    }

    /**
     * A list of file extensions (comma-separated, as "*.mdb, .accdb") as the service keeps it:
     * each ".ext" in lower case, without doubles; an entry that is no extension is refused.
     */
    public String checkAllowedFileExtensions(String allowedExt)
    {
        List<String> list = new ArrayList<>();
        // null gives an empty list and an empty result; empty parts such as the middle of "a,,b"
        // are skipped.
        for (String part : allowedExt == null ? new String[0] : allowedExt.split(",")) {
            String ext = part.trim().toLowerCase(Locale.ROOT);
            if (ext.isEmpty()) {
                continue;
            }
            // Example: "*.MDB, accdb, .mdb" gives ".mdb,.accdb"; "*.tar.gz" and a lone "*" are
            // refused, because everything after the leading dot must be letters, digits or
            // underscores.
            if (ext.startsWith("*")) {
                ext = ext.substring(1);
            }
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            if (!ext.substring(1).matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("The file extension " + part.trim() + " is not valid.");
            }
            // A duplicate keeps the position of its first occurrence.
            if (!list.contains(ext)) {
                list.add(ext);
            }
        }
        return String.join(",", list);
    }

    /** True when a connection to the data source opens and is valid; an unknown name throws. */
    public boolean verifyDatasource(String dsName) throws SQLException
    {
        try (Connection c = getDatasource(dsName).getConnection()) {
            // Waits at most 10 seconds for the check and closes the connection either way; a
            // disabled data source throws SQLException while opening.
            return c.isValid(10);
        }
    }

    /** The data source (a DataSourceDef); an unknown name is an SQLException. */
    public DataSource getDatasource(String dataSourceName) throws SQLException
    {
        // The lookup ignores case; the null check avoids the comparator's NullPointerException.
        DataSourceDef d = dataSourceName == null ? null : datasources.get(dataSourceName);
        if (d == null) {
            throw new SQLException("The data source " + dataSourceName + " could not be found.");
        }
        return d;
    }

    /** The folder of the server's file databases: db under the server root. */
    public String getDbdir()
    {
        // No separator is added between the root path and db.
        return CFService.getPath() + "db";
    }

    // ---------------------------------------------------------------- query cache

    private static Object cacheKey(String cacheType, String cacheKey)
    {
        // Example: type region1 and key users give REGION1:users; a null type gives the key alone.
        return (cacheType == null ? "" : cacheType.toUpperCase(Locale.ROOT) + ":") + cacheKey;
    }

    /** The result cached under key, or null when there is none or it has expired. */
    private Table cachedResult(Object key)
    {
        CachedQuery hit = cache.get(key);
        // An expired entry is not removed here and stays until evicted, replaced or purged; the
        // get also marks it as recently used.
        return hit == null || hit.isExpired(System.currentTimeMillis()) ? null : hit.getResult();
    }

    /**
     * The cached result (a CachedQuery) of the query or key, when it was made within cacheExp
     * milliseconds (any age when null) and hasn't expired; otherwise null.
     */
    public Object getCachedQuery(QueryDetails queryDetails, String cacheKey, Long cacheExp)
    {
        // A cache key takes priority over the details; with neither there is nothing to find.
        Object key = cacheKey != null ? cacheKey : queryDetails;
        if (key == null) {
            return null;
        }
        CachedQuery q = cache.get(key);
        // When a direct lookup of the key misses, keys stored with a type prefix are searched; if
        // several types hold the same key, the least recently used one is found first.
        if (q == null && cacheKey != null) {
            synchronized (cache) {
                for (Map.Entry<Object, CachedQuery> e : cache.entrySet()) {
                    if (e.getKey() instanceof String && ((String) e.getKey()).endsWith(":" + cacheKey)) {
                        q = e.getValue();
                        break;
                    }
                }
            }
        }
        long now = System.currentTimeMillis();
        // cacheExp limits the age since creation: an entry created at 10000 and asked for at 70001
        // with 60000 is 60001 old, so null is returned.
        if (q == null || q.isExpired(now) || (cacheExp != null && cacheExp > 0 && now - q.getCreationTime() > cacheExp)) {
            return null;
        }
        return q;
    }

    /**
     * Caches a result when cacheable: under the cache key (within its cache type) or else the
     * query's details, living cacheExp milliseconds (no limit when null or 0); lastModified, when
     * given, is when the result was made.
     */
    public void setCachedQuery(QueryDetails queryDetails, int recordCount, CachedQuery oCacheQuery, Long cacheExp,
            boolean cacheable, String cacheKey, String cacheType, Long lastModified)
    {
        if (!cacheable || oCacheQuery == null) {
            return;
        }
        // With lastModified, a new entry dated lastModified is built and its expiry counts from
        // that time; otherwise the given object itself is changed and stored.
        CachedQuery q = lastModified == null ? oCacheQuery
                : new CachedQuery(queryDetails, oCacheQuery.getResult(), lastModified);
        // Example: lastModified 5000 and cacheExp 2000 give expires 7000.
        if (cacheExp != null && cacheExp > 0) {
            q.setExpires(q.getCreationTime() + cacheExp);
        }
        cache.put(cacheKey != null ? cacheKey(cacheType, cacheKey) : queryDetails, q);
    }

    public void removeCachedQuery(QueryDetails queryDetails, String query, String cacheKey)
    {
        // Priority: the cache key, then the details, then every entry with that SQL in any data
        // source.
        if (cacheKey != null) {
            removeByKey(cacheKey);
        } else if (queryDetails != null) {
            cache.remove(queryDetails);
        } else {
            removeMatching(null, query, null);
        }
    }

    /** Removes the entry of the key, or else the entries of the data source's SQL (with those parameter values). */
    public void removeCachedQuery(String dataSourceName, String sql, Array paramsArray, String cachekey)
    {
        if (cachekey != null) {
            removeByKey(cachekey);
        } else {
            removeMatching(dataSourceName, sql, paramsArray);
        }
    }

    private void removeByKey(String key)
    {
        synchronized (cache) {
            // Example: key users removes users and REGION1:users; QueryDetails keys are never
            // touched.
            cache.keySet().removeIf(k -> k instanceof String && (k.equals(key) || ((String) k).endsWith(":" + key)));
        }
    }

    private void removeMatching(String dsName, String sql, List paramValues)
    {
        synchronized (cache) {
            cache.values().removeIf(q -> {
                QueryDetails d = q.getQueryDetails();
                // Entries cached by key alone have no details and never match; a null sql or
                // dsName matches any.
                if (d == null || (sql != null && !sql.equals(d.getSql()))) {
                    return false;
                }
                if (dsName != null && !dsName.equalsIgnoreCase(d.getDataSourceName())) {
                    return false;
                }
                if (paramValues != null) {
                    ParameterList p = d.getParameters();
                    if (p == null || p.length() != paramValues.size()) {
                        return false;
                    }
                    for (int i = 0; i < p.length(); i++) {
                        // Values compare as strings, so Integer 5 and "5" match; the number of
                        // values must be equal too.
                        if (!String.valueOf(p.get(i).value).equals(String.valueOf(paramValues.get(i)))) {
                            return false;
                        }
                    }
                }
                return true;
            });
        }
    }

    public void purgeQueryCache()
    {
        cache.clear();
    }

    /** There is only the service's own cache to purge. */
    public void purgeQueryCache(boolean includeEhcache)
    {
        purgeQueryCache();
    }

    public List getCachedQueries()
    {
        synchronized (cache) {
            // A snapshot ordered from least to most recently used.
            return new ArrayList<>(cache.values());
        }
    }

    /** Stops the data source from opening connections; false when there is no such data source. */
    public boolean disableConnection(String dsName)
    {
        // The definition stays in the map, disabled; load builds new definitions, so a reload
        // brings the data source back enabled.
        DataSourceDef d = datasources.get(dsName);
        if (d == null) {
            return false;
        }
        d.setDisabled(true);
        return true;
    }

    public void removeDatasource(String dataSourceName) throws SQLException
    {
        if (datasources.remove(dataSourceName) == null) {
            throw new SQLException("The data source " + dataSourceName + " could not be found.");
        }
        // Results cached for the removed data source are dropped along with it.
        removeMatching(dataSourceName, null, null);
    }

    /**
     * A copy of the data source settings (name to struct) whose "password" entries, encrypted with
     * currentKey, are encrypted again with newKey. The settings' scope and version don't change
     * how passwords are encrypted here.
     */
    public Map reEncryptPasswordForMigration(Map datasourceMap, String currentKey, String newKey, int scope, int version)
            throws Exception
    {
        Map result = new LinkedHashMap();
        for (Object o : datasourceMap.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object value = e.getValue();
            if (value instanceof Map) {
                // Each settings map is copied, so the input is left unchanged; values that aren't
                // maps are passed on as they are.
                Map settings = new LinkedHashMap((Map) value);
                Object pw = settings.get("password");
                // Missing or empty passwords are kept as they are; a decryption failure propagates
                // to the caller.
                if (pw != null && !pw.toString().isEmpty()) {
                    settings.put("password", PasswordUtils.encryptPassword(PasswordUtils.decryptPassword(pw.toString(), currentKey), newKey));
                }
                value = settings;
            }
            result.put(e.getKey(), value);
        }
        return result;
    }

    public boolean datasourceExists(String dsName)
    {
        // null is tested first because the case-insensitive comparator would throw on it.
        return dsName != null && datasources.containsKey(dsName);
    }

    /**
     * Refuses a JDBC URL that sets a property making the driver run code, read or write files, or
     * load classes when it connects (as H2's INIT, or MySQL's allowLoadLocalInfile).
     */
    public void validateBlockedProperties(String jdbcURL) throws SQLException
    {
        if (jdbcURL == null) {
            throw new SQLException("A data source needs a JDBC URL.");
        }
        // Upper-cased with spaces removed, so "init = x" is found as INIT=X.
        String upper = jdbcURL.toUpperCase(Locale.ROOT).replace(" ", "");
        for (String property : BLOCKED_URL_PROPERTIES) {
            // The trailing = keeps SOCKETFACTORY from matching SOCKETFACTORYARG=, which is why
            // both are listed.
            int i = upper.indexOf(property + "=");
            while (i >= 0) {
                char before = i == 0 ? ';' : upper.charAt(i - 1);
                if (before == ';' || before == '?' || before == '&' || before == ':') {
                    throw new SQLException("The JDBC URL sets the property " + property + ", which data sources may not set.");
                }
                // The search goes on from the next character, so a later match at a parameter
                // start is still found.
                i = upper.indexOf(property + "=", i + 1);
            }
        }
        // RUNSCRIPT is refused anywhere in the URL, with or without an =.
        if (upper.contains("RUNSCRIPT")) {
            throw new SQLException("The JDBC URL runs a script (RUNSCRIPT), which data sources may not do.");
        }
    }
}
