/*
 * Tests ListFunc's list functions directly: appending, counting with and without empty items,
 * sorting, duplicates, filtering, and setting or getting past the end of the list. The page test
 * then calls the same functions by name, as string members and with callbacks, and checks the
 * messages for a bad index and an unknown sort type.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ListFuncTest {

    @Test
    void appendsToListAndArray() {
        assertEquals("a,b,c", ListFunc.ListAppend("a,b", "c", ","));
        // Appending to an empty list gives the item alone, with no leading delimiter.
        assertEquals("c", ListFunc.ListAppend("", "c", ","));

        Array array = ListFunc.ListToArray("a,b", ",");
        // ArrayAppend changes the array it is given: the original has 3 items afterwards.
        List result = ArrayUtil.ArrayAppend(array, "c");
        assertEquals(List.of("a", "b", "c"), result);
        assertEquals(3, array.size());
    }

    @Test
    void listFunctionsAndIndexPastTheEnd() {
        // The empty item between ";;" is skipped by default and counted when includeEmpty is true,
        // giving 3 and then 4.
        assertEquals(3, ListFunc.ListLen("x;;y;z", ";"));
        assertEquals(4, ListFunc.ListLen("x;;y;z", ";", true));
        // A numeric sort gives 1,2,10, where a text sort would put 10 before 2.
        assertEquals("1,2,10", ListFunc.ListSort("10,2,1", "numeric", "asc", ",", false, false));
        // Each duplicated item is reported once, in the order it first repeats: a, then c.
        assertEquals("a|c", ListFunc.ListGetDuplicates("a|b|a|c|c", "|", false, false));
        assertEquals("bb;cc", ListFunc.ListFilter("a;bb;cc", (java.util.function.Predicate<Object>) v -> ((String) v).length() > 1, ";", false));
        // with an empty delimiter the whole string is the one item; an item past the end is no item
        assertEquals("x", ListFunc.ListSetAt("abc", 1, "x", "", false));
        // Index 3 is past the end of the 2-item list and throws even when empty items count.
        assertThrows(InvalidListIndexException.class, () -> ListFunc.ListSetAt("a,b", 3, "x", ",", true));

        InvalidListIndexException e = assertThrows(InvalidListIndexException.class,
                () -> ListFunc.ListGetAt("a,b,c", 4, ",", false));
        // The exception records the index that was requested.
        assertEquals(4, e.index);
    }

    /** List functions by name, as string members and with callbacks. */
    @Test
    void listFunctionsFromAPage() throws Exception {
        // Trace: listFind('c') is 3. listReduce joins b, a and c into 'bac'. listQualify wraps
        // each item in '*'. listLen gives 3 or 4 for 'x;;y;z' depending on includeEmpty, as in the
        // direct test.
        String page = "<cfscript>l = 'b,a,c';"
                + "out = [listLen(l), l.listLen(), listAppend(l, 'd'), listSort(l, 'text', 'desc'), l.listFind('c'),"
                + " listMap(l, function(x) { return x & x; }), listFilter(l, function(x) { return x != 'a'; }),"
                + " listReduce(l, function(acc, x) { return acc & x; }, ''), listLen('x;;y;z', ';'),"
                + " listLen('x;;y;z', ';', true), listSort('10,2,1', 'numeric'), listQualify(l, '*')];"
                + "try { listGetAt('a,b,c', 4); } catch (any e) { out.append(e.message); }"
                + "try { listSort(l, 'sideways'); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        assertEquals("3|3|b,a,c,d|c,b,a|3|bb,aa,cc|b,c|bac|3|4|1,2,10|*b*,*a*,*c*"
                + "|Invalid list index 4 in ListGetAt.|The sort type sideways is not valid.",
                PageRunner.page("lists/lists.cfm", page).trim());
    }
}
