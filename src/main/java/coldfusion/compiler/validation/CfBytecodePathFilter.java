/*
 * Reads the allowed folder list once at construction, putting each entry in canonical form, then
 * answers whether a given path falls under one of those folders. Both sides of the comparison are
 * canonical, so relative parts and links are resolved before matching.
 */
package coldfusion.compiler.validation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Decides where pages that hold compiled class bytes instead of CFML source may run: only below
 * the folders listed in the system property coldfusion.compiler.block.bytecode.allowedpaths
 * (separated by commas or the path separator). With no folder listed, nowhere.
 */
public class CfBytecodePathFilter
{
    static final String ALLOWED_PATHS = "coldfusion.compiler.block.bytecode.allowedpaths";

    private final List<String> allowed = new ArrayList<String>();

    public CfBytecodePathFilter()
    {
        String list = System.getProperty(ALLOWED_PATHS);
        if (list != null) {
            // Commas and the platform path separator both split entries, and blank entries are
            // dropped.
            StringTokenizer st = new StringTokenizer(list, "," + File.pathSeparator);
            while (st.hasMoreTokens()) {
                String folder = st.nextToken().trim();
                if (folder.length() > 0)
                    allowed.add(canonical(folder));
            }
        }
    }

    /**
     * True when path lies below an allowed folder; with isFile the path names a page, whose own
     * folder is then checked.
     */
    public boolean validatePath(String path, boolean isFile)
    {
        if (path == null)
            return false;
        File f = new File(path);
        // A file with no parent folder is checked by its own path.
        String folder = canonical(isFile && f.getParent() != null ? f.getParent() : path);
        for (String root : allowed) {
            // Matching on root plus separator keeps a sibling folder with the same prefix out:
            // with root /a/b, /a/bc is rejected while /a/b/c passes.
            if (folder.equals(root) || folder.startsWith(root + File.separator))
                return true;
        }
        return false;
    }

    private static String canonical(String path)
    {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException ex) {
            // If canonical resolution fails, the absolute but unresolved path is used.
            return new File(path).getAbsolutePath();
        }
    }
}
