/*
 * Holds the single GenericCache, created when the class loads and returned by every getCache call.
 */
package coldfusion.tagext.io.cache;

/**
 * Hands out the server's cache (one per server).
 */
public final class GenericCacheFactory
{
    private static final GenericCache cache = new GenericCache();

    private GenericCacheFactory()
    {
    }

    public static GenericCache getCache()
    {
        return cache;
    }
}
