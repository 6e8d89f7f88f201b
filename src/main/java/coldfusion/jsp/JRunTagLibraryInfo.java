/*
 * Turns a TLD file into TagInfo objects. lookupTLI has read parse the file on the first request
 * for a URI and caches the library. read fills the inherited tags array and the lower-cased
 * tagsByName index, and getTag and getTagClass then answer lookups by name. The text helper reads
 * only direct child elements.
 */
package coldfusion.jsp;

import jakarta.servlet.ServletContext;
import jakarta.servlet.jsp.tagext.TagAttributeInfo;
import jakarta.servlet.jsp.tagext.TagInfo;
import jakarta.servlet.jsp.tagext.TagLibraryInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A tag library read from a tag library descriptor (TLD): for each tag its name, handler class,
 * body content and attributes. Tag names are matched without regard to case. A library is read
 * once per URI and kept.
 */
public class JRunTagLibraryInfo extends TagLibraryInfo
{
    private static final Map<String, JRunTagLibraryInfo> libraries = new ConcurrentHashMap<String, JRunTagLibraryInfo>();

    private final Map<String, TagInfo> tagsByName = new ConcurrentHashMap<String, TagInfo>();

    public JRunTagLibraryInfo(String prefix, String uri)
    {
        super(prefix, uri);
        // Starts with no tags, so the array is not null before read fills it.
        this.tags = new TagInfo[0];
    }

    /**
     * The library of the descriptor file tld, known by uri; read on first use.
     */
    public static JRunTagLibraryInfo lookupTLI(File tld, ServletContext context, String uri) throws IOException
    {
        JRunTagLibraryInfo lib = libraries.get(uri);
        // The cache key is the URI alone: only the first call reads its file, and later calls
        // return the cached library whatever file they pass. Every library gets the prefix cf.
        if (lib == null) {
            lib = new JRunTagLibraryInfo("cf", uri);
            try (InputStream in = Files.newInputStream(tld.toPath())) {
                lib.read(in);
            }
            // Stored only after a successful read, so a descriptor that fails to parse is read
            // again on the next lookup.
            libraries.put(uri, lib);
        }
        return lib;
    }

    private void read(InputStream in) throws IOException
    {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // The parser is set not to load external DTDs or expand entity references, so reading
            // a descriptor doesn't fetch the external DTD named in its DOCTYPE.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            doc = b.parse(in);
        } catch (IOException e) {
            // I/O errors pass through as they are; other parser failures become an IOException
            // naming the library's URI.
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid tag library descriptor " + uri + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        this.shortname = text(root, "short-name");
        this.tlibversion = text(root, "tlib-version");
        List<TagInfo> list = new ArrayList<TagInfo>();
        // getElementsByTagName finds tag elements at any depth, in document order; the same holds
        // for attribute elements under each tag.
        NodeList tagNodes = root.getElementsByTagName("tag");
        for (int i = 0; i < tagNodes.getLength(); i++) {
            Element tag = (Element) tagNodes.item(i);
            NodeList attrNodes = tag.getElementsByTagName("attribute");
            TagAttributeInfo[] attrs = new TagAttributeInfo[attrNodes.getLength()];
            for (int j = 0; j < attrs.length; j++) {
                Element a = (Element) attrNodes.item(j);
                // required is true only for the text true in any case and false when absent; every
                // attribute accepts runtime expressions.
                attrs[j] = new TagAttributeInfo(text(a, "name"), "true".equalsIgnoreCase(text(a, "required")),
                        text(a, "type"), true);
            }
            String body = text(tag, "body-content");
            // interned, so that "empty" compares equal by identity as the compiler compares it
            TagInfo info = new TagInfo(text(tag, "name"), text(tag, "tag-class"), body == null ? "JSP" : body.intern(),
                    text(tag, "description"), this, null, attrs);
            list.add(info);
            // A later tag with the same name, in any case, replaces the earlier one in this index,
            // while both stay in the tags array.
            tagsByName.put(info.getTagName().toLowerCase(), info);
        }
        this.tags = list.toArray(new TagInfo[list.size()]);
    }

    private static String text(Element parent, String child)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are searched and the first match wins, so a name inside an
            // attribute element isn't taken for the tag's name.
            if (n instanceof Element && ((Element) n).getTagName().equals(child))
                return n.getTextContent().trim();
        }
        return null;
    }

    /**
     * The tag of that name (without the library's prefix), in any case; null when the library
     * has no such tag.
     */
    public TagInfo getTag(String shortname)
    {
        return shortname == null ? null : tagsByName.get(shortname.toLowerCase());
    }

    public TagLibraryInfo[] getTagLibraryInfos()
    {
        return new TagLibraryInfo[] { this };
    }

    /**
     * The handler class of a tag.
     */
    public static Class getTagClass(TagInfo tagInfo) throws ClassNotFoundException
    {
        String name = tagInfo.getTagClassName();
        if (name == null)
            throw new ClassNotFoundException(tagInfo.getTagName());
        // Loads and initializes the class through this class's loader, not the thread's.
        return Class.forName(name, true, JRunTagLibraryInfo.class.getClassLoader());
    }
}
