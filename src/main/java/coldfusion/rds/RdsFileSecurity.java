/*
 * Both helpers are static and stateless. resolveCanonical applies normalizeDriveLetter before both
 * its absolute-path test and its canonicalization.
 */
package coldfusion.rds;

import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;

/**
 * Turns the paths that RDS requests name into the files the handlers check and use, so that a
 * sandbox check and the file access that follows it see the same file.
 */
public final class RdsFileSecurity
{
    private RdsFileSecurity()
    {
    }

    /**
     * The canonical file of an absolute path (links and "..", "." resolved). A relative path, which
     * would depend on the server's working folder, or a path holding a NUL character, throws.
     */
    public static File resolveCanonical(String path) throws IOException
    {
        // A null path is rejected before normalizeDriveLetter or File sees it. The message shows
        // the path HTML-encoded, or "null" when there is none.
        if (path == null || path.indexOf('\0') >= 0 || !new File(normalizeDriveLetter(path)).isAbsolute())
            throw new IOException(RB.getString(RdsServlet.class, "NotAbsolutePath",
                    coldfusion.security.ESAPIUtils.encodeForHTMLFilePath(String.valueOf(path))));
        // Symbolic links are followed, so callers' checks see the file's real location, not the
        // path text.
        return new File(normalizeDriveLetter(path)).getCanonicalFile();
    }

    /** Upper-cases a leading drive letter ("c:\dir" becomes "C:\dir"); other paths are unchanged. */
    public static String normalizeDriveLetter(String path)
    {
        // "c:\dir" has ':' at index 1 and a letter at index 0, so it becomes "C:\dir". "/c:" and
        // "c" fail the test and are returned unchanged.
        if (path != null && path.length() >= 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)))
            return Character.toUpperCase(path.charAt(0)) + path.substring(1);
        return path;
    }
}
