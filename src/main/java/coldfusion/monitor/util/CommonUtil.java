/*
 * Two independent static tests with no shared state.
 */
package coldfusion.monitor.util;

import coldfusion.filter.FusionContext;

/**
 * Small checks shared by the monitor and the compiler.
 */
public class CommonUtil {

    /**
     * True for the name "null" in any letter case, which stands for a null value when null
     * support is on.
     */
    public static boolean checkNullKey(String key) {
        // A null key gives false.
        return key != null && key.equalsIgnoreCase("null");
    }

    /**
     * True when the thread is not running a CFML page: the call came from the server's own Java
     * code, outside any request the monitor follows.
     */
    public static boolean isInternalCall() {
        FusionContext fc = FusionContext.getCurrent();
        // Either a missing FusionContext or one without a pageContext counts as internal.
        return fc == null || fc.pageContext == null;
    }
}
