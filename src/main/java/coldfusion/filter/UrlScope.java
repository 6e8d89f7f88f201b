/*
 * Builds the URL scope from the request's query string once, at construction. It decodes the
 * string with the request's character encoding, or UTF-8 when none is set, and copies the result
 * into fields, which the overridden name methods then read and change.
 */
package coldfusion.filter;

import coldfusion.runtime.Scope;
import coldfusion.util.FastHashtable;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL scope: the parameters of the request's query string. A name given more than once has
 * its values joined with commas.
 */
public class UrlScope extends Scope
{
    private final FastHashtable fields = new FastHashtable();

    public UrlScope(HttpServletRequest request)
    {
        // A null request or one without a query string leaves the scope empty.
        if (request == null || request.getQueryString() == null)
            return;
        String enc = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        for (Map.Entry<String, String> e : parse(request.getQueryString(), enc).entrySet())
            fields.put(e.getKey(), e.getValue());
    }

    /**
     * Decodes a query string into names (in the order first seen) and comma-joined values;
     * "a=1&b&a=2" gives a = "1,2" and b = "".
     */
    static Map<String, String> parse(String query, String encoding)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            // Empty pieces from leading, trailing or doubled ampersands, as in "a=1&&b=2", are
            // skipped.
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
            // A pair with no equals sign gets an empty value, and a repeated name appends even an
            // empty value, so "a=1&a=" gives a = "1,".
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), encoding);
            String old = result.get(name);
            result.put(name, old == null ? value : old + "," + value);
        }
        return result;
    }

    private static String decode(String s, String encoding)
    {
        try {
            // URLDecoder turns plus signs into spaces; a malformed escape such as "%zz" or an
            // unknown encoding leaves the text undecoded rather than failing the request.
            return URLDecoder.decode(s, encoding);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    protected Object resolveName(String name)
    {
        return fields.get(name);
    }

    protected boolean containsName(String name)
    {
        return fields.containsKey(name);
    }

    protected void bindName(String name, Object value)
    {
        fields.put(name, value);
    }

    protected void unbindName(String name)
    {
        fields.remove(name);
    }

    protected Iterator getNames()
    {
        return fields.keySet().iterator();
    }
}
