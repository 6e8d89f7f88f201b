/*
 * Parses a string into a DOM document with the hardened builder from XmlUtils and wraps it as a
 * node list. Parse errors are turned into the engine's XML processing exception, with the line and
 * column added when the parser supplies them.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.XmlUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Parses XML text into a document node list (XmlParse and the conversions of a string to XML),
 * with a namespace-aware, external-entity-free parser.
 */
public final class XmlProcessor
{
    private XmlProcessor() {
    }

    /**
     * The document in xml, as a node list whose element names are matched with case when
     * caseSensitive is true.
     */
    public static XmlNodeList parse(String xml, boolean caseSensitive) {
        try {
            DocumentBuilder db = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder();
            db.setErrorHandler(null);
            // Trimming removes leading whitespace, which the parser rejects before an XML
            // declaration.
            Document doc = db.parse(new InputSource(new StringReader(xml.trim())));
            return new XmlNodeList(doc, caseSensitive);
        } catch (SAXParseException e) {
            throw new XmlProcessException("line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure, such as a configuration or I/O error, is wrapped with its own
            // message.
            throw new XmlProcessException(e);
        }
    }

    /**
     * An error occurred while parsing an XML document. {reason}
     */
    public static class XmlProcessException extends ExpressionException
    {
        public String reason;

        public XmlProcessException(Throwable cause) {
            // When the cause has no message its toString is used; a bare NullPointerException
            // gives java.lang.NullPointerException, so the reason is never null.
            this(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
        }

        public XmlProcessException(String reason, Throwable cause) {
            super(cause);
            this.reason = reason;
        }
    }
}
