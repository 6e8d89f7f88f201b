/*
 * Checks folders under the server root's bundles folder; nothing is loaded or cached, so each call
 * sees the folders as they are now.
 */
package coldfusion.server.felix;

import coldfusion.server.CFService;

import java.io.File;

/**
 * Which optional modules (packages of tags and functions such as pdf, image or spreadsheet) are
 * installed: a module is installed when the server's bundles folder holds a folder of its name,
 * and a given version of it when that folder holds a folder of the version's name.
 */
public final class FelixUtil
{
    private FelixUtil()
    {
    }

    /** True when the module (in any version when version is null) is installed. */
    public static boolean installed(String module, String version)
    {
        // Names with a slash, a backslash or .. are answered false before any path is built, as
        // are null and empty names.
        if (module == null || module.isEmpty() || module.contains("/") || module.contains("\\") || module.contains(".."))
            return false;
        // CFService.getPath() is joined to bundles with no separator added here.
        File dir = new File(CFService.getPath() + "bundles", module);
        if (!dir.isDirectory())
            return false;
        // The version is refused on the same characters; example: module pdf and version 2 give
        // true only when bundles/pdf/2 is a folder.
        return version == null || (!version.contains("/") && !version.contains("\\") && !version.contains("..")
                && new File(dir, version).isDirectory());
    }
}
