/*
 * Resolves a class name through a chain of loaders: the current application's loader when its
 * settings give load paths, otherwise the thread's context loader, otherwise this class's own
 * loader. Application loaders are cached by application name in a static map. A loader is rebuilt
 * whenever the URL list computed from the settings differs, in content or order, from the cached
 * one. Settings that yield no URLs drop the cached entry.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ObjectException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the JavaProxy for createObject("java", name), loading the class through the application's
 * class loader: one URLClassLoader per application over the folders and jars of its
 * this.javaSettings.loadPaths (folders add the jars in them), made again when the paths change.
 */
public final class JavaProxyFactory
{
    private static final Map<String, AppLoader> loaders = new ConcurrentHashMap<>();

    private static final class AppLoader
    {
        /**
         * Kept so that each lookup can compare it with the freshly computed list.
         */
        final List<URL> urls;
        final URLClassLoader loader;

        AppLoader(List<URL> urls, ClassLoader parent) {
            this.urls = urls;
            this.loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
        }
    }

    private JavaProxyFactory() {
    }

    /** A proxy of the named class, loaded through the current application's loader. */
    public static JavaProxy getProxy(String className) {
        ClassLoader loader = null;
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.getApplicationName() != null) {
            ApplicationScope app = ApplicationScopeTracker.getApplicationScope(fc.getApplicationName());
            if (app != null) {
                loader = getAppClassLoader(app);
            }
        }
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = JavaProxyFactory.class.getClassLoader();
        }
        try {
            // Loading without initializing defers static initializers until the class is first
            // used; spaces around the name are ignored.
            return new JavaProxy(Class.forName(className.trim(), false, loader));
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            throw new JavaClassNotFoundException(className, e);
        }
    }

    /** The application's own class loader, or null when it sets no load paths. */
    public static ClassLoader getAppClassLoader(ApplicationScope app) {
        Map settings = app.getApplicationSettingsMap();
        Object java = settings == null ? null : settings.get("JAVASETTINGS");
        Object paths = java instanceof Map ? ((Map) java).get("LOADPATHS") : null;
        List<URL> urls = new ArrayList<>();
        if (paths != null) {
            // A string is split on commas, so "lib, classes" gives two entries, each trimmed
            // below; any other value is turned into a list.
            Object[] entries = paths instanceof String ? ((String) paths).split(",") : Cast._List(paths).toArray();
            for (Object entry : entries) {
                addUrls(new File(Cast._String(entry).trim()), urls);
            }
        }
        // Paths that name nothing on disk add no URL, so settings whose paths all miss behave like
        // settings with none.
        if (urls.isEmpty()) {
            loaders.remove(app.getName());
            return null;
        }
        AppLoader current = loaders.get(app.getName());
        // Any change in the list, including its order, builds a new loader that replaces the old
        // one in the map.
        if (current == null || !current.urls.equals(urls)) {
            // The parent is the context loader of the request that builds the loader, so classes
            // outside the load paths come from there.
            ClassLoader parent = Thread.currentThread().getContextClassLoader();
            current = new AppLoader(urls, parent != null ? parent : JavaProxyFactory.class.getClassLoader());
            loaders.put(app.getName(), current);
        }
        return current.loader;
    }

    private static void addUrls(File f, List<URL> urls) {
        try {
            if (f.isDirectory()) {
                // The folder itself is added first, so loose class files in it are searched before
                // its jars.
                urls.add(f.toURI().toURL());
                // Only jars directly inside the folder count, matched case-insensitively.
                File[] jars = f.listFiles((dir, n) -> n.toLowerCase().endsWith(".jar"));
                // listFiles returns null when the folder cannot be read, and then only the folder
                // URL is used.
                if (jars != null) {
                    // Sorting fixes the jar order, so the same folder yields an equal URL list on
                    // every call and the cached loader is kept.
                    java.util.Arrays.sort(jars);
                    for (File jar : jars) {
                        urls.add(jar.toURI().toURL());
                    }
                }
            } else if (f.isFile()) {
                urls.add(f.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            throw new JavaClassNotFoundException(f.getPath(), e);
        }
    }

    /**
     * The Java class {className} could not be found. Check the name and that its class or jar is
     * in the application's Java load paths or the server's class path.
     */
    public static class JavaClassNotFoundException extends ObjectException
    {
        public String className;

        public JavaClassNotFoundException(String className, Throwable cause) {
            super(cause);
            this.className = className;
        }
    }
}
