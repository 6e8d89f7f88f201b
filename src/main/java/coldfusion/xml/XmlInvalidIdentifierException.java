/*
 * Expression error naming a string that was rejected as an XML element name; the public field
 * carries that name.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;

/**
 * {name} is not a valid XML element name. An element name starts with a letter or underscore and
 * holds only letters, digits, hyphens, underscores and periods.
 */
public class XmlInvalidIdentifierException extends ExpressionException
{
    public String name;

    public XmlInvalidIdentifierException(String name) {
        this.name = name;
    }
}
