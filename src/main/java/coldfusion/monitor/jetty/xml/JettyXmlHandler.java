/*
 * Loads a Jetty XML configuration file into a DOM, finds the port value of the first connector
 * element, and reads or rewrites that port before writing the whole DOM back to the same file. One
 * shared instance is created from the file passed on the first getInstance call. Construction
 * parses right away, so a bad file fails inside getInstance. The in-memory document is the shared
 * state: updatePort edits it and then serializes it, while saveConfigurations writes it as it
 * stands. Failures in parsing, lookup and writing are all wrapped in the inner JettyXMLException.
 */
package coldfusion.monitor.jetty.xml;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A wrapper that handles XML file operations for Jetty server configuration
 */

public class JettyXmlHandler {

    /**
     * Set by the first successful getInstance call and then kept, so its file is never replaced.
     */
    private static JettyXmlHandler instance = null;

    /**
     * Parsed form of jettyFile; every read and the port update work on this tree, and only
     * serializeXml writes it back to disk.
     */
    private Document doc;
    private File jettyFile;

    private JettyXmlHandler(File file) {
        this.jettyFile = file;
        // Because parsing happens here, a missing or malformed file throws before an instance is
        // stored, so a later getInstance call tries again with its own file.
        loadXMLinDOM();
    }

    /**
     * Returns the shared handler, creating it for the given file on first use
     */
    public static JettyXmlHandler getInstance(File file) {
        // Later file arguments are ignored; for example getInstance(a) followed by getInstance(b)
        // returns the handler still bound to a.
        if (instance == null)
            instance = new JettyXmlHandler(file);
        return instance;

    }

    /**
     * Method that serializes the current DOM to XML
     */
    public void saveConfigurations() {
        // Writes the DOM as it is held in memory, including any edits made earlier through
        // updatePort.
        serializeXml();
    }

    /**
     * Method that saves the new port value to the DOM, and serializes to XML
     */
    public void updatePort(final String port) {
        // The DOM is changed before the write; if no port node is found, setNewPortValue throws
        // and the file is not touched.
        setNewPortValue(port);
        serializeXml();
    }

    /**
     * Parses the jetty file into the DOM
     */
    private void loadXMLinDOM() throws JettyXMLException {
        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A null or nonexistent file is reported as a wrapped FileNotFoundException, the same
            // way parse errors are reported.
            if (jettyFile != null && jettyFile.exists()) {
                doc = builder.parse(jettyFile);
            } else {
                throw new JettyXMLException(new FileNotFoundException());
            }
        } catch (ParserConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (SAXException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        }
    }

    private Node getPortValueNode() {
        // Walks every element in document order, so the first New element whose class attribute
        // ends in connector, ignoring case, is the one used; for example
        // class="...SslSocketConnector" matches.
        NodeList list = doc.getElementsByTagName("*");
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element element = (Element) list.item(i);
            if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
                String classValue = element.getAttribute("class");// get "class" value
                if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
                    // Set elements are matched at any depth under the connector, not only its
                    // direct children.
                    NodeList childNodes = element.getElementsByTagName("Set");
                    if (childNodes != null) {
                        int lenChild = childNodes.getLength();
                        for (int j = 0; j < lenChild; j++) {
                            Element childElement = (Element) childNodes.item(j);
                            if (childElement != null && childElement.getAttribute("name").equalsIgnoreCase("port")) {
                                // The port is the first child node, normally the text in <Set
                                // name="port">8500</Set>. An empty Set gives null, and the search
                                // stops there instead of trying later connectors.
                                Node portValueNode = childElement.getFirstChild();
                                return portValueNode;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private String getConnectorClassString() {
        NodeList list = doc.getElementsByTagName("*");
        int len = list.getLength();
        for (int i = 0; i < len; i++) {
            Element element = (Element) list.item(i);
            if (element != null && element.getNodeName().equalsIgnoreCase("New")) {
                String classValue = element.getAttribute("class");// get "class" value
                if (classValue != null && classValue.toLowerCase().endsWith("connector")) {
                    // The value is lowercased so that getProtocol can test for ssl without regard
                    // to case.
                    return classValue.toLowerCase();
                }
            }
        }
        return null;
    }

    /**
     * Returns the current port value
     */
    public String getPortValue() {
        Node portValueNode = getPortValueNode();
        if (portValueNode != null) {
            // The text is returned as written in the file, with no trimming or numeric check.
            return portValueNode.getTextContent();
        } else {
            // A missing port node surfaces as a JettyXMLException wrapping a NullPointerException,
            // not as a null return.
            throw new JettyXMLException(new NullPointerException());
        }
    }

    /**
     * This method will return the current protocol HTTP / HTTPS i.e if the jetty connector fetched need to ssl or just http
     */
    public String getProtocol() {
        String protocol = "http";
        String connectorClass = getConnectorClassString();
        // Uses the same first-connector rule as the port lookup; for example a class ending in
        // SslSelectChannelConnector contains ssl and gives https, while no connector at all falls
        // back to http.
        if (connectorClass != null && connectorClass.contains("ssl")) {
            protocol = "https";
        }
        return protocol;
    }


    /**
     * Sets the connector's port value in the DOM
     *
     * @param newPortValue
     */
    private void setNewPortValue(final String newPortValue) {
        Node portValueNode = getPortValueNode();
        if (portValueNode != null) {
            // setTextContent on the text node replaces its character data with the new port
            // string.
            portValueNode.setTextContent(newPortValue);
        } else {
            throw new JettyXMLException(new NullPointerException());
        }
    }


    /**
     * Writes the DOM to the jetty file, in a privileged block when a security manager is present
     */
    private void serializeXml() {
        // With a security manager present, doPrivileged lets the file write run with this code's
        // own permissions rather than those of its callers.
        if (System.getSecurityManager() == null)
            _serializeXml();
        else
            AccessController.doPrivileged
                    (new PrivilegedAction() {
                        public Object run() {
                            _serializeXml();
                            return null; // nothing to return
                        }
                    });
    }

    private void _serializeXml() throws JettyXMLException {
        try {
            TransformerFactory tranFactory = XmlUtils.getSecureTransformerFactory();
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource(doc);
            // The file must still exist; it is truncated and rewritten in place through the
            // stream.
            if (jettyFile != null && jettyFile.exists()) {
                try (FileOutputStream out = new FileOutputStream(jettyFile)) {
                    Result dest = new StreamResult(out);
                    // A DOCTYPE's system and public ids are copied so the rewritten file keeps the
                    // declaration.
                    if (doc.getDoctype() != null) {
                        aTransformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
                        // A DOCTYPE may have no public id, so that property is set only when the
                        // parsed document has one.
                        if (doc.getDoctype().getPublicId() != null)
                            aTransformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doc.getDoctype().getPublicId());
                    }
                    aTransformer.transform(src, dest);
                }
            } else {
                throw new JettyXMLException(new FileNotFoundException());
            }
        } catch (TransformerConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (FileNotFoundException e) {
            throw new JettyXMLException(e);
        } catch (TransformerException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        }
    }


    /**
     * This is a non-static inner class, so creating one needs an enclosing JettyXmlHandler
     * instance; every failure in this handler is reported through it.
     */
    public class JettyXMLException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public JettyXMLException() {
            super();
        }

        public JettyXMLException(Throwable e) {
            super(e);
        }
    }

}
