/*
 * Tests ObjectDuplicator's deep copy directly and through duplicate() on pages. The copy keeps the
 * struct's kind and its key order. It copies a value shared by two keys only once and redirects a
 * self-reference to the copy. Mutating the copy leaves the original untouched, and a duplicated
 * component has its own variables scope.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectDuplicatorTest {

    @Test
    void deepCopyKeepsKindsAndSharedReferences() throws Exception {
        // The sorted struct orders its keys as text, descending.
        Map sorted = StructUtils.StructNewSorted("text", "desc", false);
        Array inner = new Array();
        inner.add("x");
        sorted.put("a", inner);
        sorted.put("b", inner);
        // The struct holds itself, so the copy must handle the cycle.
        sorted.put("self", sorted);

        Map copy = (Map) ObjectDuplicator.duplicate(sorted);
        assertTrue(copy instanceof StructSorted);
        // Descending text order puts self before b, and b before a.
        assertEquals(List.of("self", "b", "a"), List.copyOf(copy.keySet()));
        assertNotSame(inner, copy.get("a"));
        // The list shared by a and b is copied once and both keys point to that one copy; self
        // points to the copy, not the original.
        assertSame(copy.get("a"), copy.get("b"));
        assertSame(copy, copy.get("self"));

        ((List) copy.get("a")).add("y");
        // Adding "y" through the copy leaves the original inner list at 1 item.
        assertEquals(1, inner.size());

        // a Java map whose keys are no strings
        assertEquals("one", ((Map) ObjectDuplicator.duplicate(new java.util.HashMap(Map.of(1, "one")))).get("1"));
    }

    /** duplicate() on a page: deep copies that keep shared references, kinds and components. */
    @Test
    void duplicateFromAPage() throws Exception {
        PageRunner.write("duplicate/Person.cfc", "component accessors='true' { property name='name'; }");
        // Trace: d.a and d.b share one copy, so setting d.a.n to 2 shows through d.b.n while
        // inner.n stays 1. c is a separate Person, so p keeps Ann. The ordered struct sorted by
        // text, descending, lists its keys as B,A.
        String page = "<cfscript>inner = {n: 1}; s = {a: inner, b: inner}; d = duplicate(s); d.a.n = 2;"
                + "p = new Person(); p.setName('Ann'); c = duplicate(p); c.setName('Bob');"
                + "sorted = structNew('ordered', 'text', 'desc'); sorted.a = 1; sorted.b = 2;"
                + "writeOutput(inner.n & '|' & d.b.n & '|' & p.getName() & '/' & c.getName() & '|' & structKeyList(duplicate(sorted)));"
                + "</cfscript>";
        assertEquals("1|2|Ann/Bob|B,A", PageRunner.page("duplicate/duplicate.cfm", page).trim());
    }

    /** The copy's functions change the copy's variables, not the original's. */
    @Test
    void duplicateOfAComponentHasItsOwnVariables() throws Exception {
        // Trace: c is incremented once, to 1. d starts as a copy of c at 1 and is incremented
        // twice, to 3, while c stays at 1.
        PageRunner.write("duplicate/Counter.cfc", "component { variables.n = 0; function inc() { n++; return this; } function get() { return n; } }");
        assertEquals("1 3", PageRunner.page("duplicate/counter.cfm", "<cfscript>c = new Counter().inc(); d = duplicate(c).inc().inc();"
                + "writeOutput(c.get() & ' ' & d.get());</cfscript>").trim());
    }
}
