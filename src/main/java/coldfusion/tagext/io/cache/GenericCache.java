/*
 * Keeps one Region per key built by CacheTagHelper. Each region has an access-ordered LinkedLru
 * wrapped in a synchronized map. createCache makes a region once and returns its map for callers
 * to store into. setMaxElementsInMemory later lowers or raises that region's limit and trims the
 * region to it. The LRU map drops its eldest entry as each put goes over the limit.
 */
package coldfusion.tagext.io.cache;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's in-memory cache: named regions (the query cache, cfcache regions), each holding at
 * most its maxElementsInMemory entries and dropping the least recently used one beyond that.
 * Regions are per application when the server keeps caches per application.
 */
public class GenericCache
{
    /**
     * A concurrent map, so lookups and first creation of regions from different requests need no
     * extra lock.
     */
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    /**
     * The region of that name and type (of application appName, when caches are per
     * application), made the first time; properties may give its maxElementsInMemory.
     */
    public Object createCache(String region, String cacheType, Map properties, String appName)
    {
        String key = CacheTagHelper.getCacheKey(cacheType, appName, region, null);
        // computeIfAbsent creates the region once even if several requests ask for it at the same
        // time, and properties are read only on that first call.
        return regions.computeIfAbsent(key, k -> {
            Region r = new Region();
            Object max = properties == null ? null : properties.get("maxElementsInMemory");
            if (max != null)
                r.maxElements = Integer.parseInt(max.toString().trim());
            return r;
        }).entries;
    }

    /** Whether each application has caches of its own rather than sharing the server's. */
    public boolean isApplicationSpecificCache()
    {
        RuntimeService runtime = ServiceFactory.getRuntimeService();
        // With no runtime service, caches are treated as shared.
        return runtime != null && runtime.isInternalCacheForQueryEnabled();
    }

    /**
     * Limits the region of cacheKey (CacheTagHelper.getCacheKey) to count entries, dropping the
     * least recently used ones that are over.
     */
    public void setMaxElementsInMemory(String cacheKey, int count)
    {
        Region r = regions.get(cacheKey);
        if (r != null) {
            // Locks the synchronized map itself, the same lock its own calls use, so trimming
            // can't interleave with puts or gets.
            synchronized (r.entries) {
                r.maxElements = count;
                // Trims at once, so lowering the limit from 100 to 10 drops the 90 least recently
                // used entries now rather than on later puts.
                r.trim();
            }
        }
    }

    private static final class Region
    {
        /**
         * volatile because setMaxElementsInMemory writes it while removeEldestEntry reads it
         * during puts.
         */
        volatile int maxElements = Integer.MAX_VALUE;
        final LinkedLru lru = new LinkedLru(this);
        final Map<Object, Object> entries = Collections.synchronizedMap(lru);

        void trim()
        {
            // In access order, the first key is the least recently used one.
            while (lru.size() > maxElements)
                lru.remove(lru.keySet().iterator().next());
        }
    }

    private static final class LinkedLru extends LinkedHashMap<Object, Object>
    {
        private static final long serialVersionUID = 1L;
        private final transient Region region;

        LinkedLru(Region region)
        {
            // The true argument orders entries by access, so a get moves an entry to the end and
            // keeps it longest.
            super(16, 0.75f, true);
            this.region = region;
        }

        protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
        {
            // Checked after each put, so at most one entry is dropped per insert; trim handles
            // larger drops.
            return size() > region.maxElements;
        }
    }
}
