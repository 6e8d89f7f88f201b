package coldfusion.runtime;

/**
 * Could not find the included template {templateName}. The included template must exist and be readable.
 */
public class MissingIncludeException extends TemplateException
{
    public String templateName;

    public MissingIncludeException(String templateName) {
        this.templateName = templateName;
    }
}
