/*
 * Reads its settings from the properties of ServiceBase, which load fills from the settings file
 * and reloads while the file is watched. Each getter asks for one named property and falls back to
 * a fixed default. The private helpers turn a stored value into the getter's type: numbers or
 * numeric text, and booleans or the text true or yes. The path methods use no setting and go
 * straight to CFService, so they follow the coldfusion.rootDir property.
 */
package coldfusion.server;

import jakarta.servlet.ServletContext;

import java.io.File;

/**
 * The server's runtime settings: application and session defaults and limits (in seconds),
 * script protection, whitespace handling, caching and threads. Each setting is a property of the
 * service (setProperty), kept in lib/neo-runtime.settings under the server root; a setting that
 * isn't set has the default given beside its getter.
 */
public class RuntimeService extends ServiceBase
{
    public static final String SETTINGS_FILE = "neo-runtime.settings";

    public RuntimeService()
    {
        // Uses the file in the lib folder under the root; the path is fixed when the service is
        // made.
        this(CFService.getFile(SETTINGS_FILE));
    }

    public RuntimeService(File settingsFile)
    {
        // Watching is switched on here but only begins with start, and from then on only later
        // changes to the file cause a reload.
        setEnableWatch(true);
        setWatchFile(settingsFile);
    }

    private Object setting(String name, Object defaultValue)
    {
        // setProperty removes a name that is set to null, so null here always means unset.
        Object value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    private long longSetting(String name, long defaultValue)
    {
        // Numbers convert directly; text is trimmed and parsed, so " 30 " gives 30, while text
        // such as "abc" throws NumberFormatException.
        Object value = setting(name, defaultValue);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private boolean booleanSetting(String name, boolean defaultValue)
    {
        Object value = setting(name, defaultValue);
        // The text true or yes in any case counts as true and any other text as false: "YES" gives
        // true and "1" gives false.
        if (value instanceof Boolean)
            return (Boolean) value;
        String s = value.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
    }

    private String stringSetting(String name, String defaultValue)
    {
        Object value = setting(name, defaultValue);
        // Only a null default can give null, as for the SameSite setting.
        return value == null ? null : value.toString();
    }

    /** Default 2 days. */
    public long getApplicationTimeout()
    {
        // 172800 seconds is 2 × 24 × 3600.
        return longSetting("applicationTimeout", 172800);
    }

    /** Default 2 days. */
    public long getApplicationMaxTimeout()
    {
        return longSetting("applicationMaxTimeout", 172800);
    }

    /** Default 20 minutes. */
    public long getSessionTimeout()
    {
        // 1200 seconds is 20 × 60.
        return longSetting("sessionTimeout", 1200);
    }

    /** Default 2 days. */
    public long getSessionMaxTimeout()
    {
        return longSetting("sessionMaxTimeout", 172800);
    }

    /** Default true. */
    public boolean isApplicationEnabled()
    {
        return booleanSetting("applicationEnabled", true);
    }

    /** Default true. */
    public boolean isSessionEnabled()
    {
        return booleanSetting("sessionEnabled", true);
    }

    /** Whether sessions are the servlet container's (J2EE sessions); default false. */
    public boolean useJ2eeSession()
    {
        return booleanSetting("useJ2eeSession", false);
    }

    /** Default false. */
    public boolean isDisableUnnamedApplication()
    {
        return booleanSetting("disableUnnamedApplication", false);
    }

    /** Whether an application may keep its variables in the servlet context; default false. */
    public boolean isAllowAppVarInServContext()
    {
        return booleanSetting("allowAppVarInServContext", false);
    }

    /** SameSite of the session cookies (Strict, Lax or None); default none set (null). */
    public String getSessionCookieSamesite()
    {
        return stringSetting("sessionCookieSamesite", null);
    }

    /** The scopes that global script protection covers, as a list; default none (""). */
    public String getScriptProtect()
    {
        return stringSetting("scriptProtect", "");
    }

    /** The file extensions that cfinclude compiles, as a list; default "cfm". */
    public String getCompileExtForInclude()
    {
        return stringSetting("compileExtForInclude", "cfm");
    }

    /** Whether whitespace that only lays out CFML code is left out of pages; default true. */
    public boolean getWhitespace()
    {
        return booleanSetting("whitespace", true);
    }

    /** Whether templates found once in a request are not looked up again; default true. */
    public boolean isInRequestTemplateCacheEnabled()
    {
        return booleanSetting("inRequestTemplateCache", true);
    }

    /** Whether cached queries are kept per application instead of globally; default false. */
    public boolean isInternalCacheForQueryEnabled()
    {
        return booleanSetting("internalCacheForQuery", false);
    }

    /** Whether CFML is refused access to the engine's own Java classes; default true. */
    public boolean isServiceFactoryDisabled()
    {
        return booleanSetting("serviceFactoryDisabled", true);
    }

    /** Whether pages are compiled from the command line rather than in a running server; default false. */
    public boolean isCommandLineCompile()
    {
        return booleanSetting("commandLineCompile", false);
    }

    /** The most threads that parallel array, list and struct functions use; default 20. */
    public int getMaxThreadCountForParallelCalls()
    {
        return (int) longSetting("maxThreadCountForParallelCalls", 20);
    }

    /** The server root folder. */
    public String getRootDir()
    {
        // Passing the path through File drops the trailing separator that getPath adds:
        // /srv/cfusion/ becomes /srv/cfusion.
        return new File(CFService.getPath()).getPath();
    }

    /** The folder of the server's libraries and settings files. */
    public String getLibDir()
    {
        return CFService.getLibPath();
    }

    /**
     * The file system path of a web path: the servlet context's, or, where the context has none
     * (an unpacked path is not available), the path under the server root.
     */
    public String getRealPath(ServletContext context, String path)
    {
        // A null context goes straight to the fallback.
        String real = context == null ? null : context.getRealPath(path);
        if (real != null)
            return real;
        // Drops one leading slash and uses the platform separator: /WEB-INF/x.cfm under root
        // /srv/cfusion/ gives /srv/cfusion/WEB-INF/x.cfm on Unix.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return new File(CFService.getPath(), relative.replace('/', File.separatorChar)).getPath();
    }
}
