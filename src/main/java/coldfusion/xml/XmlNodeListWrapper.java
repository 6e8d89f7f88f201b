/*
 * Adapts an XmlNodeList to java.util.List so pages can treat it as an array. Reads are delegated
 * to the wrapped list. Set and add change the DOM first and then the list's nodes vector, so the
 * two stay in step. Any element taken from another document is imported first.
 */
package coldfusion.xml;

import java.util.AbstractList;

import org.w3c.dom.Node;

/**
 * An XML node list as a CFML array (0-based here, 1-based in pages): get gives each node as an
 * XML value, set replaces the node in its document, add appends an element after the last node
 * (as a sibling under the same parent) and remove detaches the node from its document.
 */
public class XmlNodeListWrapper extends AbstractList
{
    private final XmlNodeList list;

    public XmlNodeListWrapper(XmlNodeList list) {
        this.list = list;
    }

    public Object get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public Object set(int index, Object value) {
        Node old = list.getNode(index);
        Node element = XmlNodeMap.verifyElement(value);
        // DOM refuses a node owned by another document, so the element is deep-copied into the old
        // node's document instead.
        if (element.getOwnerDocument() != old.getOwnerDocument()) {
            element = old.getOwnerDocument().importNode(element, true);
        }
        // If the old node has no parent, only the list slot changes.
        if (old.getParentNode() != null) {
            old.getParentNode().replaceChild(element, old);
        }
        list.nodes.set(index, element);
        // The replaced node is returned wrapped as an XML value.
        return new XmlNodeList(old, list.isCaseSensitive);
    }

    public void add(int index, Object value) {
        Node element = XmlNodeMap.verifyElement(value);
        // For an append (index equal to size) the anchor is the last node; otherwise it is the
        // node at the index. With size 3, index 3 anchors on node 2, and index 1 anchors on node
        // 1. An empty list has no anchor and throws with the 1-based position.
        Node anchor = list.size() == 0 ? null : list.getNode(index == list.size() ? index - 1 : index);
        if (anchor == null || anchor.getParentNode() == null) {
            throw new XmlChildIndexException(index + 1, list.size());
        }
        if (element.getOwnerDocument() != anchor.getOwnerDocument()) {
            element = anchor.getOwnerDocument().importNode(element, true);
        }
        Node parent = anchor.getParentNode();
        if (index >= list.size()) {
            // When the anchor is the last child, getNextSibling is null and insertBefore appends
            // at the end of the parent.
            parent.insertBefore(element, anchor.getNextSibling());
        } else {
            parent.insertBefore(element, anchor);
        }
        list.nodes.add(index, element);
    }

    public Object remove(int index) {
        // The removed node is returned wrapped as an XML value.
        return new XmlNodeList((Node) list.remove(index), list.isCaseSensitive);
    }
}
