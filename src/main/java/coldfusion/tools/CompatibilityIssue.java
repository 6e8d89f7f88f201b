/*
 * An immutable record of one compatibility.xml entry, built by CompatibilityMetaInfo from an
 * element's tag name, attributes and trimmed text, and read back field by field when a finding is
 * reported.
 */
package coldfusion.tools;

/**
 * One entry of compatibility.xml: a tag, function or other language feature whose behaviour
 * changed in a version of the engine, how severe the change is for older code and how to fix it.
 */
public class CompatibilityIssue
{
    /**
     * These values are the element names of compatibility.xml, because CompatibilityMetaInfo takes
     * the category straight from the element's tag name.
     */
    public static final String TAG = "tag";
    public static final String FUNCTION = "function";
    public static final String OTHER = "other";

    private final String name;
    private final String category;
    private final String version;
    private final String severity;
    private final String remedy;

    public CompatibilityIssue(String name, String category, String version, String severity, String remedy)
    {
        this.name = name;
        this.category = category;
        this.version = version;
        this.severity = severity;
        this.remedy = remedy;
    }

    public String getName()
    {
        return name;
    }

    /**
     * TAG, FUNCTION or OTHER.
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * The version in which the feature changed.
     */
    public String getVersion()
    {
        return version;
    }

    public String getSeverity()
    {
        return severity;
    }

    public String getRemedy()
    {
        return remedy;
    }
}
