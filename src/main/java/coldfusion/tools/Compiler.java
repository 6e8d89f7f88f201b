/*
 * Gives the source path a compiled page records. When the build path system property is set, paths
 * below that folder are made relative to it; any other path passes through unchanged.
 */
package coldfusion.tools;

import java.io.File;

/**
 * Settings of the page compiler that depend on how the server was built.
 */
public final class Compiler
{
    /**
     * The folder the bundled administrator pages were compiled from, given by this system
     * property when they are precompiled.
     */
    static final String BUILD_PATH = "coldfusion.compiler.buildpath";

    private Compiler()
    {
    }

    /**
     * The path a compiled page records as its source: for a page below the build folder of the
     * bundled administrator pages, its path relative to that folder (starting with the
     * separator); any other path as it is.
     */
    public static String removeAndGetBuildPathIfAdminPage(String pagePath)
    {
        String buildPath = System.getProperty(BUILD_PATH);
        if (pagePath == null || buildPath == null || buildPath.length() == 0)
            return pagePath;
        String root = new File(buildPath).getAbsolutePath();
        // Trimming a trailing separator keeps the prefix test from looking for a doubled
        // separator.
        if (root.endsWith(File.separator))
            root = root.substring(0, root.length() - 1);
        // Requiring a separator after root stops a root of /build from matching /build2/x.cfm; the
        // result keeps that separator, so /build/admin/a.cfm becomes /admin/a.cfm.
        if (pagePath.startsWith(root + File.separator))
            return pagePath.substring(root.length());
        return pagePath;
    }
}
