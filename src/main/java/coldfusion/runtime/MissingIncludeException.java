/*
 * Reports an include whose template can't be found, setting templateName and missingFileName from
 * the same argument.
 */
package coldfusion.runtime;

/**
 * Could not find the included template {templateName}. The included template must exist and be readable.
 */
public class MissingIncludeException extends TemplateException
{
    public String templateName;
    /** cfcatch.missingFileName */
    public String missingFileName;

    public MissingIncludeException(String templateName) {
        this.templateName = templateName;
        this.missingFileName = templateName;
    }
}
