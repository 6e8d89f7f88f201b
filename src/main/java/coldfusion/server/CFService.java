/*
 * Works out the server's folder layout from one system property. Every path method starts at
 * getPath, which reads the property afresh on each call, so a change to the property takes effect
 * on the next call. readSettings builds on getFile to load a properties file and falls back to a
 * class resource.
 */
package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Where the server keeps its files. The root folder is the system property coldfusion.rootDir,
 * or the folder cfusion under the working directory; settings files live in its lib folder, the
 * logs in logs, .car archives in packages.
 */
public final class CFService
{
    /** System property naming the server's root folder. */
    public static final String ROOT_DIR_PROPERTY = "coldfusion.rootDir";

    /**
     * Only static methods; there are no instances.
     */
    private CFService()
    {
    }

    /** The root folder, ending with a separator. */
    public static String getPath()
    {
        String root = System.getProperty(ROOT_DIR_PROPERTY);
        // A blank property counts as unset: with working directory /srv and no property, the root
        // is /srv/cfusion plus the separator.
        if (root == null || root.trim().isEmpty())
            root = new File(System.getProperty("user.dir"), "cfusion").getPath();
        // The trailing separator lets callers append a name directly, as getLibPath does with lib.
        return root.endsWith(File.separator) ? root : root + File.separator;
    }

    /** The folder of settings files (lib under the root), without a trailing separator. */
    public static String getLibPath()
    {
        return getPath() + "lib";
    }

    /** A settings file of the given name in the lib folder. */
    public static File getFile(String name)
    {
        return new File(getLibPath(), name);
    }

    /**
     * The settings of the file of the given name in the lib folder or, when it doesn't exist, of
     * the resource of that name beside owner (the defaults that ship with the server); empty when
     * neither exists.
     */
    public static Properties readSettings(String name, Class owner) throws ServiceException
    {
        Properties p = new Properties();
        File f = getFile(name);
        // The file in lib wins over the bundled resource. Try-with-resources accepts a null stream
        // and closes nothing, which is why the null check follows inside.
        try (InputStream in = f.exists() ? new FileInputStream(f) : owner.getResourceAsStream(name)) {
            // A null stream means neither the file nor the resource exists, and the empty
            // Properties is returned.
            if (in != null)
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // The message names the lib file even when the resource was the one being read.
            throw new ServiceException("Unable to read " + f, ex);
        }
        return p;
    }
}
