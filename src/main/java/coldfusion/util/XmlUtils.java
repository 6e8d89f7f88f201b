/*
 * Builds JAXP factories for DOM parsing, XPath and XSLT with secure processing on and external
 * fetching off. Each feature or attribute is applied on its own, and one the installed
 * implementation rejects is skipped, so the rest still apply. XPath is the exception: there a
 * failure to enable secure processing is thrown to the caller. Every call returns a new factory,
 * so callers can configure theirs further without affecting others.
 */
package coldfusion.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

/**
 * Factories for XML parsing, XPath and transforms with the processing limits on and external
 * entities, DTDs and stylesheets from outside the document switched off (XXE protection).
 */
public class XmlUtils
{
    private XmlUtils()
    {
    }

    /**
     * A namespace-aware builder factory that refuses external general and parameter entities and
     * XInclude. A DOCTYPE is still allowed (web.xml files have one), but its external DTD isn't
     * loaded unless an entity resolver supplies it.
     */
    public static DocumentBuilderFactory createSecureDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        // Entity references stay as reference nodes in the tree instead of being replaced by their
        // text.
        factory.setExpandEntityReferences(false);
        // Secure processing turns on the implementation's limits, such as caps on entity
        // expansion.
        setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        // Without this, a non-validating Xerces-based parser would still read the external DTD
        // named in a DOCTYPE.
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            // An empty value permits no protocol, so no schema named by a document is fetched.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (IllegalArgumentException ex) {
            // the parser in use has no such attribute; the features above still apply
        }
        return factory;
    }

    /**
     * Each feature is set separately, so an unknown one only loses itself rather than aborting the
     * whole setup.
     */
    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ex) {
            // the parser in use doesn't know this feature
        }
    }

    /** An XPath factory with secure processing on; it fails when that can't be switched on. */
    public static XPathFactory getSecureXPathFactory() throws XPathFactoryConfigurationException
    {
        XPathFactory factory = XPathFactory.newInstance();
        // Unlike the other factories, nothing is caught here: an implementation that rejects the
        // feature makes the call throw.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory;
    }

    /** A transformer factory that loads no stylesheet or DTD from outside. */
    public static TransformerFactory getSecureTransformerFactory()
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException ex) {
            // the implementation in use doesn't know this feature
        }
        try {
            // Both attributes are set to an empty value, which allows no protocol for DTDs or for
            // stylesheets reached through import or include. If the first is rejected, the second
            // is never set.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        } catch (IllegalArgumentException ex) {
            // the implementation in use has no such attributes
        }
        return factory;
    }
}
