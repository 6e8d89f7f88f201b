/*
 * Answers typed questions about an application's settings map, and each getter supplies its own
 * default when the setting is absent. Top-level names are read with lookup. Nested ones are read
 * with setting, which first finds the group struct and then the key inside it; a group that is
 * missing or is not a Map yields the default. Values are converted through Cast, and a null map
 * makes every getter return its default.
 */
package coldfusion.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * The settings of an application (the this scope of its Application.cfc, or the attributes of its
 * cfapplication tag), read with their defaults. Names and the keys of nested structs
 * (sessionCookie, authCookie, serialization, inMemoryFileSystem) match without regard to case.
 */
public class ApplicationSettings implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final boolean DEFAULT_SEARCH_IMPLICIT_SCOPES = true;

    private final Map settings;

    public ApplicationSettings(Map settings)
    {
        this.settings = settings;
    }

    /**
     * Tries the exact key first, then scans every key comparing its toString without case, so
     * "ENABLENULLSUPPORT" still finds enableNullSupport. When several keys differ only in case,
     * the first one the iteration meets wins. A key whose value is null reads as absent.
     */
    private static Object lookup(Map map, String name)
    {
        if (map == null) {
            return null;
        }
        Object value = map.get(name);
        if (value != null) {
            return value;
        }
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            if (key != null && key.toString().equalsIgnoreCase(name)) {
                return map.get(key);
            }
        }
        return null;
    }

    private Object setting(String group, String name)
    {
        Object nested = lookup(settings, group);
        return nested instanceof Map ? lookup((Map) nested, name) : null;
    }

    /**
     * An empty string is treated like a missing value and gives the default; any other value goes
     * to Cast._boolean.
     */
    private static boolean bool(Object value, boolean dflt)
    {
        if (value == null || "".equals(value)) {
            return dflt;
        }
        return Cast._boolean(value);
    }

    /**
     * Reads the value as a double and truncates toward zero, so 2.7 becomes 2 and -1.5 becomes -1.
     * An empty string gives the default.
     */
    private static int integer(Object value, int dflt)
    {
        if (value == null || "".equals(value)) {
            return dflt;
        }
        return (int) Cast._double(value);
    }

    /**
     * Unlike bool and integer, an empty string is returned as it is rather than replaced by the
     * default.
     */
    private static String string(Object value, String dflt)
    {
        return value == null ? dflt : Cast._String(value);
    }

    public Boolean getEnableNullSupport()
    {
        // The result is autoboxed from the primitive, so this never returns null.
        return bool(lookup(settings, "enableNullSupport"), false);
    }

    public boolean isSearchImplicitScope()
    {
        return bool(lookup(settings, "searchImplicitScopes"), DEFAULT_SEARCH_IMPLICIT_SCOPES);
    }

    public Boolean getSameFormFieldsArray()
    {
        return bool(lookup(settings, "sameFormFieldsAsArray"), false);
    }

    public boolean isInvokeAccessorEnabled()
    {
        return bool(lookup(settings, "invokeImplicitAccessor"), false);
    }

    public boolean isJavaRegexEngine()
    {
        return bool(lookup(settings, "useJavaAsRegexEngine"), false);
    }

    public String getBlockedExtForFileUpload()
    {
        return string(lookup(settings, "blockedExtForFileUpload"), "");
    }

    public int getMaxUnzipRatio()
    {
        return integer(lookup(settings, "maxUnzipRatio"), 100);
    }

    public boolean generateCspNonce()
    {
        return bool(lookup(settings, "enableCSPNonceForScript"), false);
    }

    public String getAntiSamyPolicyFile()
    {
        return string(lookup(settings, "antiSamyPolicy"), null);
    }

    public Boolean isInMemoryEnabled()
    {
        return bool(setting("inMemoryFileSystem", "enabled"), false);
    }

    public Integer getInMemorySize()
    {
        return integer(setting("inMemoryFileSystem", "size"), 20);
    }

    public boolean isHttpOnlySessionCookie()
    {
        return bool(setting("sessionCookie", "httpOnly"), true);
    }

    public boolean isSecureSessionCookie()
    {
        return bool(setting("sessionCookie", "secure"), false);
    }

    /**
     * In minutes; -1 (the default) means the cookie lasts as long as the browser session.
     */
    public int getSessionCookieTimeout()
    {
        return integer(setting("sessionCookie", "timeout"), -1);
    }

    public String getSessionCookieDomain()
    {
        return string(setting("sessionCookie", "domain"), null);
    }

    public boolean isSessionCookieUpdateDisabled()
    {
        return bool(setting("sessionCookie", "disableUpdate"), false);
    }

    public String getSessionCookieSamesite()
    {
        return string(setting("sessionCookie", "samesite"), null);
    }

    public int getAuthCookieTimeout()
    {
        return integer(setting("authCookie", "timeout"), -1);
    }

    public boolean isAuthCookieUpdateDisabled()
    {
        return bool(setting("authCookie", "disableUpdate"), false);
    }

    public String getAuthCookieSamesite()
    {
        return string(setting("authCookie", "samesite"), null);
    }

    public boolean getPreserveCaseForSerialize()
    {
        // Struct keys keep their case by default, while query column names keep theirs only when
        // preserveCaseForQueryColumn is set.
        return bool(setting("serialization", "preserveCaseForStructKey"), true);
    }

    public boolean getPreserveCaseForQueryColumn()
    {
        return bool(setting("serialization", "preserveCaseForQueryColumn"), false);
    }

    /**
     * "row" (the default), "column" or "struct".
     */
    public String getSerializeQueryFormat()
    {
        return string(setting("serialization", "serializeQueryAs"), "row");
    }

    public Map getStructMetadata()
    {
        Object metadata = setting("serialization", "structMetadata");
        // Anything other than a Map, including a missing entry, is reported as null.
        return metadata instanceof Map ? (Map) metadata : null;
    }
}
