/*
 * Tests XmlNodeList, the type through which pages see an XML document. Elements are read as maps
 * of named children and Xml* keys, and child lists are indexed from 1 by ArrayGet and ArraySet.
 * Every change made through a list or map is checked in the document's own text via toString. The
 * document parsed at the start is changed step by step, so each assertion depends on the ones
 * before it.
 */
package coldfusion.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Cast;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A small XML document as pages see it: elements as structs, children by name and 1-based
 * position, replaced, removed and duplicated, written back as text.
 */
class XmlNodeListTest
{
    /**
     * Gives the struct view of a document or element, through which children and Xml* keys are
     * read and set.
     */
    private static Map map(Object xml)
    {
        return Cast._Map(xml);
    }

    @Test
    void childrenSetRemoveDuplicate()
    {
        XmlNodeList doc = Cast._Xml("<shelf><book id='1'>Dune</book><book id='2'>Emma</book><note>lent</note></shelf>");
        // The root is found as "SHELF" here and as "shelf" later, so names are matched without
        // regard to case.
        XmlNodeList shelf = (XmlNodeList) map(doc).get("SHELF");
        XmlNodeList books = (XmlNodeList) map(shelf).get("book");
        assertEquals(2, books.getLength());
        // ArrayGet takes the position as text or as a number, counting from 1, so 2 is Emma.
        assertEquals("Emma", map(books.ArrayGet("2")).get("XmlText"));
        // The attribute written as id is read back under "ID".
        assertEquals("2", ((Map) map(books.ArrayGet(2)).get("XmlAttributes")).get("ID"));
        // the harmless mistake: a child position past the end
        XmlChildIndexException e = assertThrows(XmlChildIndexException.class, () -> books.ArrayGet(3));
        // The exception carries the asked position (3) and the list's size (2).
        assertEquals(3, e.index);
        assertEquals(2, e.size);

        XmlNodeList children = (XmlNodeList) map(shelf).get("XmlChildren");
        // Creates a new book element in doc, not yet placed in the tree.
        XmlNodeList fresh = new XmlNodeList(doc, "book");
        map(fresh).put("XmlText", "Ulysses");
        // ArraySet counts from 1, so the new book replaces Dune. remove(int) counts from 0, so
        // remove(2) takes the third child, note, leaving Ulysses and Emma.
        children.ArraySet(1, fresh, false);
        Object removed = children.remove(2);
        assertEquals("note", ((org.w3c.dom.Node) removed).getNodeName());
        List all = Cast._List(map(shelf).get("XmlChildren"));
        assertEquals(2, all.size());
        assertEquals("Ulysses", map(all.get(0)).get("XmlText"));

        // The change to the copy leaves doc untouched, as the text check below shows both books
        // still in doc.
        XmlNodeList copy = doc.Duplicate();
        map(map(copy).get("shelf")).remove("book");
        assertNull(map(map(copy).get("shelf")).get("book"));
        String text = doc.toString();
        // The new book has no attribute. Emma's id is written back with double quotes.
        assertTrue(text.contains("<book>Ulysses</book><book id=\"2\">Emma</book></shelf>"), text);
        assertFalse(text.contains("note"), text);
        // An element name starting with a digit and containing a space is refused when the element
        // is created.
        assertThrows(XmlInvalidIdentifierException.class, () -> new XmlNodeList(doc, "1bad name"));

        // an element of another document replaces the child, not nests in it
        XmlNodeList other = (XmlNodeList) map(map(Cast._Xml("<x><book>Kim</book></x>")).get("x")).get("book");
        // Position 2 is Emma, which is replaced by the imported Kim element.
        children.ArraySet(2, other, false);
        assertTrue(doc.toString().contains("<book>Ulysses</book><book>Kim</book></shelf>"), doc.toString());
        // the list holds the element set, so a second set by the same position replaces it again
        children.ArraySet(2, new XmlNodeList(doc, "map"), false);
        assertEquals("map", map(children.ArrayGet(2)).get("XmlName"));
        assertTrue(doc.toString().contains("<book>Ulysses</book><map/></shelf>"), doc.toString());
        // an insert past the end is refused before the document changes
        assertThrows(XmlChildIndexException.class, () -> Cast._List(children).add(5, new XmlNodeList(doc, "x")));
        assertFalse(doc.toString().contains("<x/>"), doc.toString());
        // A root with no children gives an empty child list, and its duplicate is empty too.
        XmlNodeList none = (XmlNodeList) map(map(Cast._Xml("<r/>")).get("r")).get("XmlChildren");
        assertEquals(0, none.Duplicate().size());
        // XmlText set on an element holding CDATA replaces that text too
        Map note = map(map(Cast._Xml("<note><![CDATA[old]]></note>")).get("note"));
        note.put("XmlText", "new");
        assertEquals("new", note.get("XmlText"));
    }
}
