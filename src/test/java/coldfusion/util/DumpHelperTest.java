/*
 * Tests DumpHelper, which supplies what cfdump shows of Java objects. Account implements
 * CFDumpable, so its own label and metadata are returned, while a plain String gives null for
 * both. The same class checks the reflective helpers: public methods and fields sorted by name, a
 * method's printed signature, the internal-package test and the superclass lookup.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * What cfdump shows of Java objects: a CFDumpable's own label and metadata, and the public
 * members of a class, sorted by name.
 */
class DumpHelperTest
{
    /**
     * Declares zeta before alpha, so the sorted field list proves ordering by name rather than by
     * declaration.
     */
    public static class Account implements CFDumpable
    {
        public int zeta;
        public String alpha;

        public Object getMetadata()
        {
            return Map.of("owner", "ann");
        }

        public String getLabel()
        {
            return "Account";
        }

        /**
         * A primitive and a two-dimensional array parameter exercise how getMethodSignature prints
         * type names.
         */
        public void deposit(long amount, String[][] notes)
        {
            alpha = notes.length + ":" + amount;
        }
    }

    @Test
    void dumpsObjectsAndMembers() throws Exception
    {
        Account account = new Account();
        assertEquals("Account", DumpHelper.getLabel(account));
        assertEquals(Map.of("owner", "ann"), DumpHelper.getMetaData(account));
        // without the FTP module, an ordinary object has neither
        assertNull(DumpHelper.getLabel("text"));
        assertNull(DumpHelper.getMetaData("text"));

        // Only the three methods Account declares come back, sorted. Methods inherited from Object
        // are not in the expected array.
        String[] names = Arrays.stream(DumpHelper.getPublicClassMethods(Account.class)).map(Method::getName).toArray(String[]::new);
        assertArrayEquals(new String[] { "deposit", "getLabel", "getMetadata" }, names);
        Method deposit = Account.class.getMethod("deposit", long.class, String[][].class);
        // A primitive prints by its keyword and an array as its component class name followed by
        // one [] per dimension.
        assertEquals("deposit(long, java.lang.String[][])", DumpHelper.getMethodSignature(deposit));
        assertArrayEquals(new String[] { "alpha", "zeta" },
                Arrays.stream(DumpHelper.getAllFields(Account.class)).map(f -> f.getName()).toArray());

        // coldfusion.utilities.X starts with the same letters as coldfusion.util but is not in
        // that package, and is not counted as internal.
        assertTrue(DumpHelper.isInternalCFClass("coldfusion.util.DumpHelper"));
        assertFalse(DumpHelper.isInternalCFClass("coldfusion.utilities.X"));
        // Account's superclass is Object, for which null comes back.
        assertNull(DumpHelper.getSuperClass(Account.class));
    }
}
