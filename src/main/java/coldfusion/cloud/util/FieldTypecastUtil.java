/*
 * One shared instance that converts raw configuration values into Java types for the setters.
 */
package coldfusion.cloud.util;

import coldfusion.runtime.Cast;

/**
 * Reads configuration field values as Java types, keeping null for an absent value.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    /**
     * Null stays null; any other simple value is converted as CFML converts it to a string.
     */
    public String getStringProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Any value that is not a String, such as a number or a boolean, goes through CFML's
        // string cast rather than toString.
        return Cast._String(value);
    }
}
