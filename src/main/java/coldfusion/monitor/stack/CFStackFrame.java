/*
 * Immutable record of one call, made when the frame is pushed; its string form identifies the call
 * site.
 */
package coldfusion.monitor.stack;

/**
 * One frame of a request's CFML call stack: a running tag or function, the template it runs in,
 * the line it was called from and when it started.
 */
public class CFStackFrame {

    private final String templatePath;
    private final String elementName;
    private final int lineNo;
    private final boolean tag;
    private final long startTime;

    public CFStackFrame(String templatePath, String elementName, int lineNo, boolean tag) {
        this.templatePath = templatePath;
        this.elementName = elementName;
        this.lineNo = lineNo;
        this.tag = tag;
        // The start time is the moment of construction, that is, of the push.
        this.startTime = System.currentTimeMillis();
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getElementName() {
        return elementName;
    }

    public int getLineNo() {
        return lineNo;
    }

    public boolean isTag() {
        return tag;
    }

    public long getStartTime() {
        return startTime;
    }

    /** As written into the code flow: name (template:line), functions with "()". */
    public String toString() {
        return elementName + (tag ? "" : "()") + " (" + templatePath + ":" + lineNo + ")";
    }
}
