/*
 * Turns one CompatibilityIssue into a validation result. The constructor copies the issue's fields
 * into public fields that the message template reads, and the getters hand them back. It behaves
 * as a leaf: its result collection is itself alone, and it refuses to collect other results.
 */
package coldfusion.tools;

import coldfusion.compiler.validation.CFMLValidationException;

import java.util.Collection;
import java.util.Collections;

/**
 * A use of a feature listed in compatibility.xml, found by the code analyzer on the lines it
 * gives.
 *
 * @message {name} ({category}) changed in version {version}: {remedy}
 */
public class CompatibilityException extends CFMLValidationException
{
    public String name;

    public String category;

    public String version;

    public String severity;

    public String remedy;

    public CompatibilityException(CompatibilityIssue issue)
    {
        this.name = issue.getName();
        this.category = issue.getCategory();
        this.version = issue.getVersion();
        this.severity = issue.getSeverity();
        this.remedy = issue.getRemedy();
    }

    public String getFeatureName()
    {
        return name;
    }

    public String getCategory()
    {
        return category;
    }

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

    /**
     * A single finding holds no further results.
     */
    public void collectValidationResult(CFMLValidationException error)
    {
        // Throwing instead of ignoring the call means a result handed to a finding is never
        // dropped unnoticed.
        throw new UnsupportedOperationException("a finding collects no results");
    }

    public Collection getValidationResult()
    {
        // The finding reports itself as its only result, so code that walks results treats a
        // finding and a container alike.
        return Collections.singletonList(this);
    }

    public void reset()
    {
        // Only the error token kept by the base class is cleared; the copied issue fields stay as
        // they were.
        errorToken = null;
    }
}
