/*
 * Holds one administrator user read from a settings map, including the user's flags, roles and
 * sandbox list. When asked, it also derives from the sandboxes a list of enabled data source names
 * and a list of file permissions. getAuthorizedDatasources filters all known data sources by the
 * sandboxes' data source permissions. constructSandbox works in the other direction, building
 * permission entries from name and file lists. allDatasources merges JDBC and NoSQL data sources
 * into one case-insensitive map, and each of these paths consults it.
 */
package coldfusion.security;

import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AuthorizedUser {

    /**
     * The CLASS value that marks file permission entries, both when searching sandboxes and when
     * building them.
     */
    private final static String FILE_PERMISSION_KLASS = "java.io.FilePermission";
    private final static String DATA_SOURCE_PERMISSION_KLASS = "coldfusion.sql.DataSourcePermission";
    private final static String WILDCARD_STAR = "*";
    private final static String ACTION = "ACTION";
    private final static String TARGET = "TARGET";
    private final static String KLASS = "CLASS";
    private final static String FILENAME = "FILENAME";
    public String username;
    public String password;
    public String description;
    public String salt;
    /**
     * Filled only when the constructor is asked for sandbox details; otherwise it stays empty.
     */
    public List<String> enabledds;
    public List<Struct> filepermissions;
    public List sandboxes;
    /**
     * Stays null when the map has no roles.
     */
    public List roles;
    public boolean isLdap;
    public boolean isSaml;
    public boolean isGroup;

    private static final String WILDCARD = "<<ALL FILES>>";

    /**
     * The map must hold username, isLdap, isSaml and isGroup; the flags are unboxed, so a missing
     * flag fails. An empty password is left null. sandboxes and roles are copied into new lists.
     */
    public AuthorizedUser(Map user, boolean detailSandboxes) {
        enabledds = new ArrayList();
        filepermissions = new ArrayList();
        sandboxes = new ArrayList();
        username = user.get("username").toString();
        isLdap = (Boolean) user.get("isLdap");
        isSaml = (Boolean) user.get("isSaml");
        isGroup = (Boolean) user.get("isGroup");

        if (user.containsKey("password") && user.get("password")!=null && !user.get("password").toString().isEmpty()) {
            password = user.get("password").toString();
        }

        if (user.containsKey("description")) {
            description = user.get("description").toString();
        }
        if (user.containsKey("salt") && user.get("salt") != null) {
            salt = user.get("salt").toString();
        }
        if (user.get("sandboxes") != null) {
            List sands = (List) user.get("sandboxes");
            sandboxes = new ArrayList(sands);
            if (detailSandboxes)
                getDetailsFromSandbox();
        }
        if (user.get("roles") != null) {
            List rls = (List) user.get("roles");
            roles = new ArrayList(rls);
        }
    }

    /**
     * Returns null when sandbox security is off. That separates "unrestricted" from an empty set
     * of folders.
     */
    public SandBoxFolderPermissions getAuthorizedFolders() {
        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled())
            return null;
        SandBoxFolderPermissions folders = new SandBoxFolderPermissions();
        if (sandboxes != null)
            folders.add(sandboxes);

        return folders;
    }

    /** The JDBC data sources and the NoSQL ones, by name (NoSqlFuncsServlet checks its names here). */
    private static Map allDatasources() {
        // Keys compare case-insensitively, and NoSQL entries are added last, so on a name clash
        // the NoSQL entry wins.
        Map all = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        all.putAll(ServiceFactory.getDataSourceService().getDatasources());
        all.putAll(ServiceFactory.getNoSQLService().getDatasources());
        return all;
    }

    /**
     * With sandbox security off, or any sandbox target of "*", every data source is returned.
     * Otherwise only configured names listed as targets are kept; targets ["ds1","gone"] give just
     * ds1 when gone is not configured.
     */
    public Map getAuthorizedDatasources() {
        Map allDbs = allDatasources();

        if (!ServiceFactory.getSecurityService().isSandboxSecurityEnabled())
            return allDbs;

        Map allowedDbs = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        if (sandboxes != null) {
            List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
            for (int j = 0; j < securityDbs.size(); j++) {
                String tmpTarget = (String) ((Map) securityDbs.get(j)).get(TARGET);
                if (tmpTarget != null) {
                    if (tmpTarget.equals(WILDCARD_STAR)) {
                        //need all datasources
                        return allDbs;
                    }
                    if (allDbs.containsKey(tmpTarget)) {
                        allowedDbs.put(tmpTarget, allDbs.get(tmpTarget));
                    }
                }
            }
        }

        return allowedDbs;
    }

    /**
     * Datasource targets are kept only if configured. A "*" target stops the scan, so names added
     * before it stay alongside it. File targets get '<' and '>' escaped, e.g. <<ALL FILES>> is
     * stored as &lt;&lt;ALL FILES&gt;&gt;.
     */
    private void getDetailsFromSandbox() {
        Map allDbs = allDatasources();
        List securityDbs = SandBoxHelper.findSecuritySettings(sandboxes, DATA_SOURCE_PERMISSION_KLASS);
        for (int j = 0; j < securityDbs.size(); j++) {
            String tmpTarget = (String) ((Map) securityDbs.get(j)).get(TARGET);
            if (tmpTarget != null) {
                if (tmpTarget.equals(WILDCARD_STAR)) {
                    enabledds.add(WILDCARD_STAR);
                    break;
                }
                if (allDbs.containsKey(tmpTarget)) {
                    enabledds.add(tmpTarget);
                }
            }
        }

        List folders = SandBoxHelper.findSecuritySettings(sandboxes, FILE_PERMISSION_KLASS);

        for (int i = 0; i < folders.size(); i++) {
            Map folder = (Map) folders.get(i);
            // Entries with an empty target are skipped; the ACTION string is copied unchanged.
            String target = folder.get(TARGET).toString();
            if (target != null && target.length() > 0) {
                Struct file = new Struct();
                target = target.replace("<", "&lt;");
                target = target.replace(">", "&gt;");
                file.put(FILENAME, target);
                file.put(ACTION, folder.get(ACTION).toString());
                filepermissions.add(file);
            }
        }
    }

    /**
     * Builds permission entries with CLASS, TARGET and ACTION keys. If enabledDs contains "*", one
     * wildcard data source entry replaces all names, so ["a","*"] gives a single entry with TARGET
     * "*". Otherwise each configured name gets an entry with an empty ACTION, and unknown names
     * are dropped.
     */
    protected static List constructSandbox(List<String> enabledDs, List<Struct> filePermissions) {
        Map allDbs = allDatasources();
        List grantedSandbox = new ArrayList();
        if (enabledDs != null && enabledDs.size() > 0) {
            if (enabledDs.contains(WILDCARD_STAR)) {
                Struct dsPermission = new Struct();
                dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                dsPermission.put(TARGET, WILDCARD_STAR);
                dsPermission.put(ACTION, "");
                grantedSandbox.add(dsPermission);
            } else {
                for (String dsn : enabledDs) {
                    if (allDbs.containsKey(dsn)) {
                        Struct dsPermission = new Struct();
                        dsPermission.put(KLASS, DATA_SOURCE_PERMISSION_KLASS);
                        dsPermission.put(TARGET, dsn);
                        dsPermission.put(ACTION, "");
                        grantedSandbox.add(dsPermission);
                    }
                }
            }
        }

        if (filePermissions != null && filePermissions.size() > 0) {
            for (Struct fileObj : filePermissions) {
                if (fileObj != null) {
                    String fname = (String) fileObj.get(FILENAME);
                    // Empty file names are skipped, and names that VFSFileFactory reports as
                    // virtual files get no file permission entry.
                    if (fname.length() > 0) {
                        String actions = (String) fileObj.get(ACTION);
                        boolean isVFile=VFSFileFactory.checkIfVFile(fname);
                        if(!isVFile)
                        {
                            Struct filePermission = new Struct();
                            filePermission.put(KLASS, FILE_PERMISSION_KLASS);
                            filePermission.put(TARGET, fname);
                            filePermission.put(ACTION, actions);
                            grantedSandbox.add(filePermission);
                        }
                       
                    }
                }
            }
        }

        return grantedSandbox;
    }

}
