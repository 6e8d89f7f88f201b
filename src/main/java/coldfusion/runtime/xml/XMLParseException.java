/*
 * Reports XML that could not be read back as a value, keeping the parser failure as its cause; a
 * null reason is stored as empty.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.ApplicationException;

/**
 * The XML could not be read back as a value. {reason}
 */
public class XMLParseException extends ApplicationException
{
    public String reason;

    public XMLParseException(String reason, Throwable cause) {
        super(cause);
        this.reason = reason == null ? "" : reason;
    }
}
