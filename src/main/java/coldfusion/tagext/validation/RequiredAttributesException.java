/*
 * Reports a tag used without its required attributes, keeping the tag name and the attribute text
 * in public fields.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * The tag {tagName} requires the attribute {attributes}.
 */
public class RequiredAttributesException extends ApplicationException
{
    public String tagName;

    public String attributes;

    public RequiredAttributesException(String tagName, String attributes)
    {
        this.tagName = tagName;
        this.attributes = attributes;
    }
}
