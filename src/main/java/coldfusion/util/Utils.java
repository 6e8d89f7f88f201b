/*
 * Unrelated static helpers that share no state except a lazily filled cache of function classes
 * looked up by name. setupCompiler and parseWebXml each store their result as a ServletContext
 * attribute and do nothing once it is present. A call that failed to set it runs again in full on
 * the next call.
 */
package coldfusion.util;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Small helpers shared across the engine: strings, files, callbacks and the web application's
 * compiler settings.
 */
public class Utils
{
    /** Servlet context attribute holding the folder that compiled pages are written to. */
    public static final String COMPILER_OUTPUT_DIR = "coldfusion.compiler.outputDir";

    /** Servlet context attribute holding the parsed WEB-INF/web.xml. */
    public static final String WEB_XML = "coldfusion.web.xml";

    /**
     * The classes of CFML functions (user-defined functions and closures, and built-in functions
     * passed as values). They belong to the page runtime, which this package does not depend on,
     * so they are found by name.
     */
    private static final String[] CF_METHOD_CLASSES = {
        "coldfusion.runtime.UDFMethod", "coldfusion.runtime.CFPageMethod"
    };

    /**
     * Null until first needed; volatile so that other threads see a fully built array. Two threads
     * may both build it, with the same result.
     */
    private static volatile Class[] cfMethodClasses;

    private Utils()
    {
    }

    public static boolean isNullOrEmptyString(String s)
    {
        return s == null || s.length() == 0;
    }

    public static String joinStrings(String separator, String... parts)
    {
        return String.join(separator, parts);
    }

