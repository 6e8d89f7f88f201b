/*
 * Builds an XML string in memory. Handlers call startElement, addEscapedText or addText, and
 * endElement in nesting order, and toString returns the accumulated text. Nesting is not checked
 * here, so each caller closes the elements it opens.
 */
package coldfusion.runtime.xml;

/**
 * Collects the XML that handlers write: elements with attributes, escaped text, and XML or text
 * that a serializer produced, added as it is.
 */
public class XMLGenerator
{
    private final StringBuilder out = new StringBuilder();

    /** Adds s as it is: markup (or text) already in XML form. A null adds nothing. */
    public void addText(String s) {
        if (s != null) {
            out.append(s);
        }
    }

    /** Adds s as character data, escaping markup characters. */
    public void addEscapedText(String s) {
        out.append(escape(s));
    }

    /** Opens element name; attributes come as name, value pairs. */
    public void startElement(String name, String... attributes) {
        out.append('<').append(name);
        // Attributes are read in pairs, and a trailing name with no value is dropped. Example:
        // startElement("v", "t", "a<b") writes <v t="a&lt;b">.
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        out.append('>');
    }

    public void endElement(String name) {
        out.append("</").append(name).append('>');
    }

    /**
     * Escapes &, <, > and the double quote, which covers both text and double-quoted attribute
     * values; the apostrophe is left as it is.
     */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String toString() {
        return out.toString();
    }
}
