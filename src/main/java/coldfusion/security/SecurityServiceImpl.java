/*
 * Loads RDS users, passkey settings and the two security switches from a properties file in start,
 * then answers lookups from memory. start builds fresh maps and then assigns them to volatile
 * fields, so readers see the old or the new user map whole. A user found by its password line
 * becomes a map shaped for AuthorizedUser, with one FilePermission entry per folder and one
 * DataSourcePermission entry per datasource. Before start there are no users, both switches are
 * off and the passkey config is null.
 */
package coldfusion.security;

import coldfusion.server.CFService;
import coldfusion.server.ServiceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server's security service: RDS security and the RDS users with their sandboxes, read at start
 * from lib/neo-security.properties under the server root, or, when that file doesn't exist, from the
 * neo-security.properties that ships with the server. rds.security=true makes every RDS request
 * name a user of the file with its password; sandbox.security=true limits such a user to its
 * sandbox. The lines rds.user.NAME.password, rds.user.NAME.folders (FilePermission targets separated
 * by the path separator), rds.user.NAME.actions (the actions on those folders) and
 * rds.user.NAME.datasources (a comma list, * for all) define user NAME. The lines passkey.KEY are the
 * passkey settings, by the keys DefaultPasskeyService reads (passkey.rpId, passkey.rpName,
 * passkey.origin, ...). Everything else is as in DummySecurityService: admin and JVM security stay
 * off.
 */
public class SecurityServiceImpl extends DummySecurityService {

    static final String SETTINGS_FILE = "neo-security.properties";
    private static final String USER = "rds.user.";
    private static final String PASSWORD = ".password";
    private static final String PASSKEY = "passkey.";

    /**
     * Volatile, so values written by start are visible to threads that read them later.
     */
    private volatile boolean rdsSecurityEnabled;
    private volatile boolean sandboxSecurityEnabled;
    private volatile Map<String, Map> users = new HashMap<>();
    private volatile Map passkeyConfig;

    public void start() throws ServiceException {
        Properties p = CFService.readSettings(SETTINGS_FILE, SecurityServiceImpl.class);
        Map<String, Map> read = new HashMap<>();
        Map passkey = new HashMap();
        for (String key : p.stringPropertyNames()) {
            // A user exists only through a password line; the other lines of a name without one
            // are ignored. Example: rds.user.bob.password gives name bob, and
            // rds.user.a.b.password gives a.b.
            if (key.startsWith(USER) && key.endsWith(PASSWORD)) {
                String name = key.substring(USER.length(), key.length() - PASSWORD.length());
                read.put(name, userRecord(name, p));
            } else if (key.startsWith(PASSKEY)) {
                // The prefix is stripped and the value trimmed: passkey.rpId= x gives rpId mapped
                // to x.
                passkey.put(key.substring(PASSKEY.length()), p.getProperty(key).trim());
            }
        }
        users = read;
        // Without passkey lines the config is null rather than an empty map.
        passkeyConfig = passkey.isEmpty() ? null : passkey;
        // Boolean.parseBoolean ignores case, and any value but true leaves the switch off.
        rdsSecurityEnabled = Boolean.parseBoolean(p.getProperty("rds.security", "false").trim());
        sandboxSecurityEnabled = Boolean.parseBoolean(p.getProperty("sandbox.security", "false").trim());
    }

    /** The settings map of user name, in the form AuthorizedUser reads. */
    private static Map userRecord(String name, Properties p) {
        String prefix = USER + name + ".";
        List sandboxes = new ArrayList();
        // All folders of one user share this action string, with read as the default.
        String actions = p.getProperty(prefix + "actions", "read").trim();
        // Folders are split on the platform path separator and blank parts are skipped; on Unix,
        // "/a::/b" gives two entries.
        for (String folder : p.getProperty(prefix + "folders", "").split(File.pathSeparator)) {
            if (!folder.trim().isEmpty()) {
                sandboxes.add(permission("java.io.FilePermission", folder.trim(), actions));
            }
        }
        for (String ds : p.getProperty(prefix + "datasources", "").split(",")) {
            if (!ds.trim().isEmpty()) {
                // Datasource entries carry an empty action.
                sandboxes.add(permission("coldfusion.sql.DataSourcePermission", ds.trim(), ""));
            }
        }
        Map user = new HashMap();
        user.put("username", name);
        // The password is stored as read, untrimmed, so spaces in the file are part of it.
        user.put("password", p.getProperty(prefix + "password"));
        user.put("isLdap", Boolean.FALSE);
        user.put("isSaml", Boolean.FALSE);
        user.put("isGroup", Boolean.FALSE);
        user.put("sandboxes", sandboxes);
        return user;
    }

    private static Map permission(String klass, String target, String action) {
        Map entry = new HashMap();
        entry.put("CLASS", klass);
        entry.put("TARGET", target);
        entry.put("ACTION", action);
        return entry;
    }

    public boolean isSandboxSecurityEnabled() {
        return sandboxSecurityEnabled;
    }

    public Map getPasskeyConfig() {
        return passkeyConfig;
    }

    /**
     * Replaces the map in memory only; nothing is written back to the file.
     */
    public void setPasskeyConfig(Map config) {
        passkeyConfig = config;
    }

    public boolean isRdsSecurityEnabled() {
        return rdsSecurityEnabled;
    }

    /**
     * True when userId is a user of the settings with a password, and p is that password.
     */
    public boolean checkRDSUserIdPassword(String userId, String p) {
        Map user = userId == null ? null : users.get(userId);
        Object password = user == null ? null : user.get("password");
        // An absent or empty stored password never matches. Otherwise the UTF-8 bytes of both
        // strings are compared with MessageDigest.isEqual.
        return password != null && !password.toString().isEmpty() && p != null
                && MessageDigest.isEqual(password.toString().getBytes(StandardCharsets.UTF_8), p.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The record of user u, with the sandbox detail lists filled when withSandboxes is true; null
     * for a user the settings don't hold.
     */
    public AuthorizedUser getAuthorizedUser(String u, boolean withSandboxes) {
        Map user = u == null ? null : users.get(u);
        // Each call builds a new AuthorizedUser from the stored map. Names match exactly as
        // written in the file.
        return user == null ? null : new AuthorizedUser(user, withSandboxes);
    }
}
