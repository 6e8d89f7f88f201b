/*
 * Converts one kind of value, fixed by the type string given to the constructor, between Java
 * objects and XML. canSerialize, getType and canDeSerialize report which objects and type names
 * this instance takes. serialize writes through the XMLGenerator. deserialize builds the value
 * from the XMLReader's current node in read, then moves the reader past it and casts the result to
 * the requested class. Each child of a struct, array, query or component is read through a fresh
 * XMLReader on that child element, so the outer reader moves only once for each value.
 */
package coldfusion.runtime.xml;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.java.ClassUtility;
import coldfusion.xml.XmlFunctions;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The built-in XML form of one kind of value. Simple values are text (a date in ISO 8601, binary
 * in Base64); a struct is &lt;struct&gt; with an &lt;entry key="..."&gt; per key, an array is
 * &lt;array&gt; with an &lt;item&gt; per element, a query is &lt;query columns="A,B"&gt; with a
 * &lt;row&gt; of &lt;value&gt;s per row, a component is &lt;component name="..."&gt; with entries
 * for its data (read back as that component only where the caller asks for a component, else as a
 * struct of the entries), and an XML document is its own markup. Nested values go back to the
 * registry, so the application's serializer sees them too.
 */
public class DefaultHandler extends AbstractHandler
{
    /**
     * Used both to write dates and as the first try when reading them, e.g.
     * 2020-01-15T01:00:00+01:00.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /**
     * The switches compare this exactly, so only the upper-case names below pick their cases; any
     * other string, lower case included, is handled as plain text, although canDeSerialize matches
     * a type name without regard to case.
     */
    private final String type;

    public DefaultHandler(Registry handlerRegistry, String type) {
        super(handlerRegistry);
        this.type = type;
    }

    /**
     * The default case takes only String and Character, so the text form never claims numbers,
     * booleans or dates.
     */
    public boolean canSerialize(Object o) {
        switch (type) {
            case "COMPONENT": return o instanceof TemplateProxy;
            case "QUERY": return o instanceof QueryBean || o instanceof DocumentQueryBean;
            case "DOCUMENT": return o instanceof Node || o instanceof XmlNodeList;
            case "BINARY": return o instanceof byte[];
            case "STRUCT": return o instanceof Map;
            case "ARRAY": return o instanceof List || o instanceof Object[];
            case "DATE": return o instanceof Date || o instanceof Calendar;
            case "BOOLEAN": return o instanceof Boolean;
            case "NUMBER": return o instanceof Number;
            default: return o instanceof String || o instanceof Character;
        }
    }

    /**
     * The type does not depend on o: every value this instance serializes is tagged with the same
     * type.
     */
    public String getType(Object o) {
        return type;
    }

    public boolean canDeSerialize(String t) {
        return type.equalsIgnoreCase(t);
    }

