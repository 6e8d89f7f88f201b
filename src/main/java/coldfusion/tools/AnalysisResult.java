/*
 * Collects findings per analyzed file and writes them out by hand as WDDX XML. Each add call
 * copies the given collection into the file's entry, created on first use with both kinds present,
 * and toWddxPacket walks files, then kinds, then findings in insertion order, escaping every name
 * and string on the way.
 */
package coldfusion.tools;

import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.compiler.validation.ParseExceptionWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the code analyzer found, per file in the order analyzed: the compatibility issues and the
 * validation errors (parse errors among them). Written as a WDDX 1.0 packet: a struct keyed by
 * file path, each entry a struct of two arrays, COMPATIBILITY and VALIDATION, of structs with
 * NAME, CATEGORY, MESSAGE, REMEDY, BEGINLINE and ENDLINE (and VERSION and SEVERITY for
 * compatibility issues). A file without findings has two empty arrays.
 */
public class AnalysisResult
{
    static final String COMPATIBILITY = "COMPATIBILITY";
    static final String VALIDATION = "VALIDATION";

    /**
     * Insertion-ordered at both levels, so files appear in the order first added and each file
     * lists COMPATIBILITY before VALIDATION even when only validation results were added.
     */
    private final Map<String, Map<String, List<Object>>> files = new LinkedHashMap<String, Map<String, List<Object>>>();

    /**
     * The compatibility issues of file; they replace those of an earlier analysis of it.
     */
    public void addCompatibilityResult(String file, Collection result)
    {
        // The collection is copied, so later changes by the caller do not reach the packet;
        // replacing the list keeps the key's place in the entry.
        entry(file).put(COMPATIBILITY, new ArrayList<Object>(result));
    }

    public void addValidationResult(String file, Collection result)
    {
        entry(file).put(VALIDATION, new ArrayList<Object>(result));
    }

    private Map<String, List<Object>> entry(String file)
    {
        // Creating both lists up front is what gives a file with findings of only one kind an
        // empty array for the other.
        Map<String, List<Object>> e = files.get(file);
        if (e == null) {
            e = new LinkedHashMap<String, List<Object>>();
            e.put(COMPATIBILITY, new ArrayList<Object>());
            e.put(VALIDATION, new ArrayList<Object>());
            files.put(file, e);
        }
        return e;
    }

    public void toWddxPacket(Writer out) throws IOException
    {
        out.write("<wddxPacket version='1.0'><header/><data><struct>");
        for (Map.Entry<String, Map<String, List<Object>>> file : files.entrySet()) {
            startVar(out, file.getKey());
            out.write("<struct>");
            for (Map.Entry<String, List<Object>> kind : file.getValue().entrySet()) {
                startVar(out, kind.getKey());
                // The length attribute is the list size and exactly that many findings follow,
                // e.g. length='2' then two structs.
                out.write("<array length='" + kind.getValue().size() + "'>");
                for (Object found : kind.getValue())
                    writeFinding(out, found);
                out.write("</array></var>");
            }
            out.write("</struct></var>");
        }
        out.write("</struct></data></wddxPacket>");
        // Flushed but not closed: the writer stays the caller's to close.
        out.flush();
    }

    private static void writeFinding(Writer out, Object found) throws IOException
    {
        out.write("<struct>");
        // Validation exceptions give named fields; any other object is written only as MESSAGE,
        // its String.valueOf text, so null becomes "null".
        if (found instanceof CFMLValidationException) {
            CFMLValidationException e = (CFMLValidationException) found;
            stringVar(out, "NAME", e.getFeatureName());
            stringVar(out, "CATEGORY", e.getCategory());
            // Compatibility findings get VERSION, SEVERITY and REMEDY, wrapped parse errors get
            // only REMEDY, and other validation errors get none of the three.
            if (e instanceof CompatibilityException) {
                CompatibilityException c = (CompatibilityException) e;
                stringVar(out, "VERSION", c.getVersion());
                stringVar(out, "SEVERITY", c.getSeverity());
                stringVar(out, "REMEDY", c.getRemedy());
            } else if (e instanceof ParseExceptionWrapper) {
                stringVar(out, "REMEDY", ((ParseExceptionWrapper) e).getRemedy());
            }
            stringVar(out, "MESSAGE", message(e));
            numberVar(out, "BEGINLINE", e.getBeginLine());
            numberVar(out, "ENDLINE", e.getEndLine());
        } else {
            stringVar(out, "MESSAGE", String.valueOf(found));
        }
        out.write("</struct>");
    }

    private static String message(Throwable t)
    {
        // Falls back to the wrapper's message field when getMessage is null or empty, so parse
        // errors keep their text; other exceptions may still give null, which stringVar writes as
        // an empty string.
        String m = t.getMessage();
        if ((m == null || m.length() == 0) && t instanceof ParseExceptionWrapper)
            m = ((ParseExceptionWrapper) t).message;
        return m;
    }

    private static void startVar(Writer out, String name) throws IOException
    {
        out.write("<var name='");
        escape(out, name);
        out.write("'>");
    }

    private static void stringVar(Writer out, String name, String value) throws IOException
    {
        startVar(out, name);
        out.write("<string>");
        // Null values become empty strings, so each named key is still written.
        escape(out, value == null ? "" : value);
        out.write("</string></var>");
    }

    private static void numberVar(Writer out, String name, int value) throws IOException
    {
        startVar(out, name);
        out.write("<number>" + value + "</number></var>");
    }

    /**
     * XML escapes; control characters other than tab, new line and return become WDDX char
     * elements.
     */
    private static void escape(Writer out, String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.write("&amp;"); break;
            case '<': out.write("&lt;"); break;
            case '>': out.write("&gt;"); break;
            case '\'': out.write("&apos;"); break;
            case '"': out.write("&quot;"); break;
            default:
                // For example "a<b" becomes "a&lt;b" and the character 0x01 becomes <char
                // code='01'/>, two uppercase hex digits; tab, new line and return pass unchanged.
                if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                    out.write("<char code='" + String.format("%02X", (int) c) + "'/>");
                else
                    out.write(c);
            }
        }
    }
}
