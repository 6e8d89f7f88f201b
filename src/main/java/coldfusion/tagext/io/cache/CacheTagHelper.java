/*
 * Builds the string key that names a cache region or one entry within it. Parts are uppercased and
 * separated by colons, and the entry key keeps its case.
 */
package coldfusion.tagext.io.cache;

/**
 * Names of cache regions: the cache type, the application (when each application has caches of
 * its own), the region and, for one entry, its key, joined as TYPE:APP:REGION[:key].
 */
public final class CacheTagHelper
{
    private CacheTagHelper()
    {
    }

    public static String getCacheKey(String cacheType, String appName, String region, String key)
    {
        StringBuilder b = new StringBuilder(cacheType == null ? "" : cacheType.toUpperCase()).append(':');
        // The application part is filled only when caches are per application.
        // getCacheKey("query", "shop", "main", null) gives "QUERY:SHOP:MAIN" in that case and
        // "QUERY::MAIN" when the cache is shared.
        if (appName != null && GenericCacheFactory.getCache().isApplicationSpecificCache())
            b.append(appName.toUpperCase());
        b.append(':').append(region == null ? "" : region.toUpperCase());
        // The entry key is appended unchanged, so keys that differ in case name different entries.
        if (key != null)
            b.append(':').append(key);
        return b.toString();
    }
}
