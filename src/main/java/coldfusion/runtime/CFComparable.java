/*
 * Declares a content comparison that is protected against values that contain themselves.
 */
package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A value that compares itself with another by content. circularReferenceMap records the values
 * being compared, so a value that contains itself does not recurse forever.
 */
public interface CFComparable {

    /**
     * The map is keyed by identity, so two distinct values that are equal stay separate entries.
     */
    boolean objectEquals(Object o, IdentityHashMap<Object, Map> circularReferenceMap);
}
