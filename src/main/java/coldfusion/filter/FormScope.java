/*
 * Builds the FORM scope from a servlet request and serves it through the Scope lookup methods. All
 * of them work on one table, which readFields fills.
 */
package coldfusion.filter;

import coldfusion.runtime.Scope;
import coldfusion.util.FastHashtable;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The FORM scope: the fields posted in the request's body. A field sent more than once has its
 * values joined with commas, and FIELDNAMES lists the names of the posted fields.
 */
public class FormScope extends Scope
{
    private final FastHashtable fields = new FastHashtable();

    /**
     * Reads the posted fields. The servlet request mixes the query string's parameters into its
     * parameters; those are left to the URL scope, so a name's values minus the ones its query
     * string gave (counted by its name=value pairs, a value may hold commas) are the posted ones.
     */
    public void readFields(HttpServletRequest request)
    {
        String enc = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        Map<String, Integer> query = new HashMap<String, Integer>();
        // Counts how often each name occurs in the raw query string, decoding each pair with the
        // request's encoding (UTF-8 when none is set).
        for (String pair : request.getQueryString() == null ? new String[0] : request.getQueryString().split("&")) {
            for (String name : UrlScope.parse(pair, enc).keySet())
                query.merge(name, 1, Integer::sum);
        }
        StringBuilder names = new StringBuilder();
        // The servlet API lists a name's query-string values before its body values, so the first
        // skip values belong to the URL. For example, query a=1 with body a=2&a=3 gives [1,2,3],
        // skip is 1, and the stored value is "2,3".
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            String[] values = e.getValue();
            Integer fromQuery = query.get(e.getKey());
            int skip = fromQuery == null ? 0 : fromQuery;
            // A name sent only in the query string gets no form field.
            if (values.length <= skip)
                continue;
            StringBuilder value = new StringBuilder();
            for (int i = skip; i < values.length; i++) {
                if (i > skip)
                    value.append(',');
                value.append(values[i]);
            }
            // Keys keep the case they were sent in, while FIELDNAMES lists them upper-cased in
            // parameter-map order.
            fields.put(e.getKey(), value.toString());
            if (names.length() > 0)
                names.append(',');
            names.append(e.getKey().toUpperCase());
        }
        // With no posted fields, FIELDNAMES is not created.
        if (names.length() > 0)
            fields.put("FIELDNAMES", names.toString());
    }

    /**
     * The names of the fields.
     */
    public Iterator keys()
    {
        return getNames();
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
