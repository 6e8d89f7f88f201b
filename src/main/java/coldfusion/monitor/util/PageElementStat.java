/*
 * Subclasses only pass their values to this constructor. Everything is fixed there except the
 * name, which setName can replace later.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.stack.CFStack;

import java.util.List;

/**
 * Timing of one tag or function call of a monitored request, with the call stack it ran under
 * and the attributes recorded for it.
 */
public abstract class PageElementStat {

    /**
     * Not final, unlike the other fields, because setName can rename the statistic.
     */
    private String name;
    private final String templatePath;
    private final int lineNo;
    private final long startTime;
    private final long endTime;
    private final CFStack stackTrace;
    /**
     * May be null; PageElementUtil passes null through when an event has no attributes.
     */
    private final List<TagAttribute> tagAttributes;

    protected PageElementStat(String name, String templatePath, int lineNo, long startTime, long endTime,
            CFStack stackTrace, List<TagAttribute> tagAttributes) {
        this.name = name;
        this.templatePath = templatePath;
        this.lineNo = lineNo;
        this.startTime = startTime;
        this.endTime = endTime;
        this.stackTrace = stackTrace;
        this.tagAttributes = tagAttributes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public int getLineNo() {
        return lineNo;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getExecutionTime() {
        // Negative spans are reported as zero: start 1000 and end 990 give 0, not -10, while start
        // 1000 and end 1250 give 250.
        return Math.max(0, endTime - startTime);
    }

    public CFStack getStackTrace() {
        return stackTrace;
    }

    /** The recorded attributes (a list the caller may change), or null when none were recorded. */
    public List<TagAttribute> getTagAttributes() {
        return tagAttributes;
    }
}
