/*
 * One name and value pair, fixed at construction. toString renders it as name=value: a name
 * timeout with value 30 prints timeout=30, and a null value prints as name=null.
 */
package coldfusion.monitor.beans;

import java.io.Serializable;

/**
 * One attribute of a monitored tag or function call (for example cfhttp's url), as written into
 * the request's monitoring record.
 */
public class TagAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String attributeName;
    private final Object attributeValue;

    public TagAttribute(String attributeName, Object attributeValue) {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    public String toString() {
        return attributeName + "=" + attributeValue;
    }
}
