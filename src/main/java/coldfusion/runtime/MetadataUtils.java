/*
 * Merges a component's properties with those along its EXTENDS chain, and caches the merged map
 * inside the component's own metadata.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;

import java.util.List;
import java.util.Map;

/**
 * Helpers over a component's metadata.
 */
public final class MetadataUtils
{
    private MetadataUtils()
    {
    }

    /**
     * Gathers the properties of a component, and of the components whose metadata it extends, by
     * name into its metadata's PROPERTYSTRUCT entry (a property of the component itself wins over
     * an inherited one of the same name), and returns them.
     */
    public static Map getAllProperties(Map metadata)
    {
        Map all = (Map) metadata.get(Key.PROPERTY_STRUCT);
        // Later calls return this cached map without walking the chain again.
        if (all != null)
            return all;
        all = new CaseInsensitiveMap();
        // Walks child first, so the containsKey check keeps the nearest definition; the walk stops
        // at the first EXTENDS value that isn't a Map.
        for (Object md = metadata; md instanceof Map; md = ((Map) md).get("EXTENDS")) {
            Object props = ((Map) md).get(Key.PROPERTIES);
            // PROPERTIES may be an array or a List; anything else counts as none, and entries that
            // aren't Maps or lack NAME are skipped.
            Object[] list = props instanceof Object[] ? (Object[]) props
                    : props instanceof List ? ((List) props).toArray() : new Object[0];
            for (Object prop : list) {
                Object name = prop instanceof Map ? ((Map) prop).get("NAME") : null;
                if (name != null && !all.containsKey(name.toString()))
                    all.put(name.toString(), prop);
            }
        }
        metadata.put(Key.PROPERTY_STRUCT, all);
        return all;
    }
}
