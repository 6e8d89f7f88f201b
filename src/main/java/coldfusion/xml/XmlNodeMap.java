/*
 * Exposes a DOM node as a CFML struct. Reads go through resolveName: reserved Xml keys are checked
 * first and always without case, and any other name selects child elements. Writes through
 * bindName either replace text content, attributes or the name, or insert an element, importing it
 * from another document when needed. All views work on the first node of the wrapped list.
 * AttributeMap gives the same struct view over one element's attributes and writes straight to it.
 */
package coldfusion.xml;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML node seen as a struct, as pages use it: a document has its root element under the
 * root's name; an element has XmlName, XmlNsPrefix, XmlNsURI, XmlText, XmlCData, XmlComment,
 * XmlAttributes (a struct over its attributes), XmlChildren, XmlNodes and XmlParent, and its child
 * elements by name (all children of that name, indexed from 1). Names are matched without case
 * unless the document was parsed case-sensitive.
 */
public class XmlNodeMap extends Scope
{
    /**
     * These are the keys getNames reports for an element. XmlCData, XmlNodes, XmlParent and
     * XmlValue still resolve but are not listed.
     */
    private static final String[] ELEMENT_KEYS = { "XmlName", "XmlNsPrefix", "XmlNsURI", "XmlText", "XmlComment",
            "XmlAttributes", "XmlChildren" };

    private final XmlNodeList list;
    private final boolean caseSensitive;

    public XmlNodeMap(XmlNodeList list) {
        this.list = list;
        this.caseSensitive = list.isCaseSensitive;
    }

    /**
     * When the wrapped list holds several nodes, as a child list does, the struct shows the first
     * one.
     */
    private Node node() {
        return list.getFirstNode();
    }

    /** The element that val holds (an XML value or a DOM node), for assigning as a child. */
    public static Node verifyElement(Object val) {
        // An XmlNodeList gives its first node, and a DOM node is used as is. Any other value
        // becomes null and is rejected below.
        Node n = val instanceof XmlNodeList ? ((XmlNodeList) val).getFirstNode() : val instanceof Node ? (Node) val : null;
        // A document is unwrapped to its root, so assigning a parsed document inserts its root
        // element.
        if (n instanceof Document) {
            n = ((Document) n).getDocumentElement();
        }
        if (!(n instanceof Element)) {
            throw new InvalidElementException(val == null ? "null" : val.getClass().getName());
        }
        return n;
    }