    /**
     * custom is passed unchanged to every nested registry call, so nested values are written under
     * the same setting as the outer one.
     */
    public void serialize(XMLGenerator xg, Object o, boolean custom) throws SerializationException {
        switch (type) {
            case "COMPONENT":
                TemplateProxy cfc = (TemplateProxy) o;
                // The fully qualified name written here is what read later resolves to rebuild the
                // component.
                xg.startElement("component", "name", cfc.getCfcFullyQualifiedName());
                // The component is passed as a Map, so its data is written through the same entry
                // loop as a struct.
                writeEntries(xg, cfc, custom);
                xg.endElement("component");
                break;
            case "QUERY":
                // A DocumentQueryBean is wrapped so that both query forms are written through
                // getColumnList and getData.
                QueryBean q = o instanceof QueryBean ? (QueryBean) o : new DocumentQueryBeanAdapter((DocumentQueryBean) o);
                // Column names are joined with commas here and split on commas in read.
                xg.startElement("query", "columns", String.join(",", q.getColumnList()));
                for (Object[] row : q.getData()) {
                    xg.startElement("row");
                    for (Object value : row) {
                        xg.startElement("value");
                        registry.serialize(xg, value, custom);
                        xg.endElement("value");
                    }
                    xg.endElement("row");
                }
                xg.endElement("query");
                break;
            case "DOCUMENT":
                // Only the first node of an XmlNodeList is written.
                Node node = o instanceof XmlNodeList ? ((XmlNodeList) o).getFirstNode() : (Node) o;
                // A whole document is written as its root element, which matches read: read
                // imports one element into a new document.
                if (node instanceof Document) {
                    node = ((Document) node).getDocumentElement();
                }
                try {
                    // The markup goes in through addText, whereas the default case uses
                    // addEscapedText.
                    xg.addText(XmlFunctions.serializeToString(node));
                } catch (IOException e) {
                    throw new SerializationException(e.getMessage());
                }
                break;
            case "BINARY":
                xg.addText(Base64.getEncoder().encodeToString((byte[]) o));
                break;
            case "STRUCT":
                xg.startElement("struct");
                writeEntries(xg, (Map) o, custom);
                xg.endElement("struct");
                break;
            case "ARRAY":
                xg.startElement("array");
                // Cast._List takes both forms canSerialize accepts here, a List and an Object[].
                for (Object item : Cast._List(o)) {
                    xg.startElement("item");
                    registry.serialize(xg, item, custom);
                    xg.endElement("item");
                }
                xg.endElement("array");
                break;
            case "DATE":
                Date d = o instanceof Calendar ? ((Calendar) o).getTime() : (Date) o;
                // The date is given the server's zone. For example, midnight UTC on a server at
                // UTC+1 is written as 2020-01-15T01:00:00+01:00.
                xg.addText(ISO.format(d.toInstant().atZone(ZoneId.systemDefault())));
                break;
            default:
                // Cast._String turns a Character into a one-letter string.
                xg.addEscapedText(Cast._String(o));
        }
    }

