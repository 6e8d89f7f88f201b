/*
 * A list always starts with one attribute, from the constructor or getInstance, and
 * addTagAttribute appends more. getTagAttributes hands out the live list, so a caller holding it
 * sees later additions.
 */
package coldfusion.monitor.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attributes recorded for one monitored call, in the order they were added.
 */
public class TagAttributeList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<TagAttribute> tagAttributes = new ArrayList<TagAttribute>();

    public TagAttributeList(String name, Object value) {
        addTagAttribute(name, value);
    }

    public static TagAttributeList getInstance(String name, Object value) {
        return new TagAttributeList(name, value);
    }

    public void addTagAttribute(String name, Object value) {
        tagAttributes.add(new TagAttribute(name, value));
    }

    public List<TagAttribute> getTagAttributes() {
        return tagAttributes;
    }
}
