package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import jakarta.servlet.http.HttpSession;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session scope of one browser in one application: its variables, when it was last used,
 * where it came from, and its CSRF tokens (one per key, kept outside the variables).
 */
public class SessionScope extends TimedScope
{
    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String appName;
    private String trackerSessionId;
    private boolean isNew = true;
    private boolean idFromURL;
    private String clientIp;
    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();

    public SessionScope(String appName)
    {
        super(new FastHashtable(true, 16));
        this.appName = appName;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getTrackerSessionId()
    {
        return trackerSessionId;
    }

    public void setTrackerSessionId(String id)
    {
        this.trackerSessionId = id;
    }

    public void setIsNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setIsIdFromURL(boolean fromURL)
    {
        this.idFromURL = fromURL;
    }

    public void setClientIp(String ip)
    {
        this.clientIp = ip;
    }

    public String getClientIp()
    {
        return clientIp;
    }

    /**
     * A copy of the variables, to move them to a new session.
     */
    public HashMap<String, Object> getSessionData()
    {
        HashMap<String, Object> data = new HashMap<>();
        for (Object key : values.keySet()) {
            data.put(String.valueOf(key), values.get(key));
        }
        return data;
    }

    /**
     * Takes over the variables of a session that was replaced by servlet session sess.
     */
    public void setSessionData(HttpSession sess, HashMap<String, Object> data)
    {
        if (data != null) {
            values.putAll(data);
        }
        setLastAccess();
    }

    /**
     * Ends the session: its variables and CSRF tokens are dropped.
     */
    public void CleanUp()
    {
        values.clear();
        csrfTokens.clear();
    }

    /**
     * The CSRF token for key (an empty key is the default one), made with a secure random
     * generator the first time or whenever forceNew is true.
     */
    public String generateCSRFToken(String key, boolean forceNew)
    {
        String k = key == null ? "" : key.toUpperCase();
        if (!forceNew) {
            String existing = csrfTokens.get(k);
            if (existing != null) {
                return existing;
            }
        }
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02X", b));
        }
        csrfTokens.put(k, token.toString());
        return token.toString();
    }

    /**
     * Whether token is the current CSRF token for key (compared in constant time).
     */
    public boolean verifyCSRFToken(String token, String key)
    {
        String expected = csrfTokens.get(key == null ? "" : key.toUpperCase());
        if (expected == null || token == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }
}
