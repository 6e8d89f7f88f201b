package coldfusion.runtime;

/**
 * A template error occurred. The template could not be processed.
 */
public class TemplateException extends NeoException
{
    public TemplateException() {
    }

    public TemplateException(Throwable cause) {
        super(cause);
    }
}
