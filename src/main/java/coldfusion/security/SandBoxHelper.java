/*
 * Narrows a sandbox list to the permission entries of one class by an exact, case-sensitive match
 * on CLASS. A null list gives an empty list, which callers loop over without a check.
 */
package coldfusion.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads sandbox permission entries: maps with CLASS (the permission class name), TARGET and ACTION.
 */
class SandBoxHelper {

    private static final String KLASS = "CLASS";

    private SandBoxHelper() {
    }

    /**
     * The entries of sandboxes whose CLASS is klass, in their order; entries of other kinds and
     * values that are not maps are skipped.
     */
    static List findSecuritySettings(List sandboxes, String klass) {
        List result = new ArrayList();
        if (sandboxes == null) {
            return result;
        }
        for (Object entry : sandboxes) {
            // klass is the receiver of equals, so it must not be null.
            if (entry instanceof Map && klass.equals(((Map) entry).get(KLASS))) {
                result.add(entry);
            }
        }
        return result;
    }
}
