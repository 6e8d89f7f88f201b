/*
 * Holds the filters the analyzer applies before reporting an issue. Each scope string is parsed
 * into a set of lower-case names, or null when it contains All, and lookups lower-case the name
 * before testing it; the constructor starts every scope at All, while a null setter argument
 * empties that scope.
 */
package coldfusion.tools;

import coldfusion.Version;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * What the code analyzer reports: the version the code was written for (changes made after it
 * and up to this engine's version are reported), and which tags, functions, other features and
 * severities are looked at. Each of the four scopes is "All", "None" (or empty), or a list of
 * names separated by commas, matched in any case.
 */
public class AnalysisScope
{
    private static final String ALL = "all";

    private String codeVersion;
    private Set<String> tagScope;
    private Set<String> funcScope;
    private Set<String> otherScope;
    private Set<String> severityScope;

    public AnalysisScope()
    {
        setTagScope(ALL);
        setFuncScope(ALL);
        setOtherScope(ALL);
        setSeverityScope(ALL);
    }

    public String getCodeVersion()
    {
        return codeVersion;
    }

    public void setCodeVersion(String codeVersion)
    {
        // Trimmed so surrounding spaces do not disturb the version comparison; null or empty means
        // every change up to the engine's version counts.
        this.codeVersion = codeVersion == null ? null : codeVersion.trim();
    }

    public void setTagScope(String tagScope)
    {
        this.tagScope = parse(tagScope);
    }

    public void setFuncScope(String funcScope)
    {
        this.funcScope = parse(funcScope);
    }

    public void setOtherScope(String otherScope)
    {
        this.otherScope = parse(otherScope);
    }

    public void setSeverityScope(String severityScope)
    {
        this.severityScope = parse(severityScope);
    }

    /**
     * True when a change made in version concerns the code: it came after the code's version and
     * not after this engine's.
     */
    public boolean checkForCompatibility(String version)
    {
        if (version == null || version.length() == 0)
            return false;
        // Changes later than this engine's major version are never reported, whatever the code
        // version.
        if (CompatibilityMetaInfo.compareVersions(version, Version.getMajor()) > 0)
            return false;
        return codeVersion == null || codeVersion.length() == 0
                || CompatibilityMetaInfo.compareVersions(version, codeVersion) > 0;
    }

    public boolean isInSeverityScope(String severity)
    {
        return inScope(severityScope, severity);
    }

    /**
     * True when the feature called name of the category (CompatibilityIssue.TAG, FUNCTION or
     * OTHER) is analyzed.
     */
    public boolean isInScope(String category, String name)
    {
        if (CompatibilityIssue.TAG.equals(category))
            return inScope(tagScope, name);
        if (CompatibilityIssue.FUNCTION.equals(category))
            return inScope(funcScope, name);
        return inScope(otherScope, name);
    }

    private static boolean inScope(Set<String> scope, String name)
    {
        // A null set means every name, a null one included; a real set needs a non-null name,
        // compared in lower case, e.g. "CFQuery" matches a scope of "cfquery".
        return scope == null || (name != null && scope.contains(name.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * null stands for all names; "None" or an empty scope gives an empty set.
     */
    private static Set<String> parse(String scope)
    {
        if (scope == null)
            return new HashSet<String>();
        Set<String> names = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(scope, ",");
        while (st.hasMoreTokens()) {
            // Tokens are trimmed and lower-cased, so "CFQuery , cfmail" gives {cfquery, cfmail};
            // an "all" token anywhere, as in "cfquery,All", makes the whole scope all names.
            String name = st.nextToken().trim().toLowerCase(Locale.ENGLISH);
            if (name.equals(ALL))
                return null;
            // Empty tokens from doubled commas and the word none are dropped, so "None" yields an
            // empty set that matches nothing.
            if (name.length() > 0 && !name.equals("none"))
                names.add(name);
        }
        return names;
    }
}
