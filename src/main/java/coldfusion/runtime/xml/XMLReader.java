/*
 * Turns serialized XML into a flat list of a parent's significant child nodes and walks them with
 * an index. The string constructor wraps the text in a fragment root so that mixed or multi-rooted
 * content parses. The element constructor instead rebuilds the text from the nodes it kept.
 * Callers read getCurrentNode or getCurrentNodeStr and advance with next or skip. The cursor only
 * moves forward.
 */
package coldfusion.runtime.xml;

import coldfusion.util.XmlUtils;
import coldfusion.xml.XmlFunctions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads serialized XML node by node: the text given (an XML fragment: elements, text, or both)
 * or the content of an element, with a cursor on the current node. Whitespace between elements
 * is skipped; the text of a value that is only text is kept as it is.
 */
public class XMLReader
{
    private final String xml;
    private final List<Node> nodes = new ArrayList<>();
    private int pos;

    public XMLReader(String xml) throws XMLParseException {
        this.xml = xml;
        // A leading XML declaration is cut off because it would not be valid inside the wrapper
        // element.
        String body = xml.trim().startsWith("<?xml") ? xml.substring(xml.indexOf("?>") + 2) : xml;
        try {
            // Any failure while building or parsing, including malformed markup, becomes an
            // XMLParseException carrying the parser's message.
            Document doc = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<fragment>" + body + "</fragment>")));
            collect(doc.getDocumentElement());
        } catch (Exception e) {
            throw new XMLParseException(e.getMessage(), e);
        }
    }

    /** A reader over the content of element. */
    public XMLReader(Element element) {
        collect(element);
        // The text is rebuilt from the kept nodes only, so getXML leaves out the blank whitespace
        // that collect dropped.
        StringBuilder sb = new StringBuilder();
        for (Node n : nodes) {
            sb.append(toString(n));
        }
        this.xml = sb.toString();
    }

    private void collect(Element parent) {
        // Normalizing merges adjacent text nodes, so a value's text is one node.
        parent.normalize();
        boolean anyElement = false;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            anyElement |= c instanceof Element;
        }
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Whitespace-only text is dropped only when the parent also has element children. A
            // parent whose only child is "  " keeps it, so a string of spaces survives. CDATA is
            // always kept, and comments and processing instructions never are.
            boolean blank = c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty();
            if (c instanceof Element || (!blank || !anyElement) && (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)) {
                nodes.add(c);
            }
        }
    }

    private static String toString(Node n) {
        if (n instanceof Element) {
            try {
                return XmlFunctions.serializeToString(n);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return n.getNodeValue();
    }

    /** The whole text this reader reads. */
    public String getXML() {
        return xml;
    }

    public boolean hasMore() {
        return pos < nodes.size();
    }

    /** The current node, or null at the end. */
    public Node getCurrentNode() {
        return hasMore() ? nodes.get(pos) : null;
    }

    /** The current node as text: an element as its markup, text as its (unescaped) value; "" at the end. */
    public String getCurrentNodeStr() {
        return hasMore() ? toString(nodes.get(pos)) : "";
    }

    public void next() {
        if (hasMore()) {
            pos++;
        }
    }

    /** Moves past the nodes whose text, taken together, is consumed (at least one node). */
    public void skip(String consumed) {
        // Subtracts each node's text length from the consumed length, and the do/while advances at
        // least once. Example: consumed text of length 10 over nodes of length 4 and 6 moves past
        // both.
        int remaining = consumed == null ? 0 : consumed.length();
        do {
            remaining -= getCurrentNodeStr().length();
            next();
        } while (remaining > 0 && hasMore());
    }
}
