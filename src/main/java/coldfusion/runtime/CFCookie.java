/*
 * Collects a cookie's optional attributes through setters and renders them as one Set-Cookie
 * header line; toString gives the raw value, not the header.
 */
package coldfusion.runtime;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A cookie that a request sets: name, value and the domain, path, lifetime, Secure, HttpOnly and
 * SameSite flags it is sent with. It is kept in the cookie scope under its name and sent as a
 * Set-Cookie header before the response's output.
 */
public class CFCookie
{
    private final String name;
    private final String value;
    private final String domain;
    private String path;
    private String samesite;
    /**
     * Starts at -1, so a cookie whose lifetime is never set gets no Max-Age attribute.
     */
    private int maxAge = -1;
    private boolean secure;
    private boolean httpOnly;

    public CFCookie(String name, String value, String domain)
    {
        this.name = name;
        this.value = value;
        this.domain = domain;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setSamesite(String samesite)
    {
        this.samesite = samesite;
    }

    /**
     * @param seconds the cookie's lifetime; less than 0 ends it with the browser, 0 removes it
     */
    public void setMaxAge(int seconds)
    {
        this.maxAge = seconds;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public void setHttpOnly(boolean httpOnly)
    {
        this.httpOnly = httpOnly;
    }

    /**
     * The Set-Cookie header value; the value is URL-encoded.
     */
    public String toHeader()
    {
        StringBuilder b = new StringBuilder(name).append('=');
        // Only the value is URL-encoded, in UTF-8 with spaces as "+": "a b&c" becomes "a+b%26c".
        // The name is written as given, and a null value becomes an empty one.
        b.append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
        // A null or empty domain leaves the attribute out, so the browser ties the cookie to the
        // host that set it.
        if (domain != null && domain.length() > 0)
            b.append("; Domain=").append(domain);
        // Path is always written, as "/" when none was set.
        b.append("; Path=").append(path == null ? "/" : path);
        // Zero is written as Max-Age=0, which tells the browser to delete the cookie.
        if (maxAge >= 0)
            b.append("; Max-Age=").append(maxAge);
        if (secure)
            b.append("; Secure");
        if (httpOnly)
            b.append("; HttpOnly");
        // A blank samesite is left out; any other value is written trimmed, with its case
        // unchanged.
        if (samesite != null && samesite.trim().length() > 0)
            b.append("; SameSite=").append(samesite.trim());
        return b.toString();
    }

    public void addTo(HttpServletResponse response)
    {
        // addHeader rather than setHeader, so each cookie gets its own header line.
        response.addHeader("Set-Cookie", toHeader());
    }

    public String toString()
    {
        // Prints as the raw value, without encoding.
        return value;
    }
}
