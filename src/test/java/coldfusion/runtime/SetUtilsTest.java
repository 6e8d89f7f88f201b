/*
 * Checks the set runtime two ways: directly through SetUtils and the CFSet kinds, and through CFML
 * pages run by PageRunner that call the same set functions and member functions. The Java tests
 * build ordered and case-insensitive sets and compare their iteration order after union,
 * intersection and difference. The page tests compare one joined output string, so every value and
 * error message must appear in exactly the order the script appends them.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SetUtilsTest {

    @Test
    void setKindsAndOperations() {
        CFSet ordered = SetUtils.SetNewOrdered();
        // The second "a" is dropped and the first one keeps its place, so iteration gives c, a, b.
        ordered.addAll(List.of("c", "a", "b", "a"));
        assertEquals(List.of("c", "a", "b"), List.copyOf(SetUtils.setValues(ordered)));

        CFSet noCase = new CFSetCaseInsensitive();
        noCase.add("Apple");
        // A value that differs only in case counts as already present, so add returns false and
        // the stored spelling stays "Apple".
        assertFalse(noCase.add("APPLE"));
        assertTrue(SetUtils.SetHas(noCase, "apple"));
        assertEquals(List.of("Apple"), List.copyOf(noCase));

        CFSet other = new CFSetOrdered();
        other.addAll(List.of("b", "d"));
        // Union keeps the left set's order and then appends the right set's new elements: c, a, b
        // from ordered, then d, since b is already there.
        assertEquals(List.of("c", "a", "b", "d"), List.copyOf(SetUtils.union(ordered, other)));
        assertEquals(List.of("b"), List.copyOf(SetUtils.intersection(ordered, other)));
        // Difference keeps the left set's order and drops b, the only element the two sets share.
        assertEquals(List.of("c", "a"), List.copyOf(SetUtils.difference(ordered, other)));
    }

    @Test
    void operandThatIsNotASet() {
        SetUtils.SetTypeException e = assertThrows(SetUtils.SetTypeException.class,
                () -> SetUtils.union(SetUtils.SetNew(), List.of("a")));
        // classname carries the type of the operand that is not a set; contains is used because
        // List.of returns a List implementation class.
        assertTrue(e.classname.contains("List"));
    }

    /** Set functions and kinds from a page, with the same sets as setKindsAndOperations. */
    @Test
    void setFunctionsFromAPage() throws Exception {
        String page = "<cfscript>st = setNew('ordered'); st.add('c'); st.add('a'); st.add('b'); setAdd(st, 'a');"
                + "other = setNew('ordered'); other.add('b'); other.add('d');"
                + "ci = setNew('caseInsensitive'); ci.add('Apple');"
                + "out = [st.count(), setToList(st), setUnion(st, other).toList(), st.intersection(other).toList(),"
                + " setDifference(st, other).toList(), ci.add('APPLE'), ci.has('apple'),"
                + " setSome(st, function(x) { return x == 'b'; }), st.map(function(x) { return x & x; }).toList(), len(st)];"
                + "try { setUnion(st, ['a']); } catch (any e) { out.append(e.message); }"
                + "try { setNew('sorted'); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        // Traced: count is 3 because setAdd of a second "a" is ignored, ci.add('APPLE') gives NO,
        // setSome finds "b", and map doubles each string; the two caught messages come last.
        assertEquals("3|c,a,b|c,a,b,d|b|c,a|NO|YES|YES|cc,aa,bb|3"
                + "|A value of type coldfusion.runtime.Array cannot be used as a set.|The set type sorted is not supported.",
                PageRunner.page("sets/sets.cfm", page).trim());
    }

    /** isSet from a page. */
    @Test
    void isSetFromAPage() throws Exception {
        assertEquals("YES|NO", PageRunner.page("sets/isset.cfm",
                "<cfscript>writeOutput(isSet(setNew()) & '|' & isSet([1]));</cfscript>").trim());
    }
}
