/*
 * Splits an implements or extends attribute into names grouped by kind, such as plain component
 * names and java: class names.
 */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the implements and extends attributes of components, which may name components and,
 * with a "kind:" prefix, other kinds of types (java:java.lang.Runnable).
 */
public final class ImplementationUtil
{
    private ImplementationUtil()
    {
    }

    /**
     * The comma-separated names grouped by kind: "cfc" (always present) for plain names, else
     * the prefix before the colon, lower-cased. With trim, blanks around names are dropped.
     */
    public static Map<String, List<String>> extractOtherImplementations(String value, boolean trim)
    {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        result.put("cfc", new ArrayList<String>());
        if (value == null) {
            return result;
        }
        String[] names = value.split(",");
        for (int i = 0; i < names.length; i++) {
            String name = trim ? names[i].trim() : names[i];
            if (name.trim().length() == 0) {
                continue;
            }
            // Trace with trim: "Base, java:java.lang.Runnable, Java : X" gives cfc [Base] and java
            // [java.lang.Runnable, X]. A colon at position 0 is not a prefix, so ":Foo" stays the
            // cfc name ":Foo". Only the first colon splits, so any later colon stays in the name.
            // Blank entries are skipped even without trim.
            String kind = "cfc";
            int colon = name.indexOf(':');
            if (colon > 0) {
                // Locale.ENGLISH keeps the lower-casing the same whatever the default locale is.
                kind = name.substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
                name = name.substring(colon + 1);
                if (trim) {
                    name = name.trim();
                }
            }
            List<String> list = result.get(kind);
            if (list == null) {
                list = new ArrayList<String>();
                result.put(kind, list);
            }
            list.add(name);
        }
        return result;
    }
}
