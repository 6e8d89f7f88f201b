/*
 * Dispatches XML writing and reading of values to per-kind handlers. The constructor builds one
 * DefaultHandler per kind, in a fixed order, and a single CustomHandler. serialize and deserialize
 * always go through the custom handler, with a flag saying whether the application's serializer
 * applies. The default lookups are the built-in fallback.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The XML handlers by kind of value. Every value passes through the custom handler, which hands it
 * to the application's custom serializer when there is one (and custom serialization is allowed),
 * and otherwise to the built-in handler of its kind.
 */
public class Registry
{
    /**
     * Order matters: getDefaultSerializer returns the first handler whose canSerialize accepts the
     * value. Kinds listed earlier therefore win when several accept it, and STRING is tried last.
     */
    private static final String[] TYPES = { "COMPONENT", "QUERY", "DOCUMENT", "BINARY", "STRUCT", "ARRAY", "DATE",
            "BOOLEAN", "NUMBER", "STRING" };

    /**
     * LinkedHashMap keeps the insertion order of TYPES, which the scan in getDefaultSerializer
     * relies on.
     */
    private final Map<String, Handler> defaults = new LinkedHashMap<>();
    private final CustomHandler custom;

    public Registry() {
        for (String type : TYPES) {
            defaults.put(type, new DefaultHandler(this, type));
        }
        custom = new CustomHandler(this);
    }

    /** The built-in handler for o; a null is written as an empty string. */
    public Handler getDefaultSerializer(Object o) {
        if (o == null) {
            return defaults.get("STRING");
        }
        for (Handler h : defaults.values()) {
            if (h.canSerialize(o)) {
                return h;
            }
        }
        throw new SerializationException("values of class " + o.getClass().getName() + " have no XML form");
    }

    /** The built-in handler for the kind type; an unknown kind is read as a string. */
    public Handler getDefaultDeserializer(String type) {
        // Keys are upper case, so the lookup ignores case: "struct" finds STRUCT, while null or an
        // unknown name such as "xyz" falls back to STRING.
        Handler h = type == null ? null : defaults.get(type.toUpperCase());
        return h != null ? h : defaults.get("STRING");
    }

    /** Writes o to xg, through the application's serializer when allowed and present. */
    public void serialize(XMLGenerator xg, Object o, boolean isCustomSerializationAllowed) throws SerializationException {
        // The application's serializer is chosen only when the flag is set, a current
        // FusionContext exists and the custom handler accepts o. A null value is passed on as an
        // empty string.
        boolean useCustom = isCustomSerializationAllowed && FusionContext.getCurrent() != null && custom.canSerialize(o);
        custom.serialize(xg, o == null ? "" : o, useCustom);
    }

    /** Reads the value at the reader's current node, as datatype when it is not null or Object. */
    public Object deserialize(XMLReader reader, Class datatype, boolean isCustomSerializationAllowed) throws XMLParseException {
        // The same three conditions decide reading; canDeserializeUsingCustomSerializer inspects
        // the reader's current node.
        boolean useCustom = isCustomSerializationAllowed && FusionContext.getCurrent() != null
                && custom.canDeserializeUsingCustomSerializer(reader, true);
        return custom.deserialize(reader, datatype, useCustom);
    }
}
