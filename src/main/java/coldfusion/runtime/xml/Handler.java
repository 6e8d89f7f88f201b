/*
 * Defines the contract of a kind-specific XML handler: two tests that pick a handler by Java value
 * or by type name, plus the matching write and read operations.
 */
package coldfusion.runtime.xml;

/**
 * Writes values of one kind as XML and reads them back. type names the kind (STRING, NUMBER,
 * BOOLEAN, DATE, BINARY, STRUCT, ARRAY, QUERY, COMPONENT, DOCUMENT).
 */
public interface Handler
{
    boolean canSerialize(Object o);

    void serialize(XMLGenerator xg, Object o, boolean isCustomSerializationAllowed) throws SerializationException;

    String getType(Object o);

    boolean canDeSerialize(String type);

    Object deserialize(XMLReader xmlReader, Class datatype, boolean isCustomSerializationAllowed) throws XMLParseException;
}
