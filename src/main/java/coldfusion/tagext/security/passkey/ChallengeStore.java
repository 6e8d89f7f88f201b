/*
 * Gives a passkey service one interface over three key-value stores, chosen once by create from a
 * ChallengeStoreType; to every store the values are opaque strings. Each entry gets a lifetime
 * that starts at its put. MemoryStore and ServerCacheStore stamp an expiry time on each entry and
 * treat it as absent once that time has passed, while EhcacheStore leaves expiry to Ehcache.
 * replace is the compare-and-set step that lets one challenge be consumed only once. close frees
 * what the store owns: the map, the Ehcache manager, or nothing for the shared region.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.tagext.io.cache.GenericCacheFactory;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Where a passkey service keeps its challenges and ceremony states, as JSON text under a key. Every
 * entry lives for the store's time-to-live; replace swaps a value only if it is still the one read,
 * so that one challenge is consumed once even by concurrent requests.
 */
interface ChallengeStore {

    void put(String key, String value);

    String get(String key);

    /**
     * True only if the key held exactly expected and now holds value; false when the key is
     * missing or holds something else.
     */
    boolean replace(String key, String expected, String value);

    /**
     * Returns whether the key was present before the call.
     */
    boolean remove(String key);

    void close();

    /**
     * The store for a type: MEMORY is a map in this service, EHCACHE a cache of its own in Ehcache,
     * SERVER_CACHE a region of the engine's server cache, shared by every service that uses it.
     */
    static ChallengeStore create(ChallengeStoreType type, long ttlSeconds) {
        switch (type) {
            case EHCACHE:
                return new EhcacheStore(ttlSeconds);
            case SERVER_CACHE:
                return new ServerCacheStore(ttlSeconds);
            // Any other type, MEMORY included, gets a MemoryStore.
            default:
                return new MemoryStore(ttlSeconds);
        }
    }

    /** A concurrent map; expired entries are dropped when read and on every write. */
    final class MemoryStore implements ChallengeStore {
        /**
         * expiresAt is in milliseconds since the epoch, as System.currentTimeMillis gives it.
         */
        private record Entry(String value, long expiresAt) {}

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();
        private final long ttlMillis;

        MemoryStore(long ttlSeconds) {
            // Example: a ttl of 300 seconds keeps an entry for 300000 ms.
            this.ttlMillis = ttlSeconds * 1000;
        }

        public void put(String key, String value) {
            long now = System.currentTimeMillis();
            // The sweep runs only on put, so expired entries stay in the map until the next write;
            // until then get screens them out.
            entries.values().removeIf(e -> e.expiresAt < now);
            entries.put(key, new Entry(value, now + ttlMillis));
        }

        public String get(String key) {
            Entry e = entries.get(key);
            if (e == null || e.expiresAt < System.currentTimeMillis()) {
                return null;
            }
            return e.value;
        }

        public boolean replace(String key, String expected, String value) {
            Entry e = entries.get(key);
            // ConcurrentHashMap.replace with the old Entry swaps only if the map still holds an
            // equal record, so of two requests that read the same value only one succeeds. The new
            // entry keeps the old expiry.
            return e != null && e.value.equals(expected) && entries.replace(key, e, new Entry(value, e.expiresAt));
        }

        public boolean remove(String key) {
            return entries.remove(key) != null;
        }

        public void close() {
            entries.clear();
        }
    }

    /** An Ehcache heap cache with time-to-live expiry, owned by this store. */
    final class EhcacheStore implements ChallengeStore {
        private static final String CACHE_NAME = "passkeyChallenges";
        private final CacheManager manager;
        private final Cache<String, String> cache;

        EhcacheStore(long ttlSeconds) {
            // The cache holds at most 10000 entries on the heap, and build(true) also initializes
            // the manager, so getCache works at once.
            manager = CacheManagerBuilder.newCacheManagerBuilder()
                    .withCache(CACHE_NAME, CacheConfigurationBuilder
                            .newCacheConfigurationBuilder(String.class, String.class, ResourcePoolsBuilder.heap(10000))
                            .withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(ttlSeconds))))
                    .build(true);
            cache = manager.getCache(CACHE_NAME, String.class, String.class);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public String get(String key) {
            return cache.get(key);
        }

        public boolean replace(String key, String expected, String value) {
            // Ehcache's three-argument replace is an atomic compare-and-set against the current
            // value.
            return cache.replace(key, expected, value);
        }

        public boolean remove(String key) {
            // containsKey is checked first because Cache.remove(key) returns nothing, so it
            // supplies the return value.
            boolean present = cache.containsKey(key);
            cache.remove(key);
            return present;
        }

        public void close() {
            manager.close();
        }
    }

    /**
     * A region of the engine's server cache (GenericCache), shared by every passkey service, so that
     * challenges outlive a service's reset; closing one store leaves the region to the others. The
     * cache keeps no time-to-live, so each entry carries its expiry and is dropped once past it.
     */
    final class ServerCacheStore implements ChallengeStore {
        private static final String REGION = "passkeyChallenges";
        private record Entry(String value, long expiresAt) implements java.io.Serializable {}

        private final Map<Object, Object> region;
        private final long ttlMillis;

        @SuppressWarnings("unchecked")
        ServerCacheStore(long ttlSeconds) {
            region = (Map<Object, Object>) GenericCacheFactory.getCache().createCache(REGION, "OBJECT", null, null);
            ttlMillis = ttlSeconds * 1000;
        }

        public void put(String key, String value) {
            long now = System.currentTimeMillis();
            // Locking the region map makes the sweep and the put one step with respect to replace
            // and remove, which take the same lock; get takes no lock.
            synchronized (region) {
                // Only this store's Entry records are swept, and only the expired ones; other
                // values in the region are left alone.
                region.values().removeIf(e -> e instanceof Entry && ((Entry) e).expiresAt < now);
                region.put(key, new Entry(value, now + ttlMillis));
            }
        }

        public String get(String key) {
            Object e = region.get(key);
            // A value that is not an Entry reads as absent, and so does an expired entry.
            if (!(e instanceof Entry) || ((Entry) e).expiresAt < System.currentTimeMillis()) {
                return null;
            }
            return ((Entry) e).value;
        }

        public boolean replace(String key, String expected, String value) {
            synchronized (region) {
                Object e = region.get(key);
                if (!(e instanceof Entry) || !((Entry) e).value.equals(expected)) {
                    return false;
                }
                // The check and the put happen under one lock, which makes this a compare-and-set;
                // the expiry stays that of the original put.
                region.put(key, new Entry(value, ((Entry) e).expiresAt));
                return true;
            }
        }

        public boolean remove(String key) {
            synchronized (region) {
                return region.remove(key) != null;
            }
        }

        public void close() {
        }
    }
}
