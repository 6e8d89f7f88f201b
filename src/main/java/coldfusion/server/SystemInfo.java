/*
 * Answers one question about the host operating system from JVM system properties.
 */
package coldfusion.server;

import java.util.Locale;

/**
 * Facts about the machine the server runs on.
 */
public final class SystemInfo
{
    private SystemInfo()
    {
    }

    public static boolean isWindows()
    {
        // A missing os.name gives false; Locale.ROOT stops the default locale from changing how
        // the name is lower-cased.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
