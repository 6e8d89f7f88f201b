/*
 * Exercises ArrayUtil's array functions in two ways: directly from Java with java.util.function
 * callbacks, and from CFML pages run by PageRunner that call them by name and as members. It
 * checks the results and that non-mutating calls leave the source unchanged. It also covers the
 * parallel forms with and without a thread count, typed and multi-dimensional arrays, and the
 * exception or page message each misuse produces.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArrayUtilTest {

    /**
     * Builds an Array by appending each value in order with ArrayAppend.
     */
    private static Array of(Object... values) {
        Array a = new Array();
        for (Object v : values) {
            ArrayUtil.ArrayAppend(a, v);
        }
        return a;
    }

    @Test
    void arrayFunctionsWithJavaCallbacks() {
        Array a = of(3, 1, 2);
        assertEquals(List.of(6, 2, 4), ArrayUtil.ArrayMap(a, (Function<Object, Object>) v -> (Integer) v * 2));
        assertEquals(List.of(3, 2), ArrayUtil.ArrayFilter(a, (Predicate<Object>) v -> (Integer) v > 1));
        // The true argument folds from the end: "" with 2 gives "2", then "21", then "213". A fold
        // from the front would give "312".
        assertEquals("213", ArrayUtil.ArrayReduce(a, (BinaryOperator<Object>) (x, y) -> "" + x + y, "", true));
        // Map, filter and reduce return new values and leave a as 3,1,2.
        assertEquals(List.of(3, 1, 2), a);

        ArrayUtil.ArraySort(a, "numeric", "desc");
        assertEquals(List.of(3, 2, 1), a);
        // ArraySum answers a double, 3+2+1 = 6.0, and index -1 counts from the end, giving the
        // last element, 1.
        assertEquals(6.0, ArrayUtil.ArraySum(a));
        assertEquals(1, ArrayUtil.ArrayGetAt(a, -1));
    }

    /**
     * The trailing 2 is the thread count. The predicate is true only on a daemon thread, so
     * keeping all three values means every call ran on one.
     */
    @Test
    void parallelFormsRunOnDaemonThreads() {
        // worker threads that aren't daemons would keep a Java caller's program from ending
        assertEquals(List.of(3, 1, 2), ArrayUtil.ArrayFilter(of(3, 1, 2), (Predicate<Object>) v -> Thread.currentThread().isDaemon(), 2));
    }

    @Test
    void mistakesAreReported() {
        Array a = of("b", "a");
        InvalidArrayIndexException pastEnd = assertThrows(InvalidArrayIndexException.class, () -> ArrayUtil.ArrayGetAt(a, 3));
        // The exception carries the requested index and the array's length, 3 and 2, as the page
        // message further down also shows.
        assertEquals(3, pastEnd.index);
        assertEquals(2, pastEnd.length);
        assertThrows(InvalidSortTypeException.class, () -> ArrayUtil.ArraySort(a, "alphabetic", "asc"));
        assertThrows(ValueNotNumericException.class, () -> ArrayUtil.ArraySum(a));
        // The failed sort and sum leave b,a as it was.
        assertEquals(List.of("b", "a"), a);
        assertThrows(InvalidArrayIndexException.class, () -> ArrayUtil.ArrayFirst(new Array()));
        assertThrows(InvalidArrayIndexException.class, () -> ArrayUtil.ArrayLast(new Array()));
        // Array indices start at 1, so 0 is out of range for ArraySwap, and ArraySet refuses a
        // start of -1.
        assertThrows(ArraySwapRangeException.class, () -> ArrayUtil.ArraySwap(a, 0, 1));
        assertThrows(ArraySetRangeException.class, () -> ArrayUtil.ArraySet(a, -1, 2, "x"));
        // The max and min of an empty array answer 0.0 rather than throwing.
        assertEquals(0.0, ArrayUtil.ArrayMax(new Array(), 2));
        assertEquals(0.0, ArrayUtil.ArrayMin(new Array(), 2));
        // With the extra true argument, a non-numeric value is skipped instead of raising, so 1
        // and 2 sum to 3.0.
        assertEquals(3.0, ArrayUtil.ArraySum(of(1, new String(""), 2), true));
    }

    @Test
    void plainJavaListsAndParallelMapOfAFunction() {
        // ArrayResize also accepts a plain java.util.List and pads it with null, so [1] becomes
        // [1, null, null].
        assertEquals(java.util.Arrays.asList(1, null, null), ArrayUtil.ArrayResize(new java.util.ArrayList<>(List.of(1)), 3));
        assertEquals(List.of(6, 2, 4), ArrayUtil.ArrayMap(of(3, 1, 2), (Function<Object, Object>) v -> (Integer) v * 2, 2));
    }

    @Test
    void typedAndMultiDimensionalArrays() {
        FastArray numbers = ArrayUtil.createArray(1, true, "numeric");
        assertTrue(numbers instanceof Array);
        // The numeric typed array accepts the numeric string "5" and rejects "five" with a
        // conversion error.
        ArrayUtil.ArrayAppend(numbers, "5");
        assertThrows(Cast.NumberConversionException.class, () -> ArrayUtil.ArrayAppend(numbers, "five"));

        // new Array(2) is two-dimensional: it accepts a nested array and refuses a scalar, and its
        // size stays 1.
        Array grid = new Array(2);
        ArrayUtil.ArrayAppend(grid, of(1, 2));
        assertThrows(ArrayGenericMultiDimException.class, () -> ArrayUtil.ArrayAppend(grid, "scalar"));
        assertEquals(1, grid.size());
    }

    /** A page calls the array functions by name and as members, with each kind of callback. */
    @Test
    void arrayFunctionsFromAPage() throws Exception {
        String page = "<cfscript>function twice(x) { return x * 2; }"
                + "a = [3, 1, 2]; arrayAppend(a, 4); a.append(5).prepend(0);"
                + "out = [a.toList(), arrayLen(a), a.sum(), arraySort(a, 'numeric', 'desc'), a.toList()];"
                + "out.append(arrayMap(a, twice).toList());"
                + "out.append(a.filter(function(x) { return x mod 2 == 0; }).toList());"
                + "out.append(arrayMap([' x ', 'y '], trim).toList());"
                + "out.append(arrayMap(a, function(x) { return x + 1; }, true, 2).toList());"
                + "out.append(a.reduce(function(sum, x) { return sum + x; }, 100)); out.append(a.at(-1));"
                + "b = ['b', 'a'];"
                + "try { b.at(3); } catch (any e) { out.append(e.message); }"
                + "try { arraySort(b, 'alphabetic'); } catch (any e) { out.append(e.message); }"
                + "try { b.setMetaData({}); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        // a becomes 0,3,1,2,4,5, with length 6 and sum 15. arraySort answers YES and sorts in
        // place to 5..0, so the later map, filter, parallel map and reduce all see that order. The
        // reduce from 100 gives 115, and at(-1) gives 0.
        assertEquals("0,3,1,2,4,5|6|15|YES|5,4,3,2,1,0|10,8,6,4,2,0|4,2,0|x,y|6,5,4,3,2,1|115|0"
                + "|The index 3 is out of range for an array of length 2.|The sort type alphabetic is not valid."
                + "|The function setMetaData cannot be used on a value of type coldfusion.runtime.Array.",
                PageRunner.page("arrays/arrays.cfm", page).trim());
    }

    /** A callback's own error from a parallel form, and a callback that is no function. */
    @Test
    void callbackErrorsFromAPage() throws Exception {
        String notAFunction = "Entity nope has an incorrect type for being called as a function.";
        // The parallel map and the struct each rethrow the callback's own MyErr type and message.
        // arrayEach with the string 'nope' fails the same way serially and in parallel, and
        // findAll needs a boolean from its callback.
        assertEquals("MyErr boom|MyErr boom|" + String.join("|", java.util.Collections.nCopies(2, notAFunction))
                + "|The function passed to ArrayFind must return a boolean value.",
                PageRunner.page("arrays/callbackErrors.cfm", "<cfscript>out = [];"
                + "boom = function() { throw(type = 'MyErr', message = 'boom'); };"
                + "try { arrayMap([1, 2], boom, true); } catch (MyErr e) { out.append(e.type & ' ' & e.message); }"
                + "try { structEach({a: 1}, boom, true); } catch (MyErr e) { out.append(e.type & ' ' & e.message); }"
                + "try { arrayEach([1], 'nope'); } catch (any e) { out.append(e.message); }"
                + "try { arrayEach([1], 'nope', true); } catch (any e) { out.append(e.message); }"
                + "try { arrayFindAll([1, 2], function(x) { return 'maybe'; }, true, 2); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>").trim());
    }

    /** A parallel form given without its thread count, by name and as a member. */
    @Test
    void parallelFormWithoutThreadCountFromAPage() throws Exception {
        // A true without a thread count still takes the parallel form: some finds 3, and findAll
        // gives positions 2 and 3, the values above 1.
        assertEquals("YES|2,3", PageRunner.page("arrays/parallel.cfm", "<cfscript>"
                + "writeOutput([1, 2, 3].some(function(x) { return x == 3; }, true) & '|'"
                + " & arrayFindAll([1, 2, 3], function(x) { return x > 1; }, true).toList());</cfscript>").trim());
    }
}
