/*
 * Loads compatibility.xml into a per-file cache and answers which recorded changes apply to a
 * feature name. The private constructor parses the file once and groups its entries by lower-cased
 * name. instance() keys the cached object by absolute path, so every way of naming a file yields
 * the same table. lookup() then filters a name's entries with compareVersions, keeping those whose
 * version is later than the one asked about.
 */
package coldfusion.tools;

import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The contents of a compatibility.xml file: for every tag, function and other feature whose
 * behaviour changed, the version of the change, its severity and its remedy. The file looks like
 *
 * <pre>
 * &lt;compatibility&gt;
 *   &lt;tag name="cfapplet" version="2018" severity="Error"&gt;remedy text&lt;/tag&gt;
 *   &lt;function name="GetK2ServerDocCount" version="2018" severity="Error"&gt;...&lt;/function&gt;
 *   &lt;other name="static" version="2021" severity="Error"&gt;...&lt;/other&gt;
 * &lt;/compatibility&gt;
 * </pre>
 *
 * One instance is kept per file; names are matched in any case.
 */
public class CompatibilityMetaInfo
{
    /**
     * computeIfAbsent on a ConcurrentHashMap builds each instance at most once, even when several
     * threads ask for the same path together.
     */
    private static final Map<String, CompatibilityMetaInfo> instances = new ConcurrentHashMap<String, CompatibilityMetaInfo>();

    /** Issues by lower-case feature name. */
    private final Map<String, List<CompatibilityIssue>> issues = new ConcurrentHashMap<String, List<CompatibilityIssue>>();

    private CompatibilityMetaInfo(File file)
    {
        Document doc;
        // A path that isn't a regular file, whether a folder or a missing path, falls back to the
        // copy on the class path.
        try (InputStream in = file.isFile() ? new FileInputStream(file)
                : CompatibilityMetaInfo.class.getResourceAsStream("compatibility.xml")) {
            DocumentBuilder builder = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder();
            doc = builder.parse(in);
        } catch (Exception e) {
            // Any read or parse failure, including a bundled resource that can't be opened,
            // becomes a CodeAnalyzerException.
            throw new CodeAnalyzerException(e);
        }
        // Only direct children of the root element are read; text, whitespace and comment nodes
        // are skipped by the type check below.
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element el = (Element) node;
            String name = el.getAttribute("name").trim();
            // An entry without a name could never be looked up, so it is dropped.
            if (name.length() == 0)
                continue;
            CompatibilityIssue issue = new CompatibilityIssue(name, el.getTagName(),
                    el.getAttribute("version").trim(), el.getAttribute("severity").trim(), el.getTextContent().trim());
            // One name may appear in several elements, for example as both a tag and a function or
            // in two versions, so each name maps to a list. The English locale keeps lower-casing
            // the same as in lookup on every default locale.
            issues.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), k -> new ArrayList<CompatibilityIssue>()).add(issue);
        }
    }

    /**
     * The meta information of the file at path, read once; where there is no such file, that of
     * the compatibility.xml shipped with the analyzer (beside this class on the class path).
     */
    public static CompatibilityMetaInfo instance(String path)
    {
        File file = new File(path).getAbsoluteFile();
        // Two spellings of the same relative path resolve to one absolute key, so they share one
        // cached table.
        return instances.computeIfAbsent(file.getPath(), k -> new CompatibilityMetaInfo(file));
    }

    /**
     * The issues of the feature called name that changed after version (all of its issues when
     * version is null or empty); an empty list when there are none.
     */
    public List<CompatibilityIssue> lookup(String name, String version)
    {
        // A null name and an unknown name both end in the empty list, never in null.
        List<CompatibilityIssue> all = (name == null) ? null : issues.get(name.toLowerCase(Locale.ENGLISH));
        if (all == null)
            return Collections.emptyList();
        List<CompatibilityIssue> found = new ArrayList<CompatibilityIssue>();
        for (CompatibilityIssue issue : all) {
            // Example: asked with "2018", an issue at "2021" compares greater and is kept, while
            // one at "2018" compares equal and is left out.
            if (version == null || version.length() == 0 || compareVersions(issue.getVersion(), version) > 0)
                found.add(issue);
        }
        return found;
    }

    /**
     * Compares dotted version numbers ("2021", "2023.0.1") part by part as numbers; a part that
     * isn't a number compares as text.
     */
    static int compareVersions(String a, String b)
    {
        // Commas split parts as dots do, and a missing part counts as "0", so "2023" equals
        // "2023.0".
        String[] pa = a.split("[.,]");
        String[] pb = b.split("[.,]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                // A part that isn't a number, such as "hf1", is compared as text without case, so
                // it ranks by its letters and not by any value.
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }
}
