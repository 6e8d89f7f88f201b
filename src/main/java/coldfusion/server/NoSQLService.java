/*
 * Declares the service contract for NoSQL datasources. It covers registering and looking up
 * datasource maps, handing out service handles, a query cache shaped like the SQL one, and a
 * registry of NoSQLFactory objects keyed by database name.
 */
package coldfusion.server;

import coldfusion.nosql.NoSQLFactory;
import coldfusion.nosql.NoSQLQueryDetails;
import coldfusion.nosql.NoSQLServiceHandle;
import coldfusion.runtime.Array;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface NoSQLService extends Service {
	 /**
	  * Returns a Closeable rather than a status value.
	  */
	 public Closeable setDataSource(Map<?, ?> datasource);
	 public Map<?, ?> getDatasources();
	 public List<String> getNames();
	 public String getServiceType(String dsName);
	 public NoSQLServiceHandle getServiceHandle(String dsname, Object serviceAttrs);
	 public boolean verifyDatasource(String dsName);
	 public Map getDatasource(String dsName);
	 public Object removeDatasource(String dsName);
	 
	 public Object getCachedQuery(NoSQLQueryDetails queryDetails, String cacheKey, Long timeout);
	 public void setCachedQuery(NoSQLQueryDetails queryDetails, int expectedRowCount, Object oCacheQuery, Long cacheExp, boolean forceClear, String cacheKey, String cacheType);
	 public void removeCachedQuery(NoSQLQueryDetails queryDetails, String query, String cacheKey);
	 public void removeCachedQuery(Object cacheQueryObject, String query, Array paramsArray, String cacheKey);
	 public void purgeQueryCache();
	 public List<?> getCachedQueries();
	 
	 /**
	  * Registration is the only factory operation declared to fail, by throwing ServiceException.
	  */
	 public void registerServiceFactory(NoSQLFactory factory) throws ServiceException;
	 public void removeServiceFactory(String dbName);
	 public NoSQLFactory getServiceFactory(String dbName);
	 public boolean isValidNoSQLDBType(String dbType);
	 public int getServiceFactoryCount();
	 /**
	  * Differs from the no-argument count only in the includeDisabled flag, which selects whether
	  * disabled factories are counted.
	  */
	 public int getServiceFactoryCount(boolean includeDisabled); 
}