    /**
     * Child element names follow the case setting, while reserved keys always use isKey and ignore
     * case.
     */
    private boolean same(String a, String b) {
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    private static boolean isKey(String name, String key) {
        return name.equalsIgnoreCase(key);
    }

    private List<Node> childElements(String name) {
        List<Node> result = new ArrayList<>();
        for (Node c = node().getFirstChild(); c != null; c = c.getNextSibling()) {
            // Both the qualified name and the local name match, so item finds <item> and
            // <ns:item>. A null name matches every element. Only direct children are searched.
            if (c instanceof Element && (name == null || same(c.getNodeName(), name) || same(localName(c), name))) {
                result.add(c);
            }
        }
        return result;
    }

    private static String localName(Node n) {
        // getLocalName is null for nodes created without namespace support, so the node name is
        // used instead.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private String childText(short type) {
        StringBuilder sb = new StringBuilder();
        for (Node c = node().getFirstChild(); c != null; c = c.getNextSibling()) {
            // Asking for text also collects CDATA sections, in document order; for example,
            // <a>x<![CDATA[y]]>z</a> gives xyz.
            if (c.getNodeType() == type || (type == Node.TEXT_NODE && c.getNodeType() == Node.CDATA_SECTION_NODE)) {
                sb.append(c.getNodeValue());
            }
        }
        return sb.toString();
    }

    protected Object resolveName(String name) {
        Node n = node();
        // A document offers only its root, by XmlRoot or by the root's name, and its own top-level
        // comments.
        if (n instanceof Document) {
            Element root = ((Document) n).getDocumentElement();
            if (root == null) {
                return null;
            }
            if (isKey(name, "XmlRoot") || same(root.getNodeName(), name) || same(localName(root), name)) {
                return new XmlNodeList(root, caseSensitive);
            }
            if (isKey(name, "XmlComment")) {
                return childText(Node.COMMENT_NODE);
            }
            return null;
        }
        // Reserved keys are tested before child names, so a child element named XmlText can't be
        // reached by that name.
        if (isKey(name, "XmlName")) return n.getNodeName();
        if (isKey(name, "XmlNsPrefix")) return n.getPrefix() == null ? "" : n.getPrefix();
        if (isKey(name, "XmlNsURI")) return n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
        // For a node that isn't an element, such as a text or attribute node, XmlText is its own
        // value.
        if (isKey(name, "XmlText")) return n instanceof Element ? childText(Node.TEXT_NODE) : n.getNodeValue();
        if (isKey(name, "XmlCData")) return childText(Node.CDATA_SECTION_NODE);
        if (isKey(name, "XmlComment")) return childText(Node.COMMENT_NODE);
        if (isKey(name, "XmlValue")) return n.getNodeValue() == null ? "" : n.getNodeValue();
        if (isKey(name, "XmlAttributes")) return n instanceof Element ? new AttributeMap((Element) n) : null;
        // XmlChildren holds elements only; XmlNodes holds every child, including text and
        // comments.
        if (isKey(name, "XmlChildren")) return new XmlNodeList(new Vector(childElements(null)), caseSensitive);
        if (isKey(name, "XmlNodes")) {
            Vector all = new Vector();
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                all.add(c);
            }
            return new XmlNodeList(all, caseSensitive);
        }
        if (isKey(name, "XmlParent")) return n.getParentNode() == null ? null : new XmlNodeList(n.getParentNode(), caseSensitive);
        List<Node> children = childElements(name);
        // Null when nothing matches, which containsName turns into false.
        return children.isEmpty() ? null : new XmlNodeList(new Vector(children), caseSensitive);
    }

    protected boolean containsName(String name) {
        // Answering a presence check means building the full value that the name resolves to.
        return resolveName(name) != null;
    }

    /**
     * XmlText, XmlCData and XmlComment replace that content; XmlAttributes sets the attributes of
     * a struct; XmlName renames the element; any other name replaces the first child element of
     * that name by the element given (or appends it), and for a document replaces the root.
     */
    public void bindName(String name, Object value) {
        Node n = node();
        Document doc = n instanceof Document ? (Document) n : n.getOwnerDocument();
        if (n instanceof Element && (isKey(name, "XmlText") || isKey(name, "XmlCData") || isKey(name, "XmlComment"))) {
            short type = isKey(name, "XmlText") ? Node.TEXT_NODE : isKey(name, "XmlCData") ? Node.CDATA_SECTION_NODE : Node.COMMENT_NODE;
            // Every existing node of the type is removed first. Setting XmlText also drops CDATA,
            // because reading XmlText includes it.
            removeChildren(n, type);
            if (type == Node.TEXT_NODE) {
                removeChildren(n, Node.CDATA_SECTION_NODE);
            }
            String text = Cast._String(value);
            Node content = type == Node.TEXT_NODE ? doc.createTextNode(text)
                    : type == Node.CDATA_SECTION_NODE ? doc.createCDATASection(text) : doc.createComment(text);
            // New content goes in as the first child; for example, <a><b/>old</a> with XmlText set
            // to new becomes <a>new<b/></a>.
            n.insertBefore(content, n.getFirstChild());
            return;
        }
        if (n instanceof Element && isKey(name, "XmlAttributes")) {
            // Entries in the given map are merged in through AttributeMap. Attributes not named
            // there are kept.
            new AttributeMap((Element) n).putAll(Cast._Map(value));
            return;
        }
        if (n instanceof Element && isKey(name, "XmlName")) {
            // The element keeps its namespace URI and takes the new qualified name.
            doc.renameNode(n, n.getNamespaceURI(), Cast._String(value));
            return;
        }
        // Any other name needs an element; verifyElement throws InvalidElementException otherwise.
        Node element = verifyElement(value);
        if (element.getOwnerDocument() != doc) {
            // A foreign element is deep-copied and the original is untouched. An element of this
            // document is moved from where it was, because DOM detaches a node before inserting it
            // again.
            element = doc.importNode(element, true);
        }
        // For a document, the name is not checked: any name replaces the root, or sets one if
        // there is none.
        if (n instanceof Document) {
            Element root = doc.getDocumentElement();
            if (root != null) {
                doc.replaceChild(element, root);
            } else {
                doc.appendChild(element);
            }
            return;
        }
        // Only the first child of that name is replaced; with three <item> children, the other two
        // stay.
        List<Node> existing = childElements(name);
        if (existing.isEmpty()) {
            n.appendChild(element);
        } else {
            n.replaceChild(element, existing.get(0));
        }
    }

