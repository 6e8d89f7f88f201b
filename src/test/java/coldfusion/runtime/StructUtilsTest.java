/*
 * Checks the struct kinds that StructUtils builds (case-insensitive, ordered, sorted,
 * case-sensitive), its search functions over a plain Java map, and that mapping keeps the struct's
 * kind. The last two tests run CFML pages through PageRunner and compare one joined output string.
 * There, keys written in literal or dot syntax come back upper-cased while keys passed as strings
 * keep their case, which the expected strings depend on.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructUtilsTest {

    @Test
    void structKinds() {
        Map plain = StructUtils.StructNew();
        plain.put("Name", "x");
        // A plain struct looks keys up without regard to case, so "Name" is found as "NAME" and
        // "name".
        assertEquals("x", plain.get("NAME"));
        assertTrue(plain.containsKey("name"));

        Map ordered = StructUtils.StructNewOrdered();
        ordered.put("z", 1);
        ordered.put("a", 2);
        ordered.put("m", 3);
        // An ordered struct lists keys in insertion order, not alphabetical order.
        assertEquals("z,a,m", StructUtils.StructKeyList(ordered));

        Map sorted = StructUtils.StructNewSorted("numeric", "desc", false);
        sorted.put("2", "b");
        sorted.put("10", "c");
        sorted.put("1", "a");
        // Numeric comparison puts 10 first in descending order; comparing as text would give 2,
        // 10, 1.
        assertEquals("10,2,1", StructUtils.StructKeyList(sorted));

        Map cased = StructUtils.CaseSensitiveStructNew();
        cased.put("a", 1);
        cased.put("A", 2);
        // A case-sensitive struct keeps "a" and "A" as two keys, and "A" reads back 2, not 1.
        assertEquals(2, cased.size());
        assertEquals(2, cased.get("A"));

        // a Java map with other keys, and a primitive array in a struct
        Map java = new java.util.HashMap(Map.of(1, "one", "n", new int[] {7}));
        // The Integer key 1 is found through its value "one", and its path is the key after a dot.
        assertEquals(".1", ((Map) StructUtils.StructFindValue(java, "one", "all").get(0)).get("path"));
        // With no matching key the result is an empty list, not null.
        assertEquals(0, StructUtils.StructFindKey(java, "x", "all").size());
    }

    @Test
    void invalidSortAndCopiesKeepTheirKind() {
        assertThrows(InvalidStructSortTypeException.class, () -> StructUtils.StructNewSorted("alphabetic", "asc", false));
        assertThrows(InvalidOrderTypeException.class, () -> StructUtils.StructNewSorted("text", "up", false));

        Map ordered = StructUtils.StructNewOrdered();
        ordered.put("b", 1);
        ordered.put("a", 2);
        // The cast gives the lambda the BiFunction type; each value is multiplied by 10.
        Map mapped = StructUtils.StructMap(ordered, (java.util.function.BiFunction<Object, Object, Object>) (k, v) -> (Integer) v * 10);
        // The result is again ordered, so keys keep the b, a insertion order and a maps to 2 * 10
        // = 20.
        assertTrue(mapped instanceof StructOrdered);
        assertEquals(List.of("b", "a"), List.copyOf(mapped.keySet()));
        assertEquals(20, mapped.get("a"));
    }

    /** Struct functions and the ordered, sorted and case-sensitive kinds from a page. */
    @Test
    void structFunctionsFromAPage() throws Exception {
        String page = "<cfscript>s = {b: 2, a: 1}; s.insert('c', 3);"
                + "out = [s.keyExists('a'), structKeyExists(s, 'z'), structCount(s), listSort(structKeyList(s), 'textnocase'),"
                + " structMap(s, function(k, v) { return v * 10; }).c, s.some(function(k, v) { return v > 2; }),"
                + " arrayToList(structSort(s, 'numeric', 'desc'))];"
                + "o = structNew('ordered'); o.z = 1; o.y = 2; o.x = 3; out.append(structKeyList(o));"
                + "sorted = structNew('ordered', 'text', 'desc'); sorted.b = 1; sorted.c = 2; sorted.a = 3;"
                + "out.append(structKeyList(sorted));"
                + "cs = structNew('casesensitive'); cs['a'] = 1; cs['A'] = 2; out.append(cs.count());"
                + "try { s.insert('a', 9); } catch (any e) { out.append(e.message); }"
                + "try { structNew('ordered', 'alphabetic'); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        // Traced: s holds B, A from the literal and c from insert, so sorted keys read A,B,c; c
        // maps to 30; some is YES since 3 > 2; the numeric descending sort gives c,B,A. The dot
        // keys Z,Y,X keep insertion order, C,B,A is the text descending order, and cs keeps a and
        // A as two keys. Inserting the existing key a and using the sort type alphabetic give the
        // two messages.
        assertEquals("YES|NO|3|A,B,c|30|YES|c,B,A|Z,Y,X|C,B,A|2"
                + "|The key a already exists in the struct.|The sort type alphabetic is not valid.",
                PageRunner.page("structs/structs.cfm", page).trim());
    }

    /** A parallel form given without its thread count. */
    @Test
    void parallelFormWithoutThreadCountFromAPage() throws Exception {
        // The third argument true asks for parallel filtering with no thread count; only b passes
        // v > 1 and its literal key prints upper-cased.
        assertEquals("B", PageRunner.page("structs/parallel.cfm", "<cfscript>writeOutput(structKeyList("
                + "structFilter({a: 1, b: 2}, function(k, v) { return v > 1; }, true)));</cfscript>").trim());
    }
}
