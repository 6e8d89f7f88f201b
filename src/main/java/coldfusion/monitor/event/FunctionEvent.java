/*
 * Function-call variant of PageElementEvent that adds the function's name and its defining
 * template; location, timing and stack come from the base class's populate.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.beans.TagAttribute;

import java.util.List;

/**
 * The end of a function call, with the template that defines the function and the attributes
 * the call reported, if any.
 */
public class FunctionEvent extends PageElementEvent {

    private String functionName;
    private String functionTemplatePath;

    /**
     * No attributes, so getTagAttributes returns null for this event.
     */
    public FunctionEvent() {
        super(null);
    }

    public FunctionEvent(List<TagAttribute> tagAttributes) {
        super(tagAttributes);
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    /** The defining template when known, else the template the call ran in. */
    public String getFunctionTemplatePath() {
        // Before populate has run, both may be null, because the fallback value is set by
        // populate.
        return functionTemplatePath != null ? functionTemplatePath : getTemplatePath();
    }

    public void setFunctionTemplatePath(String functionTemplatePath) {
        this.functionTemplatePath = functionTemplatePath;
    }
}
