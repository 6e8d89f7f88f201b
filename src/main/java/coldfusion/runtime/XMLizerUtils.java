/*
 * A new XMLGenerator collects the output while a new Registry serializes value into it, and the
 * generator's text is returned; a SerializationException from the registry passes to the caller.
 */
package coldfusion.runtime;

import coldfusion.runtime.xml.Registry;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.runtime.xml.XMLGenerator;

/**
 * A value written in the XML form of coldfusion.runtime.xml's handlers (an XML document as its
 * markup), through the application's custom serializer when useCustomSerializer is true.
 */
public final class XMLizerUtils
{
    private XMLizerUtils()
    {
    }

    public static String serializeXML(Object value, boolean useCustomSerializer) throws SerializationException
    {
        XMLGenerator xg = new XMLGenerator();
        new Registry().serialize(xg, value, useCustomSerializer);
        return xg.toString();
    }
}
