/*
 * Builds, once, a URLClassLoader over every .jar directly inside CFService.getLibPath(), with this
 * class's own loader as parent, and hands that same instance to every caller.
 */
package coldfusion.bootstrap;

import coldfusion.server.CFService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class loader of the server's own libraries: the jars in the lib folder under the server
 * root (sorted by name), in front of the loader that loaded the engine. Classes that only some
 * installations hold (optional tags) are loaded through it.
 */
public class BootstrapClassLoader extends URLClassLoader
{
    private static BootstrapClassLoader instance;

    private BootstrapClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    /**
     * synchronized, so concurrent first calls can't build two loaders; instance is only set while
     * null, so jars added after the first call are not seen.
     */
    public static synchronized ClassLoader instance()
    {
        if (instance == null) {
            List<URL> urls = new ArrayList<>();
            // listFiles returns null when the path is not a readable folder, and the loader is
            // then built with no URLs.
            File[] jars = new File(CFService.getLibPath()).listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                // Sorting by path fixes the order of the URL list, which decides which jar
                // supplies a class that two jars both hold.
                Arrays.sort(jars);
                for (File jar : jars) {
                    try {
                        urls.add(jar.toURI().toURL());
                    } catch (MalformedURLException ex) {
                        // a file name that makes no URL is left out
                    }
                }
            }
            instance = new BootstrapClassLoader(urls.toArray(new URL[0]), BootstrapClassLoader.class.getClassLoader());
        }
        return instance;
    }
}