    private static void removeChildren(Node n, short type) {
        Node c = n.getFirstChild();
        while (c != null) {
            // The next sibling is read before removal, because a removed node loses its sibling
            // link.
            Node next = c.getNextSibling();
            if (c.getNodeType() == type) {
                n.removeChild(c);
            }
            c = next;
        }
    }

    /** Removes XmlText, XmlCData or XmlComment content, the attributes, or all child elements of the name. */
    protected void unbindName(String name) {
        Node n = node();
        if (isKey(name, "XmlText")) {
            // Only plain text nodes go; CDATA stays until XmlCData is removed.
            removeChildren(n, Node.TEXT_NODE);
        } else if (isKey(name, "XmlCData")) {
            removeChildren(n, Node.CDATA_SECTION_NODE);
        } else if (isKey(name, "XmlComment")) {
            removeChildren(n, Node.COMMENT_NODE);
        } else if (isKey(name, "XmlAttributes") && n instanceof Element) {
            new AttributeMap((Element) n).clear();
        } else if (isKey(name, "XmlChildren")) {
            // childElements builds a separate list, so removing nodes from the DOM doesn't disturb
            // this loop.
            for (Node c : childElements(null)) {
                n.removeChild(c);
            }
        } else {
            for (Node c : childElements(name)) {
                n.removeChild(c);
            }
        }
    }

    protected Iterator getNames() {
        // Child element names are never listed. A document lists only its root's name, and nodes
        // other than elements list XmlName and XmlValue.
        List<String> names = new ArrayList<>();
        Node n = node();
        if (n instanceof Document) {
            Element root = ((Document) n).getDocumentElement();
            if (root != null) {
                names.add(root.getNodeName());
            }
        } else if (n instanceof Element) {
            for (String k : ELEMENT_KEYS) {
                names.add(k);
            }
        } else {
            names.add("XmlName");
            names.add("XmlValue");
        }
        return names.iterator();
    }

    /** An element's attributes as a struct: reads and writes go to the element. */
    static final class AttributeMap extends Scope
    {
        private final Element element;

        AttributeMap(Element element) {
            this.element = element;
        }

        private Attr find(String name) {
            NamedNodeMap attrs = element.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                // Attribute names always match without case, whatever the document's setting; the
                // first match in attribute order wins.
                if (attrs.item(i).getNodeName().equalsIgnoreCase(name)) {
                    return (Attr) attrs.item(i);
                }
            }
            return null;
        }

        protected Object resolveName(String name) {
            Attr a = find(name);
            return a == null ? null : a.getValue();
        }

        protected boolean containsName(String name) {
            return find(name) != null;
        }

        protected void bindName(String name, Object value) {
            Attr a = find(name);
            // The existing attribute's spelling is kept, so setting ID when id exists updates id.
            // A new attribute is created under the name as given.
            element.setAttribute(a != null ? a.getName() : name, Cast._String(value));
        }

        protected void unbindName(String name) {
            Attr a = find(name);
            // Removing a missing attribute does nothing.
            if (a != null) {
                element.removeAttributeNode(a);
            }
        }

        protected Iterator getNames() {
            List<String> names = new ArrayList<>();
            NamedNodeMap attrs = element.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                names.add(attrs.item(i).getNodeName());
            }
            return names.iterator();
        }
    }

    /**
     * Only an XML element can be assigned here. The value given was of type {type}.
     */
    public static class InvalidElementException extends ExpressionException
    {
        public String type;

        public InvalidElementException(String type) {
            this.type = type;
        }
    }
}
