/*
 * Records the files a translated page came from with their modification times, in two forms: one
 * page with a given time, or a list whose times are read at construction and whose first file
 * counts as the page.
 */
package coldfusion.compiler;

import java.io.File;
import java.util.List;

/**
 * The files a translated page was built from and their modification times at that moment; the
 * page is translated again when one of them changes.
 */
final class PageDependencyInfo
{
    /** The page itself, when only the page is tracked. */
    final File page;

    final long pageLastModified;

    /** All files the page depends on, or null when only the page is tracked. */
    final File[] dependency;

    /** The modification time of each dependency, in the same order. */
    final long[] lastModified;

    PageDependencyInfo(File page, long lastModified)
    {
        this.page = page;
        this.pageLastModified = lastModified;
        this.dependency = null;
        this.lastModified = null;
    }

    PageDependencyInfo(List<File> files)
    {
        this.dependency = files.toArray(new File[files.size()]);
        this.lastModified = new long[dependency.length];
        for (int i = 0; i < dependency.length; i++)
            lastModified[i] = dependency[i].lastModified();
        // An empty list gives a null page and a time of 0.
        this.page = dependency.length > 0 ? dependency[0] : null;
        this.pageLastModified = dependency.length > 0 ? lastModified[0] : 0L;
    }
}
