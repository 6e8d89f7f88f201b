/*
 * Reports a value with no XML form. A null reason is stored as an empty string, so the {reason}
 * placeholder gets text.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.ApplicationException;

/**
 * The value could not be serialized to XML. {reason}
 */
public class SerializationException extends ApplicationException
{
    public String reason;

    public SerializationException(String reason) {
        this.reason = reason == null ? "" : reason;
    }
}
