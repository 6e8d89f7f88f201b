/*
 * Holds the product name and version constants and builds comma-separated version strings from
 * them. version_string is shared mutable state: it starts as major, minor, service pack and build
 * joined by commas, and getVersionString(neoRoot) or setProductVersion replace it, so
 * getVersionString() and getVersionStringWithDotSeparator return whatever was stored last.
 * getBaseBuildNumber(path) reads the build number of a cfusion.jar at a given directory by loading
 * that jar's own Version class.
 */
package coldfusion;

import coldfusion.log.CFLogs;
import coldfusion.server.UpdateUtil;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

public class Version {
    private static final String product_name = "ColdFusion Server";
    private static final String major = "2025";

    private static final String minor = "0";

    private static final String service_pack = "0";

    private static final String productVersionPrev = "2023";

    private static final String productVersion2Prev = "2021";

    private static final String productVersion3Prev = "2018";
    /**
     * Read from the resource bundles when the class initializes, so the build and build date are
     * fixed for the life of the class.
     */
    private static final String build = RB.getMessage(Version.class, "build", null, "coldfusion.buildnumber", null);
    private static final String build_date = RB.getString(ColdFusion.class, "coldfusion.builddate");
    private static final String VERSION_SEPERATOR = ",";
    /**
     * Not final, because getVersionString(neoRoot) and setProductVersion overwrite it; the initial
     * value uses service_pack where the rebuilt one uses the update level.
     */
    private static String version_string = major + VERSION_SEPERATOR + minor + VERSION_SEPERATOR + service_pack + VERSION_SEPERATOR + build;

    private static final String baseVersion = RB.getString(Version.class, "coldfusion.baseversion");
    private static final String baseBuildNumber = RB.getString(Version.class, "coldfusion.version");


    private static final String copyrightYear = "2026";

    static {
        String bootstrapVersion = "202500";
        if (!"202500".equals(bootstrapVersion)) {
            System.err.println("ERROR: CFMX bootstrap version does not match cfusion.jar version");
        }
    }

    public static String getProductName() {
        return product_name;
    }

    public static String getVersionString() {
        return version_string;
    }

    public static String getBuild() {
        return build;
    }

    /**
     * Returns the build reported by the cfusion.jar in the given directory, or "00000" if any step
     * fails.
     */
    public static String getBaseBuildNumber(String cfusioLibPath) {
        // In a Lambda environment the argument is ignored and the jar is always looked up in
        // /var/task/lib.
        if (ServerlessUtil.isLambdaEnv()) {
            cfusioLibPath = "/var/task/lib";
        }
        String jarFilePath = cfusioLibPath + "/cfusion.jar";
        String buildNumber = "00000";
        try {
            File file = new File(jarFilePath);
            URI uri = file.toURI();
            URL url = uri.toURL();

            // The parent loader is null, so coldfusion.Version resolves from this jar and not from
            // the class already loaded here; each call creates a new loader.
            URLClassLoader ucl = new URLClassLoader(new URL[]{url}, null);
            Class versionClass = Class.forName("coldfusion.Version", true, ucl);
            Method getBuild = versionClass.getDeclaredMethod("getBuild", null);
            // getBuild is static, so the target object passed to invoke is not used for dispatch.
            buildNumber = (String) getBuild.invoke(versionClass, null);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e.getMessage());
        }
        return buildNumber;
    }

    public static String getBuildDate() {
        return build_date;
    }

    public static String getMajor() {
        return major;
    }

    public static String getMinor() {
        return minor;
    }

    public static String getServicePack() {
        return service_pack;
    }

    public static String getBaseVersion() {
        return baseVersion;
    }

    public static String getBaseBuildNumber() {
        return baseBuildNumber;
    }

    public static String getProductVersionPrev() {
        return productVersionPrev;
    }

    public static String getProductVersion2Prev() {
        return productVersion2Prev;
    }

    public static String getProductversion3prev() {
        return productVersion3Prev;
    }

    /**
     * Replaces the stored product version string.
     */
    public static void setProductVersion(String buildNumber) {
        // Takes the whole comma-separated version string, not just a build number, and later calls
        // to getVersionString() and the dot-separated form return it.
        version_string = buildNumber;
    }


    /**
     * Builds the version string with the current update level, stores it and returns it.
     */
    public static String getVersionString(String neoRoot) {
        // The third field is the update level for neoRoot instead of service_pack, and it is "0"
        // when neoRoot is null or blank.
        String productVersion = Utils.joinStrings(VERSION_SEPERATOR, getMajor(), getMinor(), getUpdateLevel(neoRoot), getBuild());
        // Storing the result means a later getVersionString() with no argument returns this
        // rebuilt string.
        setProductVersion(productVersion);

        return productVersion;
    }

    public static String getVersionStringWithDotSeparator() {
        // replaceAll takes a regex, but a comma has no special meaning there, so each comma
        // becomes a dot, giving major.minor.level.build.
        return version_string.replaceAll(VERSION_SEPERATOR, ".");
    }

    /**
     * returns updated Level
     */
    public static String getUpdateLevel(String neoRoot) {
        // A null, empty or whitespace-only root never reaches UpdateUtil and is reported as level
        // "0".
        if (neoRoot == null || neoRoot.trim().equals("")) {
            return "0";
        }

        return UpdateUtil.getUpdateLevel(neoRoot);
    }

    public static String getUpdateLevel(String neoRoot, boolean reload) {
        // Same guard as the one-argument form; reload is only passed on to UpdateUtil when a root
        // is given.
        if (neoRoot == null || neoRoot.trim().equals("")) {
            return "0";
        }
        return UpdateUtil.getUpdateLevel(neoRoot, reload);
    }

    public static String getCopyrightYear() {
        return copyrightYear;
    }

}