    /**
     * True when s holds a UTF-16 surrogate, that is a character outside the Basic Multilingual
     * Plane that takes two chars.
     */
    public static boolean hasSurrogateCharacters(String s)
    {
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isSurrogate(s.charAt(i)))
                return true;
        }
        return false;
    }

    /**
     * The index of subs in s, searching only the part of s from index start to index end, both
     * included; -1 when it isn't there.
     */
    public static int contains(String s, String subs, int start, int end)
    {
        // last is the final start index at which subs still ends by end: s=abcabc, subs=ca, start
        // 0, end 3 gives last 2, and the match at 2 is returned. A negative start counts from 0,
        // and startsWith is false past the end of s.
        int last = end - subs.length() + 1;
        for (int i = Math.max(start, 0); i <= last; i++) {
            if (s.startsWith(subs, i))
                return i;
        }
        return -1;
    }

    /**
     * Compares two CFML values as the array search functions do: simple values (strings, numbers,
     * booleans) compare as numbers when both are numeric, as booleans when both are boolean words,
     * and otherwise as strings (ignoring case if asked); other values compare with equals.
     */
    public static boolean cfobjectEquals(Object a, Object b, boolean ignoreCase)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // "1.0" and 1 are equal as numbers, and "yes" and Boolean.TRUE as booleans; "yes" and
        // "true" are both strings, so they compare as text and differ.
        if (isSimple(a) && isSimple(b)) {
            // Trimmed text is used only for the number and boolean tests; the final comparison
            // uses the untrimmed text, so " a" and "a" differ.
            String sa = a.toString().trim();
            String sb = b.toString().trim();
            Double da = toNumber(a, sa);
            Double db = toNumber(b, sb);
            if (da != null && db != null)
                return da.doubleValue() == db.doubleValue();
            Boolean ba = toBoolean(sa);
            Boolean bb = toBoolean(sb);
            // Words are compared as booleans only when one side really is a Boolean.
            if (ba != null && bb != null && (a instanceof Boolean || b instanceof Boolean))
                return ba.equals(bb);
            return ignoreCase ? a.toString().equalsIgnoreCase(b.toString()) : a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    /** Strings, numbers, booleans, and the runtime's number and boolean wrappers (CFBoolean...). */
    private static boolean isSimple(Object o)
    {
        if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Character)
            return true;
        String name = o.getClass().getName();
        // Runtime wrappers are recognised by the class-name prefix coldfusion.runtime.CF; maps and
        // collections with that prefix are not simple.
        return name.startsWith("coldfusion.runtime.CF") && !(o instanceof java.util.Map) && !(o instanceof java.util.Collection);
    }

    private static Double toNumber(Object o, String s)
    {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        // The text must end in a digit or '.', which keeps out forms Double.valueOf would take,
        // such as NaN, Infinity, 1d or 1f.
        if (s.isEmpty() || !(Character.isDigit(s.charAt(s.length() - 1)) || s.endsWith(".")))
            return null;
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Boolean toBoolean(String s)
    {
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
            return Boolean.FALSE;
        return null;
    }

    /**
     * True when o is a CFML function value: a user-defined function or closure, or a built-in
     * function passed as a value.
     */
    public static boolean isCFMethod(Object o)
    {
        if (o == null)
            return false;
        for (Class c : cfMethodClasses()) {
            if (c.isInstance(o))
                return true;
        }
        return false;
    }

    private static Class[] cfMethodClasses()
    {
        Class[] classes = cfMethodClasses;
        if (classes == null) {
            java.util.List<Class> found = new java.util.ArrayList<>();
            for (String name : CF_METHOD_CLASSES) {
                try {
                    // With initialize false the class is loaded without running its static
                    // initializers. A class that can't be found is left out, and with none found
                    // isCFMethod is always false.
                    found.add(Class.forName(name, false, Utils.class.getClassLoader()));
                } catch (ClassNotFoundException ex) {
                    // that kind of function is not part of this build
                }
            }
            cfMethodClasses = classes = found.toArray(new Class[0]);
        }
        return classes;
    }

    /**
     * The name under which a CFML function value is invoked as a callback: the function's own
     * name. isUDF tells a user-defined function from a built-in one; both report their name
     * through getName. A value that is no function goes by its text, so that calling it fails as
     * CfJspPage.NotAFunctionException.
     */
    public static String getCallbackName(Object callback, boolean isUDF)
    {
        try {
            // Any public no-argument getName is used, whether or not the value is a function. A
            // value with none, or whose getName throws, goes by its text, and a getName returning
            // null gives null.
            Method getName = callback.getClass().getMethod("getName");
            Object name = getName.invoke(callback);
            return name == null ? null : name.toString();
        } catch (ReflectiveOperationException ex) {
            return String.valueOf(callback);
        }
    }

    public static File getCanonicalFile(String path)
    {
        return getCanonicalFile(new File(path));
    }

    /** The canonical form of the file, or its absolute form when the canonical one can't be had. */
    public static File getCanonicalFile(File file)
    {
        try {
            return file.getCanonicalFile();
        } catch (IOException ex) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * A hexadecimal digest rewritten in base 36 (shorter, still only letters and digits, fit for
     * cookie names); a string that isn't hexadecimal is encoded from its UTF-8 bytes.
     */
    public static String toBase36(String s)
    {
        BigInteger n;
        try {
            n = new BigInteger(s, 16);
        } catch (NumberFormatException ex) {
            n = new BigInteger(1, s.getBytes(StandardCharsets.UTF_8));
        }
        // "ff" gives 255, written 73 (7×36+3). Leading zeros are lost, so 00ff and ff give the
        // same result, and a leading '-' parses as a negative number.
        return n.toString(36);
    }

    /**
     * Makes sure that the web application names the folder for compiled pages (context attribute
     * coldfusion.compiler.outputDir): the init parameter of that name, or else cfclasses under the
     * container's temporary folder (or the system's). The folder is created.
     */
    public static void setupCompiler(ServletContext application) throws IOException
    {
        if (application.getAttribute(COMPILER_OUTPUT_DIR) != null)
            return;
        String dir = application.getInitParameter(COMPILER_OUTPUT_DIR);
        // A blank init parameter counts as none. The container's TEMPDIR attribute is used only
        // when it is a File; otherwise java.io.tmpdir is used.
        if (dir == null || dir.trim().length() == 0) {
            Object temp = application.getAttribute(ServletContext.TEMPDIR);
            File base = temp instanceof File ? (File) temp : new File(System.getProperty("java.io.tmpdir"));
            dir = new File(base, "cfclasses").getPath();
        }
        // "/WEB-INF/cfclasses" is a path of the web application when its parent isn't a folder on disk
        File parent = new File(dir).getParentFile();
        // For /WEB-INF/cfclasses, when /WEB-INF isn't a folder on disk, getRealPath maps the path
        // into the deployed application; when getRealPath gives null, the path is kept as written.
        if (dir.startsWith("/") && parent != null && !parent.isDirectory() && application.getRealPath(dir) != null)
            dir = application.getRealPath(dir);
        File out = getCanonicalFile(dir);
        if (!out.isDirectory() && !out.mkdirs())
            throw new IOException("Unable to create the folder for compiled pages: " + out);
        // The stored path is the canonical form of the folder, or its absolute form when that
        // can't be had.
        application.setAttribute(COMPILER_OUTPUT_DIR, out.getPath());
    }

    /**
     * Parses the application's WEB-INF/web.xml once (with external entities off) and keeps the
     * document in the context attribute coldfusion.web.xml. An application without one, or with
     * one that doesn't parse, gets no attribute.
     */
    public static void parseWebXml(ServletContext application)
    {
        if (application.getAttribute(WEB_XML) != null)
            return;
        try (InputStream in = application.getResourceAsStream("/WEB-INF/web.xml")) {
            if (in == null)
                return;
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity, such as a DTD named in the DOCTYPE, resolves to empty input,
            // so parsing never fetches it.
            builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
            Document doc = builder.parse(in);
            application.setAttribute(WEB_XML, doc);
        } catch (Exception ex) {
            // Any failure is only logged, and the attribute stays unset.
            application.log("Unable to read WEB-INF/web.xml: " + ex);
        }
    }
}
