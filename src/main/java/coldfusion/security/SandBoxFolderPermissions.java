/*
 * Collects FilePermission grants from sandbox entries into one permission collection and keeps
 * their raw targets alongside. add can be called for several sandbox lists and accumulates.
 * isAuthorized asks the collection. The one-argument form also accepts the ancestor folders of any
 * granted target, so a browser can walk down to it.
 */
package coldfusion.security;

import java.io.File;
import java.io.FilePermission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The folders a sandboxed user may reach, built from the java.io.FilePermission entries of the
 * user's sandboxes. A target follows FilePermission's forms: "dir/-" for a folder and all below it,
 * "dir/*" for its direct children, "<<ALL FILES>>" for everything.
 */
public class SandBoxFolderPermissions {

    private static final String FILE_PERMISSION_KLASS = "java.io.FilePermission";
    private static final String ALL_FILES = "<<ALL FILES>>";

    /**
     * The collection comes from a throwaway FilePermission, so implies can combine the actions of
     * several grants on one path.
     */
    private final PermissionCollection permissions = new FilePermission(ALL_FILES, "read").newPermissionCollection();
    private final List<String> targets = new ArrayList<>();

    /**
     * Adds the file permission entries of the given sandbox list. Entries with an empty target or
     * action are ignored.
     */
    public void add(List sandboxes) {
        for (Object o : SandBoxHelper.findSecuritySettings(sandboxes, FILE_PERMISSION_KLASS)) {
            Map entry = (Map) o;
            Object target = entry.get("TARGET");
            Object action = entry.get("ACTION");
            // Actions are trimmed but targets are not, and the raw target is kept for the ancestor
            // test.
            if (target == null || action == null || target.toString().isEmpty() || action.toString().trim().isEmpty()) {
                continue;
            }
            permissions.add(new FilePermission(target.toString(), action.toString().trim()));
            targets.add(target.toString());
        }
    }

    /**
     * True when the permissions grant action ("read", "write", "delete", "execute" or a comma list)
     * on the file.
     */
    public boolean isAuthorized(File file, String action) {
        return permissions.implies(new FilePermission(file.getAbsolutePath(), action));
    }

    /**
     * True when the file may be read, or when it is a folder on the way to a permitted folder, so
     * that the user can browse down to it.
     */
    public boolean isAuthorized(File file) {
        if (isAuthorized(file, "read")) {
            return true;
        }
        String dir = file.getAbsolutePath();
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        for (String target : targets) {
            // A prefix test on absolute paths, with a trailing separator added: for /a/, the
            // target /a/b/- matches while /ab/c/- does not. <<ALL FILES>> is skipped because it
            // names no folder.
            if (!ALL_FILES.equals(target) && new File(target).getAbsolutePath().startsWith(dir)) {
                return true;
            }
        }
        return false;
    }
}
