/*
 * getString and getMessage both resolve through lookup and load. lookup tries locale-specific,
 * then plain, .properties names in the class's package with the class's loader. load caches each
 * resource path, found or not, for the life of the process. When a key isn't found, the superclass
 * chain is walked up to Object, each class under its own bundle name. format applies MessageFormat
 * only when arguments are given.
 */
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the program's message bundles. A bundle is a .properties file (UTF-8) beside the class it
 * belongs to: RB.getString(Foo.class, key) reads coldfusion/x/Foo.properties for class
 * coldfusion.x.Foo, and a nested class Foo.Bar reads Foo.Bar.properties. The bundles of exception
 * classes are written by the build's ResourceDoclet step from their class comments (keys message
 * and detail); NeoException reads them through getMessage. A locale's bundle (Foo_de.properties)
 * is preferred when present. A key a class's bundle lacks is looked up in the bundles of its
 * superclasses.
 */
public class RB
{
    /**
     * Shared marker for a path with no readable bundle; it is cached so that the resource isn't
     * looked for again, and it is never filled.
     */
    private static final Properties MISSING = new Properties();
    private static final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    private RB()
    {
    }

    /**
     * The message under key in the bundle of the given class (or of the class of the given
     * object), with {0}, {1}... replaced by args. A key found nowhere gives the key itself.
     */
    public static String getString(Object classOrInstance, String key, Object... args)
    {
        Class cls = classOf(classOrInstance);
        String value = lookup(cls, null, Locale.getDefault(), key);
        // Each superclass is searched under its own name in its own package, with all three locale
        // forms.
        for (Class c = cls.getSuperclass(); value == null && c != null && c != Object.class; c = c.getSuperclass())
            value = lookup(c, null, Locale.getDefault(), key);
        if (value == null)
            return key;
        return format(value, args);
    }

    /**
     * The message under key in the bundle named base in the package of the given class or object;
     * when the object is not a Class, and the bundle doesn't hold the key, the bundles of its
     * superclasses (named by their own simple names) are tried. A null locale means the default
     * locale. A key found nowhere gives an empty string.
     */
    public static String getMessage(Object classOrInstance, String base, Locale locale, String key, Object[] args)
    {
        Class cls = classOf(classOrInstance);
        if (locale == null)
            locale = Locale.getDefault();
        String value = lookup(cls, base, locale, key);
        // Given a Class, only the named bundle is searched; given an instance, superclasses are
        // searched under their own names, not base.
        if (value == null && !(classOrInstance instanceof Class)) {
            for (Class c = cls.getSuperclass(); value == null && c != null && c != Object.class; c = c.getSuperclass())
                value = lookup(c, null, locale, key);
        }
        if (value == null)
            return "";
        return format(value, args);
    }

    private static Class classOf(Object classOrInstance)
    {
        return classOrInstance instanceof Class ? (Class) classOrInstance : classOrInstance.getClass();
    }

    private static String format(String value, Object[] args)
    {
        if (args == null || args.length == 0)
            return value;
        // MessageFormat treats a single quote as the start of quoted text: "Can't open {0}" with x
        // would come out as "Cant open {0}", while doubled it gives "Can't open x". With no args
        // the text, quotes and placeholders included, is returned unchanged.
        return MessageFormat.format(value.replace("'", "''"), args);
    }

    /** The name of a class's own bundle: its name within its package, nested names joined by '.'. */
    static String baseName(Class cls)
    {
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        // For coldfusion.x.Foo$Bar: Foo$Bar after the last dot, then Foo.Bar.
        return (dot == -1 ? name : name.substring(dot + 1)).replace('$', '.');
    }

    private static String lookup(Class cls, String base, Locale locale, String key)
    {
        if (base == null)
            base = baseName(cls);
        String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName().replace('.', '/') + "/";
        // Bootstrap classes report no loader, so the system loader is used for them.
        ClassLoader loader = cls.getClassLoader() != null ? cls.getClassLoader() : ClassLoader.getSystemClassLoader();
        String[] candidates = {
            base + "_" + locale.getLanguage() + "_" + locale.getCountry(),
            base + "_" + locale.getLanguage(),
            base
        };
        // For de_DE the names tried are Foo_de_DE, Foo_de, Foo; for plain de, Foo_de_ ends with an
        // underscore and is skipped.
        for (String candidate : candidates) {
            if (candidate.endsWith("_"))
                continue;
            Properties props = load(loader, pkg + candidate + ".properties");
            String value = props.getProperty(key);
            if (value != null)
                return value;
        }
        return null;
    }

    private static Properties load(ClassLoader loader, String path)
    {
        // Keyed by path alone, so a bundle read once is never reread and the first loader to read
        // a path decides its content.
        Properties cached = bundles.get(path);
        if (cached != null)
            return cached;
        Properties props = MISSING;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in != null) {
                props = new Properties();
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            props = MISSING;
        }
        bundles.put(path, props);
        return props;
    }
}
