/*
 * Keeps four maps: data source settings and open handles, both by name, factories by database
 * type, and query results by key. The datasources map's lock guards every change that touches a
 * data source together with its handle, so a handle is never left open for settings that were
 * replaced or removed. load and setDataSource fill the settings. getServiceHandle checks the type
 * against an enabled factory and opens one handle per data source. The cache methods work on the
 * result map alone.
 */
package coldfusion.nosql;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.server.CFService;
import coldfusion.server.NoSQLService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The NoSQL data source service. Its data sources and the factories of its database types are
 * read from lib/neo-nosql.properties under the server root, or, when that file doesn't exist,
 * from the neo-nosql.properties that ships with the server: a line factory.TYPE=class names the
 * factory of a database type, and the lines name.key=value give a data source's settings (its
 * type in name.type). Each data source gets one service handle, opened on first use. Query
 * results are cached by cache key, or else by the query's details.
 */
public class NoSQLServiceImpl extends ServiceBase implements NoSQLService
{
    static final String SETTINGS_FILE = "neo-nosql.properties";
    static final int MAX_CACHED_QUERIES = 100;

    /**
     * The TreeMaps use case-insensitive order, so "Orders" and "orders" name the same data source;
     * the synchronized wrappers make single calls atomic, and work with several steps locks the
     * map.
     */
    private final Map<String, Map<String, Object>> datasources = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    /**
     * At most one open handle per data source name, removed from the map before it is closed.
     */
    private final Map<String, NoSQLServiceHandle> handles = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    /**
     * Factories by database type, also case-insensitive, so MONGO_DB and mongo_db find the same
     * factory.
     */
    private final Map<String, NoSQLFactory> factories = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    /**
     * Access order plus removeEldestEntry make this an LRU cache: when a put brings it to 101
     * entries, the entry least recently read or written is dropped.
     */
    private final Map<Object, CacheEntry> cache = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Object, CacheEntry> eldest)
        {
            return size() > MAX_CACHED_QUERIES;
        }
    });

    /**
     * The NoSQL data source {dsName} is not defined.
     */
    public static class NoSQLDatasourceNotFoundException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String dsName;

        /**
         * Unchecked, since getServiceHandle throws it without declaring it, and verifyDatasource
         * catches it as a RuntimeException.
         */
        public NoSQLDatasourceNotFoundException(String dsName)
        {
            this.dsName = dsName;
        }
    }

    /**
     * The NoSQL data source {dsName} is of type {dsType}, not {requestedType}, or no enabled factory serves that type.
     */
    public static class NoSQLTypeMismatchException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String dsName;
        public String dsType;
        public String requestedType;

        public NoSQLTypeMismatchException(String dsName, String dsType, String requestedType)
        {
            this.dsName = dsName;
            this.dsType = dsType;
            this.requestedType = requestedType;
        }
    }

    private static final class CacheEntry
    {
        final Object value;
        /**
         * Taken when the entry is made; it is the origin for both the lifetime and the caller's
         * maximum age.
         */
        final long created = System.currentTimeMillis();
        final long expires;

        CacheEntry(Object value, Long lifetime)
        {
            this.value = value;
            // Zero stands for no expiry. Example: an entry created at 1000 with lifetime 500
            // expires at 1500.
            this.expires = lifetime == null || lifetime <= 0 ? 0 : created + lifetime;
        }

        boolean fresh(Long within)
        {
            long now = System.currentTimeMillis();
            // Both limits must hold: at 1400, that entry is fresh when within is null, but not
            // when within is 300, since 400 ms have passed.
            return (expires == 0 || now < expires) && (within == null || within <= 0 || now - created < within);
        }
    }

    /** Reads the factories and data sources from the settings file. */
    public void load() throws ServiceException
    {
        Properties p = CFService.readSettings(SETTINGS_FILE, NoSQLServiceImpl.class);
        Map<String, Map<String, Object>> read = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String key : p.stringPropertyNames()) {
            int dot = key.indexOf('.');
            // Keys without a dot, or starting with one, are skipped.
            if (dot <= 0) {
                continue;
            }
            // The key is split at the first dot only: mydb.host.name gives data source mydb with
            // the setting host.name.
            String head = key.substring(0, dot), rest = key.substring(dot + 1);
            // The prefix factory is matched case-sensitively, so any other spelling is read as a
            // data source name.
            if (head.equals("factory")) {
                registerFactoryClass(rest, p.getProperty(key).trim());
            } else {
                // Each new data source starts with its name under the key name; copying into a
                // LinkedHashMap makes the immutable Map.of result writable.
                read.computeIfAbsent(head, n -> new LinkedHashMap<>(Map.of("name", n))).put(rest, p.getProperty(key).trim());
            }
        }
        synchronized (datasources) {
            // Under the lock, every old handle is closed before the settings are swapped, so no
            // handle outlives the settings it was opened with; factories are not reset.
            for (String name : new ArrayList<>(datasources.keySet())) {
                closeHandle(name);
            }
            datasources.clear();
            datasources.putAll(read);
        }
    }

    private void registerFactoryClass(String type, String className) throws ServiceException
    {
        try {
            NoSQLFactory f = (NoSQLFactory) Class.forName(className, true, NoSQLServiceImpl.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            // This ServiceException is not in the catch list below, so a factory that reports
            // another type makes load throw.
            if (!f.getDBType().equalsIgnoreCase(type)) {
                throw new ServiceException("The factory " + className + " serves " + f.getDBType() + ", not " + type);
            }
            // A type that already has a factory keeps it, so reloading never replaces factories.
            if (getServiceFactory(type) == null) {
                registerServiceFactory(f);
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            // A factory class that can't be loaded or made is logged and skipped, and load goes on
            // with the other lines.
            CFLogs.SERVER_LOG.error("The NoSQL factory " + className + " for " + type + " can't be loaded", ex);
        }
    }

    private void closeHandle(String dsName)
    {
        // The handle is taken out of the map first, so no caller gets it while it is being closed.
        NoSQLServiceHandle h = handles.remove(dsName);
        if (h != null) {
            try {
                h.close();
            } catch (IOException ex) {
                // A failed close is only logged; the handle is gone from the map either way.
                CFLogs.SERVER_LOG.warn("Closing the NoSQL data source " + dsName + " failed", ex);
            }
        }
    }

    /**
     * Adds or replaces the data source that the map describes (its name and type, and the
     * settings of its type) and opens it; the caller closes the returned handle when done.
     */
    public Closeable setDataSource(Map<?, ?> datasource)
    {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : datasource.entrySet()) {
            // Keys are lowercased, so the lookups of name and type work whatever case the caller
            // used.
            settings.put(String.valueOf(e.getKey()).toLowerCase(), e.getValue());
        }
        String name = String.valueOf(settings.get("name"));
        synchronized (datasources) {
            closeHandle(name);
            datasources.put(name, settings);
        }
        // The handle is opened after the settings are stored, so when the type has no enabled
        // factory, the exception leaves the new settings in place.
        NoSQLServiceHandle h = getServiceHandle(String.valueOf(settings.get("type")), name);
        return () -> {
            // remove with the handle as value drops the entry only if it still maps to this
            // handle, so a handle opened later for the same name stays.
            handles.remove(name, h);
            h.close();
        };
    }

    public Map<?, ?> getDatasources()
    {
        synchronized (datasources) {
            Map<String, Object> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, Map<String, Object>> e : datasources.entrySet()) {
                // Each settings map is copied, so callers can't change the stored settings; the
                // values in them are shared.
                copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            return copy;
        }
    }

    public List<String> getNames()
    {
        synchronized (datasources) {
            return new ArrayList<>(datasources.keySet());
        }
    }

    /** The database type of the data source, or null when there is no such data source. */
    public String getServiceType(String dsName)
    {
        Map<String, Object> ds = datasources.get(dsName);
        // Settings without a type key give null, as does a name with no data source.
        return ds == null || ds.get("type") == null ? null : ds.get("type").toString();
    }

    /**
     * The handle of a data source, opened on first use by the factory of its type. serviceType is
     * the database type that the caller expects, and dsName the data source's name.
     */
    public NoSQLServiceHandle getServiceHandle(String serviceType, Object dsName)
    {
        String name = String.valueOf(dsName);
        // All checks and the handle's creation run under the lock, so two callers can't both open
        // a handle for one data source.
        synchronized (datasources) {
            Map<String, Object> ds = datasources.get(name);
            if (ds == null) {
                throw new NoSQLDatasourceNotFoundException(name);
            }
            String type = getServiceType(name);
            NoSQLFactory f = type == null ? null : factories.get(type);
            // A null serviceType accepts any type; otherwise the types must match ignoring case.
            // An unknown or disabled factory is refused with the same exception.
            if (type == null || (serviceType != null && !type.equalsIgnoreCase(serviceType)) || f == null || !f.isEnabled()) {
                throw new NoSQLTypeMismatchException(name, type, serviceType);
            }
            NoSQLServiceHandle h = handles.get(name);
            if (h == null) {
                // The handle is kept in handles, so later calls return it until it is closed.
                h = f.createServiceHandle(name, ds);
                handles.put(name, h);
            }
            return h;
        }
    }

    /** True when the data source's handle opens and lists its databases. */
    public boolean verifyDatasource(String dsName)
    {
        try {
            // The stored type is passed as the expected type, so only a missing data source, a
            // missing or disabled factory, or a failing listDBNames gives false.
            getServiceHandle(getServiceType(dsName), dsName).listDBNames();
            return true;
        } catch (RuntimeException ex) {
            CFLogs.SERVER_LOG.warn("The NoSQL data source " + dsName + " can't be verified: " + ex.getMessage());
            return false;
        }
    }

    public Map getDatasource(String dsName)
    {
        Map<String, Object> ds = datasources.get(dsName);
        return ds == null ? null : new LinkedHashMap<>(ds);
    }

    /** Removes the data source and closes its handle; the removed settings, or null. */
    public Object removeDatasource(String dsName)
    {
        synchronized (datasources) {
            // Runs under the same lock as getServiceHandle, so no new handle can be opened between
            // the close and the removal.
            closeHandle(dsName);
            return datasources.remove(dsName);
        }
    }

    private static Object key(NoSQLQueryDetails queryDetails, String cacheKey)
    {
        // A non-empty cacheKey wins over the details, so two different queries stored under one
        // cache key share an entry.
        return cacheKey != null && !cacheKey.isEmpty() ? cacheKey : queryDetails;
    }

    /** The cached result, when there is one made within timeout milliseconds (any age when null). */
    public Object getCachedQuery(NoSQLQueryDetails queryDetails, String cacheKey, Long timeout)
    {
        Object k = key(queryDetails, cacheKey);
        // Null only when there is neither a cacheKey nor details.
        if (k == null) {
            return null;
        }
        CacheEntry e = cache.get(k);
        if (e == null) {
            return null;
        }
        // A stale entry is removed when read, so expired results don't wait for the LRU limit.
        if (!e.fresh(timeout)) {
            cache.remove(k);
            return null;
        }
        return e.value;
    }

    /**
     * Caches a result for cacheExp milliseconds (no limit when null or 0). With forceClear, an
     * entry already cached for the query is replaced; otherwise a fresh one is kept.
     */
    public void setCachedQuery(NoSQLQueryDetails queryDetails, int expectedRowCount, Object oCacheQuery, Long cacheExp,
            boolean forceClear, String cacheKey, String cacheType)
    {
        Object k = key(queryDetails, cacheKey);
        if (k == null || oCacheQuery == null) {
            return;
        }
        synchronized (cache) {
            CacheEntry old = cache.get(k);
            // fresh(null) checks only the expiry, so without forceClear an unexpired entry is kept
            // even when the new result differs.
            if (forceClear || old == null || !old.fresh(null)) {
                cache.put(k, new CacheEntry(oCacheQuery, cacheExp));
            }
        }
    }

    public void removeCachedQuery(NoSQLQueryDetails queryDetails, String query, String cacheKey)
    {
        Object k = key(queryDetails, cacheKey);
        if (k != null) {
            cache.remove(k);
        }
    }

    /** Removes the entry of cacheKey, or else every entry holding cacheQueryObject. */
    public void removeCachedQuery(Object cacheQueryObject, String query, Array paramsArray, String cacheKey)
    {
        if (cacheKey != null && !cacheKey.isEmpty()) {
            // With a cacheKey, only that entry goes, whatever its value.
            cache.remove(cacheKey);
            return;
        }
        // Iterating a synchronized map's views needs the caller to hold the map's lock.
        synchronized (cache) {
            for (Iterator<CacheEntry> it = cache.values().iterator(); it.hasNext();) {
                // Matched by identity, not equals, so only entries holding that very object are
                // removed.
                if (it.next().value == cacheQueryObject) {
                    it.remove();
                }
            }
        }
    }

    public void purgeQueryCache()
    {
        cache.clear();
    }

    /** The cached results, oldest used first. */
    public List<?> getCachedQueries()
    {
        // The lock keeps puts and reads, which reorder an access-ordered map, from changing it
        // during the copy.
        synchronized (cache) {
            List<Object> values = new ArrayList<>();
            for (CacheEntry e : cache.values()) {
                values.add(e.value);
            }
            return values;
        }
    }

    /** Registers the factory of a database type; a type that already has another factory is refused. */
    public void registerServiceFactory(NoSQLFactory factory) throws ServiceException
    {
        if (factory == null || factory.getDBType() == null || factory.getDBType().isEmpty()) {
            throw new ServiceException("A NoSQL factory must name its database type");
        }
        synchronized (factories) {
            NoSQLFactory old = factories.get(factory.getDBType());
            // Registering the same factory object again is allowed and changes nothing.
            if (old != null && old != factory) {
                throw new ServiceException("The NoSQL database type " + factory.getDBType() + " already has a factory");
            }
            factories.put(factory.getDBType(), factory);
        }
    }

    public void removeServiceFactory(String dbName)
    {
        factories.remove(dbName);
    }

    public NoSQLFactory getServiceFactory(String dbName)
    {
        // A TreeMap with this comparator can't look up a null key, hence the check.
        return dbName == null ? null : factories.get(dbName);
    }

    /** True when an enabled factory serves the type. */
    public boolean isValidNoSQLDBType(String dbType)
    {
        NoSQLFactory f = getServiceFactory(dbType);
        return f != null && f.isEnabled();
    }

    /** The number of enabled factories. */
    public int getServiceFactoryCount()
    {
        return getServiceFactoryCount(false);
    }

    public int getServiceFactoryCount(boolean includeDisabled)
    {
        synchronized (factories) {
            int n = 0;
            for (NoSQLFactory f : factories.values()) {
                // With includeDisabled, every registered factory counts.
                if (includeDisabled || f.isEnabled()) {
                    n++;
                }
            }
            return n;
        }
    }
}
