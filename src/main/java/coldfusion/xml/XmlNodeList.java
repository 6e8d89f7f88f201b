/*
 * Wraps a Vector of DOM nodes as a NodeList that also supports script-style indexed access.
 * ArrayGet and ArraySet take one-based positions, and fall back to name-based lookup or binding
 * through XmlNodeMap when the position is not usable as an integer. Reads wrap the chosen node in
 * a single-node XmlNodeList. Writes and removals change both the live DOM tree and the backing
 * Vector, and when a memory tracker proxy is set they report the serialized text of removed and
 * added elements. toString serializes the first node, trying XMLSerializer first and an identity
 * transform second.
 */
package coldfusion.xml;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Copyable;
import coldfusion.util.XmlUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlNodeList implements NodeList, MemoryTrackable, Serializable, Copyable {

    /**
     * Index 0 is what getFirstNode, toString, clear, Duplicate and clone work on.
     */
    protected Vector nodes;

    protected boolean isCaseSensitive = false;
    /**
     * Set true only by the name-based constructor, which holds a freshly created element.
     */
    protected boolean doNotDuplicate = false;

    /**
     * Transient, so it is null after deserialization; every tracker call checks for null first.
     */
    private transient MemoryTrackerProxy mtProxy;

    public XmlNodeList(Document doc, boolean caseSensitive) {
        nodes = new Vector();
        nodes.add(doc);
        isCaseSensitive = caseSensitive;
    }

    public XmlNodeList(Vector vect, boolean caseSensitive) {
        // Stores the caller's vector itself, so later changes through either reference are shared.
        nodes = vect;
        isCaseSensitive = caseSensitive;
    }

    public XmlNodeList(Node node, boolean caseSensitive) {
        nodes = new Vector();
        nodes.add(node);
        isCaseSensitive = caseSensitive;
    }

    /**
     * nl must be non-empty, since getFirstNode reads index 0; its first node, or its owner
     * document, supplies the document that creates the new, unattached element.
     */
    public XmlNodeList(XmlNodeList nl, String name) {
        nodes = new Vector();
        Node n;
        Document d;

        n = nl.getFirstNode();
        d = n instanceof Document ? (Document) n : n.getOwnerDocument();
        Node newNode;
        try {
            newNode = d.createElement(name);
        } catch (DOMException domEx) {
            throw new XmlInvalidIdentifierException(name);
        }
        nodes.add(newNode);

        /*
         * This list holds a newly created element rather than one
         * fetched from an existing document.
         */
        doNotDuplicate = true;

    }

    /**
     * Index 0 of a one-node list returns this wrapper, keeping its tracker; any other index wraps
     * getNode(idx), which throws XmlChildIndexException when out of range.
     */
    private XmlNodeList getNodeList(int idx) {
        XmlNodeList sdom;
        if ( idx == 0 && nodes.size() == 1 ) {
            return this;
        }

            Node node = getNode(idx);
            sdom = new XmlNodeList(node, isCaseSensitive);

        return sdom;
    }


    public Node getFirstNode() {
        return (Node)nodes.get(0);
    }

    public Node getNode(int idx) {
        if (idx < 0 || idx >= nodes.size())
            throw new XmlChildIndexException((idx + 1), nodes.size());
            return (Node)nodes.get(idx);
    }

    // methods for NodeList interface
    public Node item(int idx) {
        // Follows the NodeList contract of returning null instead of throwing for a bad index.
        if ((idx < 0) || (idx >= nodes.size())) {
            return null;
        }
        return (Node)nodes.get(idx);
    }

    public int size() {
        if (nodes != null)
            return nodes.size();
        else
            return 0;
    }
    
    public int getLength(){
    	return size();
    }

    public Object ArrayGet(Object pos) {
        Object obj;

        try {
            // One-based script position 1 becomes vector index 0.
            int idx = Cast._int(pos) - 1;
            obj = getNodeList(idx);
        } catch (XmlChildIndexException xe) {
            // Rethrown so an out-of-range numeric position is not treated as a name; any other
            // failure, such as a non-numeric pos failing Cast._int, falls through to a lookup by
            // name in the map view of this list.
            throw xe;
        } catch (Exception ex) {
            obj = Cast._Map(this).get(Cast._String(pos));
        }

        return obj;
    }
    
    public void ArraySet(Object pos, Object val, boolean initializer) {
        try {
            int idx = Cast._int(pos) - 1;
            // Validation of the index happens here, before the DOM is touched.
            Node oldChild = getNode(idx);
            Node node = oldChild.getParentNode();
            Node newChild = XmlNodeMap.verifyElement(val);
            // An element of another document is imported, as XmlNodeMap.bindName does.
            if (newChild.getOwnerDocument() != oldChild.getOwnerDocument()) {
                newChild = oldChild.getOwnerDocument().importNode(newChild, true);
            }


            if (mtProxy != null) {
                // The old element's text is reported before replacement and the new one's after,
                // so the tracker sees the swap as a removal plus an addition.
                mtProxy.onRemoveObject(XmlFunctions.serializeToString((Element)oldChild));
            }

            node.replaceChild(newChild, oldChild);
            // Keeps the vector in step with the DOM so the same position now yields the new
            // element.
            nodes.set(idx, newChild);

            if (mtProxy != null) {
                mtProxy.onAddObject(XmlFunctions.serializeToString((Element)newChild));

            }

        } catch (XmlChildIndexException xe) {
            throw xe;
        } catch (Exception ex) {
            // Non-numeric positions are bound as named children through XmlNodeMap.
            XmlNodeMap nodeMap = new XmlNodeMap(this);
            nodeMap.bindName(Cast._String(pos), val);
        }
    }

    /**
     * Resets only the first node: a Document becomes a fresh empty document and tracked memory is
     * reset, while an Element is replaced in its parent by an empty element of the same name,
     * dropping children and attributes. An empty list is left as is.
     */
    protected void clear() {
        if (nodes.size() == 0)
            return;

        Node node = getFirstNode();
        if (node instanceof Document){
            node = XmlFunctions.documentNew();
            nodes.set(0, node);
            if ( mtProxy != null ) {
                mtProxy.resetMemory();
            }
        } else if (node instanceof Element) { 
            Document doc = node.getOwnerDocument();
            Node newNode = doc.createElement(node.getNodeName());
            Node parent = node.getParentNode();
            try {
                parent.replaceChild(newNode, node);
                nodes.set(0, newNode);
                if (mtProxy != null) {
                    mtProxy.onRemoveObject(XmlFunctions.serializeToString((Element)node));
                    mtProxy.onAddObject(XmlFunctions.serializeToString((Element)newNode));
                }
            }catch (java.io.IOException e) { }
        }

    }

    public int getScopeType() {
        return -1;
    }


    public MemoryTrackerProxy getMemoryTrackerProxy() {
        return mtProxy;
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
       mtProxy = mtp;
    }

    public Iterator valuesIterator() {
        // The single value is the serialized text of this list.
        ArrayList list = new ArrayList();
        list.add(this.toString());
        return(list.iterator());
    }

    /**
     * Copies only the first node. A Document has each child except its DocumentType imported
     * deeply into a new document; any other node is deep-cloned. The copy keeps the case flag but
     * has no tracker.
     */
    public XmlNodeList Duplicate() {
        if (nodes.isEmpty())
            return new XmlNodeList(new Vector(), isCaseSensitive);
        Node node = getFirstNode();
        if(node instanceof Document){
        	Document dup =XmlFunctions.documentNew();
        	NodeList children=node.getChildNodes();
        	for(int i=0;i<children.getLength();i++){
        		Node kid=children.item(i);
        		if(kid instanceof DocumentType)
        			continue;
        		kid=dup.importNode(kid,true);
        		dup.appendChild(kid);
                   
        	}
        	node=dup;
        }
        else
            node = node.cloneNode(true);
        return new XmlNodeList(node, isCaseSensitive);
    }

    public Object get(int idx) {
        // Unlike getNodeList, always builds a new wrapper, even for index 0 of a one-node list.
        return new XmlNodeList(getNode(idx), isCaseSensitive);
    }

    public Object remove(int idx) {
        // The node is detached from its DOM parent before leaving the vector; the raw removed
        // Node, not a wrapper, is returned.
        Node n = getNode(idx);
        Node pn = n.getParentNode();
        pn.removeChild(n);
        Object oldObj = nodes.remove(idx);

         try {
            if (mtProxy != null) {
                mtProxy.onRemoveObject(XmlFunctions.serializeToString((Element)oldObj));
            }
         }catch (java.io.IOException e) { }
        return oldObj;
    }

    public String toString() {


        // Both serialization paths swallow their errors, so the result can be null when both fail.
        return (String) java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
			
			public Object run() {	

				String retval = null;
				try{
					retval = SerializeToString();
				} catch ( Throwable e ){
				}
				try {
					// fall back to an identity transform when serialization failed
					if (retval == null) {

						TransformerFactory tFactory = XmlUtils.getSecureTransformerFactory();

						Transformer transformer = tFactory.newTransformer();
						Node dom = getNode(0);
						
						if (dom instanceof Document){
							Document xmldom = (Document)dom; 
							DocumentType doctype = xmldom.getDoctype(); 
							// Copying the system and public ids into output properties keeps the
							// DOCTYPE declaration in the transformed text.
							if (doctype != null) {
								if (doctype.getSystemId() != null)
									transformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
								if (doctype.getPublicId() != null)
									transformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
							}
						}
						DOMSource source = new DOMSource(getNode(0));

						StringWriter writer = new StringWriter();
						StreamResult result = new StreamResult(writer);
						transformer.transform(source, result);

						retval = writer.toString();
					}

				} catch (Exception e) {
				}

				return retval;
			}
        }
        );


    }


    /**
     * The cast to Document throws for element nodes, which sends toString to the transformer
     * fallback.
     */
    private String SerializeToString() throws Throwable{

      Node dom = getNode(0);
                    String retval = null;
                    org.apache.xml.serialize.OutputFormat format = new org.apache.xml.serialize.OutputFormat();
                    StringWriter writer = new StringWriter();
                    org.apache.xml.serialize.XMLSerializer serializer =   new org.apache.xml.serialize.XMLSerializer(writer, format);
                    serializer.serialize((Document)dom);                   
                    retval = writer.toString();
                    return retval;


    }




    /**
     * Returns the live backing vector, not a copy.
     */
    public List getNodesList(){
        return nodes;
    }

	public XmlNodeList clone() {
		
		if (nodes.isEmpty())
			return new XmlNodeList(new Vector(), this.isCaseSensitive);
		// Shallow: cloneNode(false) copies the first node without its children, unlike Duplicate's
		// deep copy.
		return new XmlNodeList(this.getFirstNode().cloneNode(false), this.isCaseSensitive);
	}

}
