/*
 * Holds one shared validator per CFML type as a public constant, each an anonymous subclass whose
 * isValid tests the value's Java class, and for strings falls back to the runtime casts when the
 * value must parse as a number, boolean or date. getValidatorString maps a declared type name to
 * the name of the matching constant, so the switch and the field names must change together. The
 * query and function checks compare class names along the superclass chain instead of referring to
 * those classes. Types with no validator, such as any, are not checked here.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.ParseException;
import coldfusion.runtime.Cast;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The validators of the CFML types, kept in static fields that generated code reads by name
 * (getValidatorString gives the field for a type name).
 */
public class CFTypeValidatorFactory
{
    /**
     * Hex groups of 8, 4, 4 and 16 digits, 35 characters with the dashes; matches() in UUID
     * requires the whole string to fit, so braces or surrounding spaces fail.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{16}");

    /**
     * The 8-4-4-4-12 hex layout, 36 characters, so no string can satisfy both UUID and GUID.
     */
    private static final Pattern GUID_PATTERN = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    public static final CFTypeValidator STRING = new CFTypeValidator("string")
    {
        public boolean isValid(Object value)
        {
            // Any simple value counts, so numbers, booleans, dates and characters pass as strings,
            // while null and complex values fail.
            return isSimple(value);
        }
    };

    public static final CFTypeValidator NUMERIC = new CFTypeValidator("numeric")
    {
        public boolean isValid(Object value)
        {
            // Numbers pass as they are; of the other types only strings are parsed, so a Boolean
            // or Date is not numeric here, and a string Cast._double rejects by throwing gives
            // false.
            if (value instanceof Number)
                return true;
            if (!(value instanceof String))
                return false;
            try {
                Cast._double(value);
                return true;
            } catch (RuntimeException notNumeric) {
                return false;
            }
        }
    };

    public static final CFTypeValidator BOOLEAN = new CFTypeValidator("boolean")
    {
        public boolean isValid(Object value)
        {
            // Complex values are refused before the cast; a simple value is accepted exactly when
            // Cast._boolean converts it without throwing.
            if (!isSimple(value))
                return false;
            try {
                Cast._boolean(value);
                return true;
            } catch (RuntimeException notBoolean) {
                return false;
            }
        }
    };

    public static final CFTypeValidator DATE = new CFTypeValidator("date")
    {
        public boolean isValid(Object value)
        {
            // Date objects pass directly; a string passes when Cast._Date returns a non-null date
            // without throwing, and numbers are not taken as dates.
            if (value instanceof Date)
                return true;
            if (!(value instanceof String))
                return false;
            try {
                return Cast._Date((String) value) != null;
            } catch (RuntimeException notDate) {
                return false;
            }
        }
    };

    public static final CFTypeValidator ARRAY = new CFTypeValidator("array")
    {
        public boolean isValid(Object value)
        {
            // Java arrays count as arrays except byte[], which BINARY claims, so a byte array is
            // never both an array and binary.
            return value instanceof List || (value != null && value.getClass().isArray() && !(value instanceof byte[]));
        }
    };

    public static final CFTypeValidator STRUCT = new CFTypeValidator("struct")
    {
        public boolean isValid(Object value)
        {
            // A value of the query class is refused even when it is a Map, so only QUERY accepts
            // it.
            return value instanceof Map && !isOfClass(value, "coldfusion.sql.QueryTable");
        }
    };

    public static final CFTypeValidator QUERY = new CFTypeValidator("query")
    {
        public boolean isValid(Object value)
        {
            return isOfClass(value, "coldfusion.sql.QueryTable");
        }
    };

    public static final CFTypeValidator BINARY = new CFTypeValidator("binary")
    {
        public boolean isValid(Object value)
        {
            return value instanceof byte[];
        }
    };

    public static final CFTypeValidator UUID = new CFTypeValidator("uuid")
    {
        public boolean isValid(Object value)
        {
            return value instanceof String && UUID_PATTERN.matcher((String) value).matches();
        }
    };

    public static final CFTypeValidator GUID = new CFTypeValidator("guid")
    {
        public boolean isValid(Object value)
        {
            return value instanceof String && GUID_PATTERN.matcher((String) value).matches();
        }
    };

    public static final CFTypeValidator XML = new CFTypeValidator("xml")
    {
        public boolean isValid(Object value)
        {
            return value instanceof org.w3c.dom.Node;
        }
    };

    public static final CFTypeValidator FUNCTION = new CFTypeValidator("function")
    {
        public boolean isValid(Object value)
        {
            return isOfClass(value, "coldfusion.runtime.UDFMethod");
        }
    };

    private CFTypeValidatorFactory()
    {
    }

    /**
     * The scalar classes treated as simple values; null, collections, arrays and every other
     * object are complex.
     */
    static boolean isSimple(Object value)
    {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof Character;
    }

    /**
     * True when value is an instance of the named class (looked up by name, so the validators do
     * not load the query and function classes).
     */
    static boolean isOfClass(Object value, String className)
    {
        // Walks from the value's class up through its superclasses comparing names, so subclasses
        // of the named class also match; interfaces are not checked, and a null value ends the
        // loop at once, giving false.
        for (Class c = (value == null) ? null : value.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className))
                return true;
        }
        return false;
    }

    /**
     * The name of the field holding the validator of a CFML type name (any case); null for types
     * without one ("any" and component names).
     */
    public static String getValidatorString(String type)
    {
        if (type == null)
            return null;
        // Surrounding spaces and case are ignored, e.g. " Numeric " becomes "numeric" and yields
        // "NUMERIC"; each returned string must equal a constant's field name exactly.
        switch (type.trim().toLowerCase()) {
            case "string":
                return "STRING";
            case "numeric":
                return "NUMERIC";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "DATE";
            case "array":
                return "ARRAY";
            case "struct":
                return "STRUCT";
            case "query":
                return "QUERY";
            case "binary":
                return "BINARY";
            case "uuid":
                return "UUID";
            case "guid":
                return "GUID";
            case "xml":
                return "XML";
            case "function":
                return "FUNCTION";
            default:
                return null;
        }
    }

    /**
     * The name {name} is not a valid variable name.
     */
    public static class InvalidVariableNameException extends ParseException
    {
        public String name;

        public InvalidVariableNameException(String name)
        {
            this.name = name;
        }
    }
}
