/*
 * A plain mutable holder with a no-argument constructor and a getter and setter per field. Nothing
 * is checked: every string starts null and the size starts at 0 until set.
 */
package coldfusion.monitor.beans;

/**
 * A variable of a request as its monitoring record lists it: name, scope, kind, size in bytes,
 * and the template and function it was set in.
 */
public class VariableBean {

    private String name;
    private String scope;
    private String type;
    /**
     * Size in bytes as the setter gives it; it reads 0 both when unset and when the variable was
     * measured as empty.
     */
    private long size;
    private String templateName;
    private String functionName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
