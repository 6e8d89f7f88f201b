/*
 * Declares the service contract, extending Service, for running SQL statements and
 * stored-procedure calls on a caller-supplied JDBC Connection and getting back a Table. It also
 * manages named datasources, their defaults, password encryption and a query cache. The
 * executeQuery and executeCall overloads share their leading arguments and differ only in how
 * caching is passed: explicit timeouts and cache flags, a cache key string, a DataSourceDef or an
 * untyped Object. Cache entries are identified either by QueryDetails or by datasource name, SQL
 * and parameters, each together with a cache key.
 */
package coldfusion.server;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.ParameterList;
import coldfusion.sql.QueryDetails;
import coldfusion.sql.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface DataSourceService extends Service {

    /**
     * Only this overload takes separate primitive query and tag timeouts alongside the boxed
     * timeOut, plus flags for retrieving values as strings, caching the result and clearing the
     * cache.
     */
    Table executeQuery(Connection conn, String statement,
                       ParameterList parameters, Integer maxRows,
                       Integer timeOut, Integer blockFactor,
                       int[] types, int queryTimeOut, int tagTimeOut,
                       boolean retrieveAsString, boolean cacheable,
                       boolean clearCache,
                       Struct paramData) throws SQLException;

    Table executeQuery(Connection conn, String statement,
                       ParameterList parameters, Integer maxRows,
                       Integer timeOut, Integer blockFactor,
                       int[] types, String cacheKey, Struct paramData)
                                                 throws SQLException;

    Table executeQuery(Connection conn, String statement,
                       ParameterList parameters, Integer maxRows,
                       Integer timeOut, Integer blockFactor,
                       int[] types, DataSourceDef dataSource,
                       Struct paramData) throws SQLException;

    /**
     * The cached argument is typed Object, so which cache forms are accepted is decided by the
     * implementation, not the compiler.
     */
    Table executeQuery(Connection conn, String statement,
                       ParameterList parameters, Integer maxRows,
                       Integer timeOut, Integer blockFactor, int[] types,
                       Object cached, Struct paramData) throws SQLException;

    /**
     * Procedure calls carry two type arrays, returnTypes and retrieveTypes, and a recordCountMap
     * Struct where queries take paramData. Here blockFactorSpecified is an int, not a boolean.
     */
    Table executeCall(Connection conn, String procedure,
                      ParameterList parameters, int[] returnTypes, Integer maxRows,
                      Integer blockFactor, int[] retrieveTypes,
                      int queryTimeOut, int blockFactorSpecified,
                      boolean retrieveAsString, boolean cacheResult,
                      Struct recordCountMap) throws SQLException;

    Table executeCall(Connection conn, String procedure,
                      ParameterList parameters, int[] returnTypes, Integer maxRows,
                      Integer blockFactor, int[] retrieveTypes,
                      String cacheKey, Struct recordCountMap) throws SQLException;

    Table executeCall(Connection conn, String procedure,
                      ParameterList parameters, int[] returnTypes, Integer maxRows,
                      Integer blockFactor, int[] retrieveTypes,
                      DataSourceDef dataSource, Struct recordCountMap) throws SQLException;

    Table executeCall(Connection conn, String procedure,
                      ParameterList parameters, int[] returnTypes, Integer maxRows,
                      Integer blockFactor, int[] retrieveTypes,
                      Object cached, Struct recordCountMap) throws SQLException;

    Map getDatasources();

    Map getDrivers();

    List getNames();

    Map getDefaults();

    void setDefaults(Map defaults);

    Number getMaxQueryCount();

    void setMaxQueryCount(Number max);

    String encryptPassword(String password);

    String checkAllowedFileExtensions(String allowedExt);

    boolean verifyDatasource(String dsName) throws SQLException;

    DataSource getDatasource(String dataSourceName) throws SQLException;

    String getDbdir();

    /**
     * Returns Object rather than a cached query type, so callers have to check what comes back
     * before using it.
     */
    Object getCachedQuery(QueryDetails queryDetails, String cacheKey, Long cacheExp);

    /**
     * Stores a result together with its record count, expiry, cache type, lastModified time and a
     * cacheable flag.
     */
    void setCachedQuery(QueryDetails queryDetails, int recordCount, CachedQuery oCacheQuery,
                        Long cacheExp, boolean cacheable, String cacheKey, String cacheType, Long lastModified);

    void removeCachedQuery(QueryDetails queryDetails, String query, String cacheKey);

    void removeCachedQuery(String dataSourceName, String sql, Array paramsArray, String cachekey);

    void purgeQueryCache();

    void purgeQueryCache(boolean includeEhcache);

    List getCachedQueries();

    boolean disableConnection(String dsName);

    void removeDatasource(String dataSourceName) throws SQLException;

    /**
     * Takes the datasource map, the current and new keys, a scope and a version, and returns a
     * Map. It may throw any Exception, so callers must handle failures broadly.
     */
    Map reEncryptPasswordForMigration(Map datasourceMap, String currentKey, String newKey, int scope, int version) throws Exception;

    boolean datasourceExists(String dsName);

    /**
     * Returns nothing, so a rejected JDBC URL can only be signalled by throwing SQLException.
     */
    void validateBlockedProperties(String jdbcURL) throws SQLException;

}
