/*
 * Checks the runtime's value conversions in two ways. The first calls Cast's static methods
 * directly and fixes their results, and the exceptions they throw for bad input. The second runs
 * CFML pages through PageRunner and fixes the messages a page's catch block sees. Each page
 * collects its results in an array and writes them joined with '|', so one string comparison
 * covers every case.
 */
package coldfusion.runtime;

import coldfusion.PageRunner;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CastTest {

    @Test
    void conversions() {
        // The exponent form "1e3" reads as 1000.0, and "-.5" reads as -0.5 even with no digit
        // before the point.
        assertEquals(1000.0, Cast._double("1e3"));
        assertEquals(-0.5, Cast._double("-.5"));
        assertTrue(Cast._boolean("yes"));
        // Boolean text takes forms beyond true/false: "yes" reads as true and "0" reads as false.
        assertFalse(Cast._boolean("0"));
        assertEquals(7, Cast._int("7"));
        assertEquals("YES", Cast._String(Boolean.TRUE));
        // The list a, b, a gives a set of size 2, so the repeated "a" is kept once.
        CFSet set = Cast._Set(List.of("a", "b", "a"));
        assertEquals(2, set.size());
        // A CFLong carries both its text and its long value; _Object yields the long, boxed to
        // match 7L.
        assertEquals(7L, Cast._Object(new CFLong("7", 7L)));
    }

    @Test
    void valuesThatDoNotConvert() {
        // Text that is only partly numeric is rejected whole, not parsed up to the letters, and
        // "NaN" is not taken as a number.
        assertThrows(Cast.NumberConversionException.class, () -> Cast._double("12abc"));
        assertThrows(Cast.NumberConversionException.class, () -> Cast._double("NaN"));
        assertThrows(RuntimeException.class, () -> Cast._boolean("maybe"));
    }

    /** A page's values converted where a number or boolean is wanted, and two that don't convert. */
    @Test
    void conversionsFromAPage() throws Exception {
        // Trace: '3' + 4 is 7, '1e3' + 0 is 1000 with no decimal part, 'yes' and true is YES, '0'
        // or false is NO, and listToArray('1,2', ',') has 2 items. The two try blocks then append
        // their error messages.
        String page = "<cfscript>out = ['3' + 4, '1e3' + 0, 'yes' and true, '0' or false, arrayLen(listToArray('1,2', ','))];"
                + "try { x = '12abc' * 2; } catch (any e) { out.append(e.message); }"
                + "try { if ('maybe') { x = 1; } } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        assertEquals("7|1000|YES|NO|2|The value 12abc cannot be converted to a number."
                + "|The value maybe cannot be converted to a boolean.",
                PageRunner.page("casts/cast.cfm", page).trim());
    }

    /** A function's missing return value where a boolean or a number is wanted reads as "", not the JVM's null text. */
    @Test
    void missingReturnValueConverted() throws Exception {
        String page = "<cfscript>function v() { } out = [];"
                + "try { if (v()) { x = 1; } } catch (any e) { out.append(e.message); }"
                + "try { x = v() + 1; } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        assertEquals("The value '' cannot be converted to a boolean.|The value '' cannot be converted to a number.",
                PageRunner.page("casts/missingreturn.cfm", page).trim());
    }

    /** toBinary of Base64 text from a page, and text that isn't Base64. */
    @Test
    void toBinaryFromAPage() throws Exception {
        // The expected 5 is the byte count of the decoded Base64 text; '@@@' is not Base64, so
        // toBinary raises the binary-data error.
        String page = "<cfscript>out = [arrayLen(toBinary('aGVsbG8='))];"
                + "try { toBinary('@@@'); } catch (any e) { out.append(e.message); }"
                + "writeOutput(out.toList('|'));</cfscript>";
        assertEquals("5|The value @@@ is not valid binary data.", PageRunner.page("casts/tobinary.cfm", page).trim());
    }
}
