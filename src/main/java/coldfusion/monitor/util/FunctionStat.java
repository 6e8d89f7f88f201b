/*
 * Adds nothing to PageElementStat: the function name becomes the statistic's name, and only the
 * class tells a function call apart from a TagStat.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.stack.CFStack;

import java.util.List;

/**
 * Timing of one function call (built-in or user-defined) of a monitored request.
 */
public class FunctionStat extends PageElementStat {

    public FunctionStat(String functionName, String templatePath, int lineNo, long startTime, long endTime,
            CFStack stackTrace, List<TagAttribute> tagAttributes) {
        super(functionName, templatePath, lineNo, startTime, endTime, stackTrace, tagAttributes);
    }
}