    /**
     * Values that are UDFMethods are skipped, so a component's functions are left out and only its
     * data is written. Keys are written with String.valueOf, in the map's own iteration order.
     */
    private void writeEntries(XMLGenerator xg, Map map, boolean custom) throws SerializationException {
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (entry.getValue() instanceof UDFMethod) {
                continue;
            }
            xg.startElement("entry", "key", String.valueOf(entry.getKey()));
            registry.serialize(xg, entry.getValue(), custom);
            xg.endElement("entry");
        }
    }

    /**
     * An XMLParseException from read passes through unchanged. Any other runtime failure is
     * rewrapped with the type as a prefix, e.g. "NUMBER: ...".
     */
    public Object deserialize(XMLReader reader, Class datatype, boolean custom) throws XMLParseException {
        Node node = reader.getCurrentNode();
        String text = reader.getCurrentNodeStr();
        Object value;
        try {
            value = read(node, text, datatype, custom);
        } catch (XMLParseException e) {
            throw e;
        } catch (RuntimeException e) {
            // When an exception has no message, its toString is used instead, e.g.
            // "java.lang.NullPointerException".
            throw new XMLParseException(type + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()), e);
        }
        // The reader moves only after a successful read; on an exception its position stays where
        // it was.
        updateReaderPos(reader, text);
        // No cast is made for a null value, for a null or Object target, or when the value already
        // fits. For example, NUMBER always yields a Double, so a request for Integer goes through
        // ClassUtility.cast.
        if (datatype != null && datatype != Object.class && value != null && !datatype.isInstance(value)) {
            value = ClassUtility.cast(value, datatype);
        }
        return value;
    }

    private Object read(Node node, String text, Class datatype, boolean custom) throws XMLParseException {
        switch (type) {
            case "COMPONENT": {
                Element e = element(node);
                Map values = readEntries(e, custom);
                // Outside a request there is no current context, and then the entries are returned
                // as a struct.
                FusionContext fc = FusionContext.getCurrent();
                // the component is made only where the caller asks for one, not where the XML names it
                if (fc == null || fc.pageContext == null || datatype == null || !CFComponentSkeleton.class.isAssignableFrom(datatype)) {
                    return values;
                }
                // The component is found by the XML's name attribute, and the read entries are
                // copied into it.
                TemplateProxy cfc = TemplateProxyFactory.resolveName(e.getAttribute("name"), fc.pageContext);
                cfc.putAll(values);
                return cfc;
            }
            case "QUERY": {
                Element e = element(node);
                String columns = e.getAttribute("columns");
                List<Object[]> rows = new ArrayList<>();
                // Only direct child elements named exactly "row" are read; whitespace text between
                // them is ignored.
                for (Element row : children(e, "row")) {
                    List<Element> cells = children(row, "value");
                    Object[] values = new Object[cells.size()];
                    for (int i = 0; i < values.length; i++) {
                        // Each cell is read with no requested class.
                        values[i] = registry.deserialize(new XMLReader(cells.get(i)), null, custom);
                    }
                    rows.add(values);
                }
                // DOM gives "" for a missing attribute, and that becomes zero columns rather than
                // one empty name; "A,B" becomes {"A","B"}.
                return new QueryBean(columns.isEmpty() ? new String[0] : columns.split(","), rows.toArray(new Object[0][]));
            }
            case "DOCUMENT": {
                Document doc = XmlFunctions.documentNew();
                // The element is copied deeply into a new document, so the result does not share
                // nodes with the source tree.
                doc.appendChild(doc.importNode(element(node), true));
                // A node list is returned unless the caller asked for Document itself.
                return datatype == Document.class ? (Object) doc : new XmlNodeList(doc, false);
            }
            case "BINARY":
                // The text is trimmed because the basic Base64 decoder throws on any whitespace;
                // deserialize wraps that exception.
                return Base64.getDecoder().decode(text.trim());
            case "STRUCT":
                return readEntries(element(node), custom);
            case "ARRAY": {
                Array array = new Array();
                for (Element item : children(element(node), "item")) {
                    array.add(registry.deserialize(new XMLReader(item), null, custom));
                }
                return array;
            }
            case "DATE":
                try {
                    // The offset written by serialize is honoured: the text is parsed to an
                    // instant and then wrapped as an OleDateTime.
                    return new OleDateTime(Date.from(OffsetDateTime.parse(text.trim(), ISO).toInstant()));
                } catch (DateTimeParseException e) {
                    // Text that is not ISO falls back to the general date conversion, given the
                    // untrimmed text.
                    return Cast._Date(text);
                }
            case "BOOLEAN":
                // Returns the shared Boolean constants rather than new objects.
                return Cast._boolean(text.trim()) ? Boolean.TRUE : Boolean.FALSE;
            case "NUMBER":
                // Always a Double: "3" becomes 3.0.
                return Double.valueOf(Cast._double(text.trim()));
            default:
                // Plain text is returned untrimmed, so leading and trailing spaces survive a round
                // trip.
                return text;
        }
    }

    /**
     * An entry with no key attribute is stored under the empty string, since DOM returns "" for a
     * missing attribute.
     */
    private Struct readEntries(Element e, boolean custom) throws XMLParseException {
        Struct values = new Struct();
        for (Element entry : children(e, "entry")) {
            values.put(entry.getAttribute("key"), registry.deserialize(new XMLReader(entry), null, custom));
        }
        return values;
    }

    private Element element(Node node) throws XMLParseException {
        if (!(node instanceof Element)) {
            // Raised when the current node is text or another non-element, e.g. "a struct element
            // was expected".
            throw new XMLParseException("a " + type.toLowerCase() + " element was expected", null);
        }
        return (Element) node;
    }

    /**
     * Looks only at direct children and matches the node name exactly and with case; a prefixed
     * name such as x:row does not match.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && c.getNodeName().equals(name)) {
                result.add((Element) c);
            }
        }
        return result;
    }
}
