/*
 * Both methods take start, end, line and stack from the caller, take only name, template and
 * attributes from the event, and wrap them in a FunctionStat or TagStat.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.stack.CFStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the end events of tags and functions into the page element statistics of a request.
 * Each statistic gets its own copy of the attribute list, since the record building changes it.
 */
public class PageElementUtil {

    /**
     * The template comes from getFunctionTemplatePath, while a tag's comes from getTemplatePath.
     */
    public static FunctionStat translateToFunctionStat(FunctionEvent e, long startTime, long endTime, int lineNo, CFStack stackTrace) {
        return new FunctionStat(e.getFunctionName(), e.getFunctionTemplatePath(), lineNo, startTime, endTime,
                stackTrace, copy(e.getTagAttributes()));
    }

    public static TagStat translateToTagStat(TagEvent e, long startTime, long endTime, int lineNo, CFStack stackTrace) {
        return new TagStat(e.getTagName(), e.getTemplatePath(), lineNo, startTime, endTime, stackTrace, copy(e.getTagAttributes()));
    }

    private static List<TagAttribute> copy(List<TagAttribute> l) {
        // A null list stays null; otherwise only the list is new, so the TagAttribute objects are
        // still shared with the event.
        return l == null ? null : new ArrayList<TagAttribute>(l);
    }
}
