/*
 * Pairs a replaced client key with the storage holding its variables and a deadline. The deadline
 * is one TIME_TO_LIVE after creation or after the last updateTimeToLive call, and isExpired
 * compares the clock against it.
 */
package coldfusion.runtime;

/**
 * A client key whose stored variables are to be removed (after the client got new ids), with its
 * client storage and the time until which it is kept.
 */
public class ClientScopeKeyWrapper
{
    /** How long a replaced key is kept before its store is removed, in milliseconds. */
    public static final long TIME_TO_LIVE = 60 * 1000L;

    private final ClientScopeKey key;
    private final String clientStorage;
    private long expires;

    public ClientScopeKeyWrapper(ClientScopeKey key, String clientStorage)
    {
        this.key = key;
        // Null becomes an empty string, so callers can test the storage name without a null check.
        this.clientStorage = clientStorage == null ? "" : clientStorage;
        updateTimeToLive();
    }

    public ClientScopeKey getClientScopeKey()
    {
        return key;
    }

    public String getClientStorage()
    {
        return clientStorage;
    }

    /**
     * Keeps the key for another TIME_TO_LIVE from now.
     */
    public void updateTimeToLive()
    {
        expires = System.currentTimeMillis() + TIME_TO_LIVE;
    }

    public boolean isExpired()
    {
        // The comparison is strictly after: a key created at time t counts as expired from t +
        // 60001 ms.
        return System.currentTimeMillis() > expires;
    }
}
