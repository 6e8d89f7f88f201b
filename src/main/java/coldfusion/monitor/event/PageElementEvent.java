/*
 * Shared base of tag and function events. The caller constructs the event with its attributes,
 * then calls populate with the request's monitor data at the end of the call. From then on the
 * getters return fixed values, unless populate is called again.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.stack.CFStackFrame;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.List;

/**
 * The end of a tag or function call. populate takes the call's start time, line and template
 * from the innermost stack frame (the call's own, still on the stack) and a copy of the stack.
 */
public abstract class PageElementEvent {

    private RequestMonitorData requestMonitorData;
    private long startTime;
    private long endTime;
    private int lineNo;
    private String templatePath;
    private CFStack stackTrace;
    /**
     * May be null; subclasses pass null when the call reported no attributes.
     */
    private final List<TagAttribute> tagAttributes;

    protected PageElementEvent(List<TagAttribute> tagAttributes) {
        this.tagAttributes = tagAttributes;
    }

    public void populate(RequestMonitorData rmd) {
        requestMonitorData = rmd;
        endTime = System.currentTimeMillis();
        // The start defaults to the end, so with no stack frame the duration comes out as zero
        // rather than as the whole time since the epoch.
        startTime = endTime;
        CFStack stack = rmd.getCFStack();
        CFStackFrame frame = stack != null ? stack.peekStackFrame() : null;
        if (frame != null) {
            startTime = frame.getStartTime();
            lineNo = frame.getLineNo();
            templatePath = frame.getTemplatePath();
            stackTrace = new CFStack(stack);
        } else {
            // Without a frame the line number stays 0 and the template stays null, but the stack
            // trace is still a non-null, empty stack.
            stackTrace = new CFStack();
        }
    }

    public RequestMonitorData getRequestMonitorData() {
        return requestMonitorData;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public CFStack getStackTrace() {
        return stackTrace;
    }

    public List<TagAttribute> getTagAttributes() {
        return tagAttributes;
    }
}
