/*
 * Lets callers copy a map shallowly with clone or deeply with duplicate without knowing its class.
 */
package coldfusion.runtime;

import java.util.Map;

/**
 * A map that can be cloned (a shallow copy) and duplicated (a deep copy whose values are
 * duplicated too).
 */
public interface CloneableMap extends Map, Cloneable {

    Map duplicate() throws IllegalAccessException;

    Object clone() throws CloneNotSupportedException;
}
