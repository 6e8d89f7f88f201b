/*
 * Tests CodeAnalyzerMain on a temporary web root. Setup builds WEB-INF from the project's web.xml
 * and cftags.tld, writes sample pages, and makes a FusionContext current whose application is a
 * servlet context over that root; the previous context is restored at the end. The analyze helper
 * runs an analyzer, parses its WDDX packet and returns each reported file's findings as short
 * strings in a sorted map. The tests check which files are listed, the name, line and severity of
 * each finding, and the filters for tags, severity and version. They also cover recursion into
 * subfolders and the skipping of the server's CFIDE folder.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

class CodeAnalyzerMainTest
{
    @TempDir
    static Path webRoot;

    /**
     * The context that was current before setup, put back after all tests.
     */
    static FusionContext previous;

    /** A request of the running server (its context over the web root), and a user's folder. */
    @BeforeAll
    static void request() throws Exception
    {
        // The analyzer is given this WEB-INF folder. The copies use paths relative to the working
        // directory, so the tests must run from the project's root.
        Files.createDirectories(webRoot.resolve("WEB-INF"));
        Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), webRoot.resolve("WEB-INF/web.xml"));
        Files.copy(Paths.get("src/main/webapp/WEB-INF/cftags.tld"), webRoot.resolve("WEB-INF/cftags.tld"));
        write("app/old.cfm", "<cfset x = 1>\n<cfset static = 2>\n<cfchart format=\"png\"></cfchart>\n"
                + "<cfset o = CreateObject(\"java\", \"java.lang.StringBuilder\")>\n");
        write("app/broken.cfm", "<cfset x = 1>\n<cfset y = (1 + >\n");
        write("app/clean.cfm", "<cfset x = 1>\n<cfoutput>#x#</cfoutput>\n");
        // The extension is neither cfm nor cfc, so this file is never listed even though its
        // content would be reported.
        write("app/notes.txt", "<cfset static = 1>\n");
        // Only reached when the analysis recurses.
        write("app/sub/deep.cfm", "<cfset static = 1>\n");
        // Inside the server's own CFIDE folder, which a recursive analysis of the web root must
        // skip.
        write("CFIDE/admin.cfm", "<cfset static = 1>\n");
        // The analyzer runs under this current FusionContext. setCurrent returns the context it
        // replaces, which is kept so end() can restore it.
        ServletContextHandler context = new ServletContextHandler();
        context.setBaseResourceAsString(webRoot.toString());
        FusionContext fc = new FusionContext();
        fc.application = context.getServletContext();
        previous = FusionContext.setCurrent(fc);
    }

    @AfterAll
    static void end()
    {
        FusionContext.setCurrent(previous);
    }

    /**
     * Creates missing parent folders first, so any relative path under the web root can be
     * written.
     */
    static void write(String path, String text) throws Exception
    {
        Path file = webRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the analyzer and reads its packet back: per file (relative to the web root), its
     * findings as "COMPATIBILITY name line severity" / "VALIDATION name line".
     */
    static Map<String, List<String>> analyze(String folder, String recurse, String version, String tags, String severity)
            throws Exception
    {
        // Each call builds a new analyzer from the WEB-INF folder and the web root, so no state
        // carries over between calls.
        CodeAnalyzerMain analyzer = new CodeAnalyzerMain(webRoot.resolve("WEB-INF").toString(), webRoot.toString());
        // The third and fourth scope arguments are always "All" here. Version, tags and severity
        // are what the tests vary.
        analyzer.setAnalysisScope(version, tags, "All", "All", severity);
        // Only cfm and cfc files are analyzed. recurse is "Yes" or "No", and the last argument is
        // always "No".
        String packet = analyzer.analyze(webRoot.resolve(folder).toString(), "cfm,cfc", recurse, "No");
        assertTrue(packet.startsWith("<wddxPacket version='1.0'><header/><data><struct>"), packet);
        // The data struct is the first struct element in the packet. The file entries are its var
        // children, whose name attribute is the file's absolute path.
        Element data = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("struct").item(0);
        Map<String, List<String>> files = new TreeMap<String, List<String>>();
        // Entries are nested as follows: file var, its struct, one var per kind (COMPATIBILITY or
        // VALIDATION), that var's single child, one struct per issue, then one var per field.
        for (Element file = first(data); file != null; file = next(file)) {
            List<String> found = new ArrayList<String>();
            for (Element kind = first(first(file)); kind != null; kind = next(kind)) {
                for (Element issue = first(first(kind)); issue != null; issue = next(issue)) {
                    // Collects one issue's fields by name. Names not present give null in the
                    // string below.
                    Map<String, String> v = new TreeMap<String, String>();
                    for (Element var = first(issue); var != null; var = next(var))
                        v.put(var.getAttribute("name"), var.getTextContent());
                    // Severity is appended only when the issue has one. Parse and validation
                    // findings carry none, giving for example "VALIDATION ParseException 2".
                    found.add(kind.getAttribute("name") + " " + v.get("NAME") + " " + v.get("BEGINLINE")
                            + (v.containsKey("SEVERITY") ? " " + v.get("SEVERITY") : ""));
                }
            }
            // The key is relative to the web root, and the TreeMap sorts the keys, so keySet()
            // prints in a fixed order.
            files.put(webRoot.relativize(Paths.get(file.getAttribute("name"))).toString(), found);
        }
        return files;
    }

    /**
     * Returns the first element child, skipping the text nodes between tags, or null when there is
     * none.
     */
    static Element first(Element e)
    {
        NodeList list = e.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
            if (list.item(i) instanceof Element)
                return (Element) list.item(i);
        return null;
    }

    /**
     * Same skipping for the following siblings, and null after the last element.
     */
    static Element next(Element e)
    {
        for (org.w3c.dom.Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    @Test
    void analyzesAFolder() throws Exception
    {
        // With recursion off, sub/deep.cfm is not listed, and notes.txt is left out by its
        // extension. clean.cfm appears with no findings, so files are listed even when clean.
        Map<String, List<String>> files = analyze("app", "No", "2016", "All", "All");
        assertEquals("[app/broken.cfm, app/clean.cfm, app/old.cfm]", files.keySet().toString());
        // static is an Error, the other two are Warnings, and the findings come in line order.
        assertEquals(List.of("COMPATIBILITY static 2 Error", "COMPATIBILITY cfchart 3 Warning",
                "COMPATIBILITY CreateObject 4 Warning"), files.get("app/old.cfm"));
        assertEquals(List.of("VALIDATION ParseException 2"), files.get("app/broken.cfm"));
        assertEquals(List.of(), files.get("app/clean.cfm"));

        // a second analysis by the same analyzer reports its own file only
        CodeAnalyzerMain analyzer = new CodeAnalyzerMain(webRoot.resolve("WEB-INF").toString(), webRoot.toString());
        analyzer.setAnalysisScope("2016", "All", "All", "All", "All");
        analyzer.analyze(webRoot.resolve("app/old.cfm").toString(), "cfm", "No", "No");
        String again = analyzer.analyze(webRoot.resolve("app/clean.cfm").toString(), "cfm", "No", "No");
        assertTrue(again.contains("clean.cfm") && !again.contains("old.cfm"), again);
    }

    @Test
    void scopeAndSeverityFilters() throws Exception
    {
        // Tags "None" drops the cfchart tag finding but keeps static and CreateObject, which are
        // not tags.
        assertEquals(List.of("COMPATIBILITY static 2 Error", "COMPATIBILITY CreateObject 4 Warning"),
                analyze("app", "No", "2016", "None", "All").get("app/old.cfm"));
        // Severity "Warning" keeps only warnings, so the Error for static is dropped while the
        // cfchart tag is kept by name.
        assertEquals(List.of("COMPATIBILITY cfchart 3 Warning", "COMPATIBILITY CreateObject 4 Warning"),
                analyze("app", "No", "2016", "cfchart", "Warning").get("app/old.cfm"));
        // Severity "Error" keeps only the static finding.
        assertEquals(List.of("COMPATIBILITY static 2 Error"),
                analyze("app", "No", "2016", "All", "Error").get("app/old.cfm"));
        // changes up to the code's own version are not reported
        assertEquals(List.of(), analyze("app", "No", "2021", "All", "All").get("app/old.cfm"));
    }

    @Test
    void reportsTheLineOfAFunctionNamedAsABuiltIn(@TempDir Path dir) throws Exception
    {
        // The file is outside the web root. resolve of an absolute path yields that path, so the
        // helper analyzes it anyway and takes its single file's findings.
        Files.write(dir.resolve("udf.cfm"), "<cfscript>\nfunction len(x) { return 1; }\n</cfscript>\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("VALIDATION InvalidUDFNameException 2"),
                analyze(dir.toString(), "No", "2016", "All", "All").values().iterator().next());
    }

    @Test
    void walksSubfoldersButNotTheServersOwn() throws Exception
    {
        // "" resolves to the web root itself, analyzed recursively and only for errors. Files
        // without errors are still listed, and CFIDE is not.
        Map<String, List<String>> files = analyze("", "Yes", "2016", "All", "Error");
        assertEquals("[app/broken.cfm, app/clean.cfm, app/old.cfm, app/sub/deep.cfm]", files.keySet().toString());
        assertEquals(List.of("COMPATIBILITY static 1 Error"), files.get("app/sub/deep.cfm"));

        // a web root given with a trailing separator, as getRealPath("/") gives it
        CodeAnalyzerMain slash = new CodeAnalyzerMain(webRoot.resolve("WEB-INF").toString(), webRoot + File.separator);
        slash.setAnalysisScope("2016", "All", "All", "All", "Error");
        assertFalse(slash.analyze(webRoot.toString(), "cfm", "Yes", "No").contains("CFIDE"));
    }
}
