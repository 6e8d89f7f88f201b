/*
 * Creates empty DOM documents and serialises nodes to text, using the factories from XmlUtils.
 * Checked JAXP errors are rethrown as the engine's exception or as IOException.
 */
package coldfusion.xml;

import coldfusion.util.XmlUtils;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The DOM work behind the XML functions: a new empty document (XmlNew) and a node written out as
 * XML text.
 */
public final class XmlFunctions
{
    private XmlFunctions() {
    }

    /** A new, empty, namespace-aware document. */
    public static Document documentNew() {
        try {
            // The checked configuration error is wrapped in the engine's XML processing exception.
            return XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XmlProcessor.XmlProcessException(e);
        }
    }

    /** The node and its subtree as XML text, without an XML declaration for anything but a document. */
    public static String serializeToString(Node node) throws IOException {
        try {
            Transformer t = XmlUtils.getSecureTransformerFactory().newTransformer();
            // A document keeps its XML declaration; elements and other nodes are written without
            // one.
            if (!(node instanceof Document)) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            // The message and the cause are both kept on the IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
