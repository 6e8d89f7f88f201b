/*
 * Adds nothing to PageElementStat: the tag name becomes the statistic's name, and only the class
 * marks it as a tag rather than a FunctionStat.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.stack.CFStack;

import java.util.List;

/**
 * Timing of one tag of a monitored request.
 */
public class TagStat extends PageElementStat {

    public TagStat(String tagName, String templatePath, int lineNo, long startTime, long endTime,
            CFStack stackTrace, List<TagAttribute> tagAttributes) {
        super(tagName, templatePath, lineNo, startTime, endTime, stackTrace, tagAttributes);
    }
}
