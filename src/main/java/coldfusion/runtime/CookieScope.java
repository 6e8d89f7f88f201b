/*
 * Exposes incoming cookies as scope variables and queues outgoing ones. The constructor fills the
 * map from the request. bindName and unbindName update the map and queue a CFCookie under the
 * upper-cased name, replacing any earlier cookie for that name. writeCookies must run before the
 * response is committed; it sends the queue as headers and empties it.
 */
package coldfusion.runtime;

import coldfusion.util.FastHashtable;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cookie scope: the cookies the browser sent (URL-decoded) and those the request sets. A
 * value set in the scope (or a CFCookie put there with its domain, path and flags) becomes a
 * cookie sent with the response, by writeCookies before the page's output.
 */
public class CookieScope extends MapScope
{
    private static final long serialVersionUID = 1L;

    /**
     * Because entries are keyed by upper-cased name, setting a cookie twice in a request sends
     * only the last value, in the position where the name was first set.
     */
    private final transient Map<String, CFCookie> outgoing = new LinkedHashMap<>();

    public CookieScope(HttpServletRequest request)
    {
        super(new FastHashtable(true, 16));
        Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                // When the browser sends a name more than once, the first occurrence is kept.
                if (!values.containsKey(c.getName())) {
                    String v = c.getValue() == null ? "" : c.getValue();
                    try {
                        // Malformed escapes make decode throw IllegalArgumentException, and the
                        // raw value is then kept.
                        v = URLDecoder.decode(v, StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException notEncoded) {
                        // kept as sent
                    }
                    values.put(c.getName(), v);
                }
            }
        }
    }

    /**
     * A CFCookie put in the scope is sent as it is; the CFID and CFTOKEN cookies get the
     * application's session cookie settings (HttpOnly unless turned off, Secure when asked for).
     */
    protected void bindName(String name, Object value)
    {
        // A plain value becomes a cookie with no domain, its text taken from Cast._String.
        CFCookie cookie = value instanceof CFCookie ? (CFCookie) value : new CFCookie(name, Cast._String(value), null);
        if (name.equalsIgnoreCase(AppHelper.CFID) || name.equalsIgnoreCase(AppHelper.CFTOKEN)) {
            ApplicationSettings settings = coldfusion.filter.FusionContext.getApplicationSettings();
            // Without application settings, the id cookies are HttpOnly and not Secure.
            cookie.setHttpOnly(settings == null || settings.isHttpOnlySessionCookie());
            cookie.setSecure(settings != null && settings.isSecureSessionCookie());
        }
        super.bindName(name, cookie.getValue());
        synchronized (outgoing) {
            outgoing.put(name.toUpperCase(), cookie);
        }
    }

    protected void unbindName(String name)
    {
        super.unbindName(name);
        CFCookie expired = new CFCookie(name, "", null);
        // Deleting a variable queues an empty cookie with max age 0, which tells the browser to
        // drop it.
        expired.setMaxAge(0);
        synchronized (outgoing) {
            outgoing.put(name.toUpperCase(), expired);
        }
    }

    /**
     * Sends the cookies set since the last call as Set-Cookie headers (nothing once the response
     * is committed).
     */
    public void writeCookies(HttpServletResponse response)
    {
        // Headers can no longer be added once the response is committed, so the queue is left as
        // it is.
        if (response == null || response.isCommitted())
            return;
        synchronized (outgoing) {
            for (Iterator<CFCookie> i = outgoing.values().iterator(); i.hasNext();) {
                i.next().addTo(response);
                i.remove();
            }
        }
    }
}
