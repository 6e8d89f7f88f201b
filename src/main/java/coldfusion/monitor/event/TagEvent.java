/*
 * Tag variant of PageElementEvent that records the tag's public name at construction.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.tagext.GenericTag;

import java.util.List;

/**
 * The end of a tag (named as pages write it, such as cfhttp), with the attributes the tag
 * reported, if any.
 */
public class TagEvent extends PageElementEvent {

    private final String tagName;

    public TagEvent(GenericTag tag) {
        this(null, tag);
    }

    public TagEvent(List<TagAttribute> attributes, GenericTag tag) {
        super(attributes);
        // The tag must be non-null; only its name is kept, not the tag itself.
        this.tagName = tag.getTagPublicName();
    }

    public String getTagName() {
        return tagName;
    }
}
