/*
 * Reads and rewrites the URL pattern of the REST servlet mapping in a web.xml file. updateWebXml
 * normalizes the requested pattern and parses the file with validation off, using a resolver fed
 * the local web-app 2.3 DTD path from getPropertiesObject. It uses XPath to find elements whose id
 * is coldfusion_mapping_rest, sets the url-pattern of one that names CFRestServlet, and hands the
 * document to writeXmlFile, which saves a web.xml.bak copy before overwriting. getRESTURLPattern
 * parses the file the same way and returns the stored pattern in the bare form updateWebXml
 * accepts, so a value read back can be passed in again. Parse, read and write errors are logged to
 * the server log rather than thrown.
 */
package coldfusion.rest.utils;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.log.CFLogs;
import coldfusion.util.WebEntityResolver;
import coldfusion.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RESTPathUpdate {

    /**
     * Defaults broadcast to true, so callers that omit the flag also push the change to central
     * config.
     */
    public static void
    updateWebXml(String webxmlPath, String restUrlPattern)
    {
        updateWebXml(webxmlPath, restUrlPattern, true);
    }

    public static void
    updateWebXml(String webxmlPath, String restUrlPattern, boolean broadcast)
    {
        // Normalized before the try block, so an empty or null pattern throws straight out of the
        // method, before the file is read and before any broadcast.
        String  restUrlPatternMod = sanitizeRestURLPattern(restUrlPattern);

        File    fXmlFile = new File(webxmlPath);

        try (
            InputStream             fis = new FileInputStream(fXmlFile);
            BufferedInputStream     bis = new BufferedInputStream(fis);
        ) {
            DocumentBuilderFactory  dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
            // With validation off the DTD is not enforced. The resolver set below is given the
            // DTD's public identifier and file name, both mapped to one local path.
            dbFactory.setValidating(false);

            DocumentBuilder         dBuilder = dbFactory.newDocumentBuilder();
            dBuilder.setEntityResolver(new WebEntityResolver(getPropertiesObject(webxmlPath)));
            Document                document = dBuilder.parse(bis);
            XPathFactory            xPathFactory = XmlUtils.getSecureXPathFactory();
            XPath                   xpath = xPathFactory.newXPath();

            String                  servletMappingId = "coldfusion_mapping_rest";
            // Matches an element of any name at any depth that carries this id, not only
            // servlet-mapping elements.
            String                  expression = String.format("//*[@id='%s']", servletMappingId);
            NodeList                servletMappingList = (NodeList) xpath.compile(expression).evaluate(document, XPathConstants.NODESET);

            boolean                 update = false;

            for (int i = 0; i < servletMappingList.getLength(); i++) {
                Element servletMappingExt = (Element) servletMappingList.item(i);
                if (servletMappingExt != null) {
                    Node            urlNode = null;
                    NodeList        nodeList = servletMappingExt.getChildNodes();

                    // Child nodes include text and comment nodes, whose names never match. If
                    // several url-pattern children exist, the last one seen is the one updated.
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node        chNode = nodeList.item(j);
                        String      nodeName = chNode.getNodeName();

                        if (nodeName.equals("url-pattern")) {
                            urlNode = chNode;
                        }

                        // The name test ignores case but not white space, so a servlet-name with
                        // padding around CFRestServlet does not match.
                        if (nodeName.equals("servlet-name") &&
                                chNode.getTextContent().equalsIgnoreCase("CFRestServlet")) {
                            update = true;
                        }
                    }

                    if (update) {
                        urlNode.setTextContent(restUrlPatternMod);
                    }
                }
            }

            // The file, and its backup, are touched only when a CFRestServlet mapping was found.
            // Otherwise the document is dropped unwritten.
            if (update) {
                writeXmlFile(document, webxmlPath);
            }

        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException | XPathFactoryConfigurationException ex) {
            // Failures are logged and swallowed. Execution still falls through to the broadcast
            // below.
            CFLogs.SERVER_LOG.error(ex);
        }

        if (broadcast) {
            try {
                CentralConfigClientUtil.pushActionToCCS("updaterestpath", restUrlPattern);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /**
     * Returns the first url-pattern child of the first element with the mapping id, without
     * checking its servlet-name. If the file cannot be read or has no such element, the result is
     * "rest".
     */
    public static String
    getRESTURLPattern(String webxmlPath)
    {
        File    fXmlFile = new File(webxmlPath);

        try (
            InputStream             fis = new FileInputStream(fXmlFile);
            BufferedInputStream     bis = new BufferedInputStream(fis);
        ) {
            DocumentBuilderFactory  dbFactory = XmlUtils.createSecureDocumentBuilderFactory();
            dbFactory.setValidating(false);

            DocumentBuilder         dBuilder = dbFactory.newDocumentBuilder();
            dBuilder.setEntityResolver(new WebEntityResolver(getPropertiesObject(webxmlPath)));
            Document                document = dBuilder.parse(bis);
            XPathFactory            xPathFactory = XmlUtils.getSecureXPathFactory();
            XPath                   xpath = xPathFactory.newXPath();

            String                  servletMappingId = "coldfusion_mapping_rest";
            String                  expression = String.format("//*[@id='%s']", servletMappingId);
            NodeList                servletMappingList = (NodeList) xpath.compile(expression).evaluate(document, XPathConstants.NODESET);

            for (int i = 0; i < servletMappingList.getLength(); i++) {
                Element servletMappingExt = (Element) servletMappingList.item(i);
                if (servletMappingExt != null) {
                    Node            urlNode = null;
                    NodeList        nodeList = servletMappingExt.getChildNodes();

                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node        chNode = nodeList.item(j);
                        String      nodeName = chNode.getNodeName();

                        if (nodeName.equals("url-pattern")) {
                            urlNode = chNode;

                            // "/api/v1/*" gives "api/v1", the pattern as updateWebXml takes it.
                            String      path = chNode.getTextContent();
                            return path.replaceAll("^/+|/*\\*$", "");
                        }
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException | XPathFactoryConfigurationException ex) {
            CFLogs.SERVER_LOG.error(ex);
        }

        // Default used when nothing matched or parsing failed; errors are only visible in the log.
        return "rest";
    }

    /**
     * Serializes doc to filename, overwriting it in place after a best-effort backup. The backup
     * name is fixed, so each call replaces the previous backup.
     */
    public static void
    writeXmlFile(Document doc, String filename)
    {
        try
        {
            // Create a backup of web.xml before we modify it
            try {
                // The backup is web.xml.bak beside the file. If the copy fails, the write below
                // still replaces the file with no backup.
                Files.copy(new File(filename).toPath(),
                           new File(new File(filename).getAbsoluteFile().getParentFile(), "web.xml.bak").toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
            } 
            catch (IOException ioe) {
                // Swallow, not a big deal
                ;
            }

            Source              source = new DOMSource(doc);
            File                file= new File(filename);
            // The result targets the same path that was parsed, so the file is overwritten rather
            // than written beside it.
            Result              result = new StreamResult(file);

            Transformer         xformer =
                XmlUtils.getSecureTransformerFactory().newTransformer();

            // No INDENT: the parsed document keeps its own white space, which indenting would
            // add to on every rewrite.

            // Check if there is DOCTYPE node
            DocumentType        doctype = doc.getDoctype();

            // An identity transform writes no DOCTYPE unless these output properties are set.
            // Copying the public and system ids keeps the declaration, so the next parse resolves
            // the same DTD.
            if (doctype != null) {
                if (doctype.getPublicId() != null)
                    xformer.setOutputProperty(
                          OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());

                xformer.setOutputProperty(
                          OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            xformer.transform(source, result);
        }
        catch (TransformerException terr)
        {
            // A failed write is logged but not rethrown, so callers cannot tell whether the
            // file changed.
            CFLogs.SERVER_LOG.error(terr);
        }
    }

    private static String
    sanitizeRestURLPattern(String restUrlPattern)
    {
        String  restUrlPatternMod = restUrlPattern;

        // charAt(0) throws StringIndexOutOfBoundsException on an empty string, and a null pattern
        // throws NullPointerException.
        if (restUrlPattern.charAt(0) != '/') {
            restUrlPatternMod = "/" + restUrlPattern;
        }

        if (!restUrlPattern.endsWith("/*")) {
            restUrlPatternMod = restUrlPatternMod + 
                (restUrlPattern.endsWith("/") ? "*" : "/*");
        }

        return restUrlPatternMod;
    }

    /**
     * Maps the web-app 2.3 DTD's public identifier and its file name to one local path, for the
     * entity resolver used by both parsers.
     */
    private static Properties
    getPropertiesObject(String webxmlPath) {
        Properties      props = new Properties();

        try {
            // For "/srv/WEB-INF/web.xml" the path is "/srv/WEB-INF/web.xml/../web-app_2_3.dtd"
            // before canonicalizing.
            String      webAppDTDFilePath =
                new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath();
            props.setProperty("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN",
                                webAppDTDFilePath);
            props.setProperty("web-app_2_3.dtd", webAppDTDFilePath);
        }
        catch (IOException ioe) {
            // On failure the properties come back empty and the parse proceeds without local
            // mappings.
            CFLogs.SERVER_LOG.error(ioe);
        }

        return props;
    }
    
}
