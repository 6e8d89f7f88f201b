/*
 * Builds the tag-to-module lookup once, when the class loads, and exposes it only through the
 * public tags field. The class holds no other state and cannot be instantiated.
 */
package coldfusion.osgi.scanner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Which optional module each tag belongs to, so that a page using a tag of a module that isn't
 * installed gets told which module to install. tags maps the lower-case tag name to the module's
 * name; the exchange tags share the key "exchange".
 */
public final class ModulesCodeScannerValidator
{
    /**
     * Read-only view, so put or remove throws UnsupportedOperationException. Because it is filled
     * in the static block, it is complete before any caller can read it.
     */
    public static final Map<String, String> tags;

    static {
        Map<String, String> m = new HashMap<>();
        // Each pair is tag name, then module name. Several tags can map to one module, for example
        // cfpop and cfimap both give "mail".
        String[][] pairs = {
            { "cfpdf", "pdf" }, { "cfpdfform", "pdf" }, { "cfpdfformparam", "pdf" }, { "cfpdfparam", "pdf" },
            { "cfpdfsubform", "pdf" }, { "cfdocument", "document" }, { "cfdocumentitem", "document" },
            { "cfdocumentsection", "document" }, { "cfhtmltopdf", "htmltopdf" }, { "cfhtmltopdfitem", "htmltopdf" },
            { "cfimage", "image" }, { "cfspreadsheet", "spreadsheet" }, { "cfchart", "chart" },
            { "cfchartdata", "chart" }, { "cfchartseries", "chart" }, { "cfftp", "ftp" }, { "cfmail", "mail" },
            { "cfmailparam", "mail" }, { "cfmailpart", "mail" }, { "cfpop", "mail" }, { "cfimap", "mail" },
            { "cfldap", "ldap" }, { "cffeed", "feed" }, { "cfreport", "report" }, { "cfreportparam", "report" },
            { "cfprint", "print" }, { "cfsharepoint", "sharepoint" }, { "cfpresentation", "presentation" },
            { "cfpresentationslide", "presentation" }, { "cfpresenter", "presentation" }, { "cfzip", "zip" },
            { "cfzipparam", "zip" }, { "exchange", "exchange" }
        };
        // A repeated key would overwrite an earlier pair. Every tag here appears once, so all 33
        // pairs end up in the map.
        for (String[] p : pairs)
            m.put(p[0], p[1]);
        // Lookups are exact and case-sensitive, so tags.get("CFPDF") is null while
        // tags.get("cfpdf") gives "pdf".
        tags = Collections.unmodifiableMap(m);
    }

    /**
     * Private, and the class is final, so no instances exist.
     */
    private ModulesCodeScannerValidator()
    {
    }
}
