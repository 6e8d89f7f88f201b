/*
 * Runs the value through a fixed series of instanceof checks and returns the first kind that
 * matches, or JAVA when none do.
 */
package coldfusion.monitor.util;

import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.imq.imqTable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * The kind of a CFML value as monitoring reports it: SIMPLE, STRUCT, ARRAY, QUERY, XML,
 * COMPONENT, UDF, NULL, or JAVA for any other object.
 */
public class AttributeTypes {

    public static String getAttributeType(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Dates count as simple values, along with strings, numbers, booleans and characters.
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date) {
            return "SIMPLE";
        }
        if (value instanceof TemplateProxy) {
            return "COMPONENT";
        }
        if (value instanceof UDFMethod) {
            return "UDF";
        }
        // Both a single DOM node and a node list report XML.
        if (value instanceof org.w3c.dom.Node || value instanceof org.w3c.dom.NodeList) {
            return "XML";
        }
        if (value instanceof imqTable) {
            return "QUERY";
        }
        if (value instanceof Map) {
            return "STRUCT";
        }
        // Java collections and arrays of any element type, primitives included, report ARRAY; a
        // Map has already been taken as STRUCT.
        if (value instanceof Collection || value.getClass().isArray()) {
            return "ARRAY";
        }
        return "JAVA";
    }
}
