/*
 * Carries the tag, attribute and reason of a rejected attribute value in public fields named like
 * the placeholders of the class comment.
 */
package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * The value of the attribute {attribute} of the tag {tagName} is not valid: {reason}
 */
public class IllegalAttributeValueException extends ApplicationException
{
    public String tagName;

    public String attribute;

    public String reason;

    public IllegalAttributeValueException(String tagName, String attribute, String reason)
    {
        this.tagName = tagName;
        this.attribute = attribute;
        this.reason = reason;
    }
}
