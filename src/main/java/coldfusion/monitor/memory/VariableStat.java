/*
 * Built from name, scope, template and function and stored under makeKey. setSize and
 * setMemoryTracker are fed repeatedly as the variable changes. getMaxSize reports the larger of
 * the sizes seen and the tracker's peak.
 */
package coldfusion.monitor.memory;

/**
 * Memory statistic of one variable of a request, kept per template, function, name and scope.
 * A simple value carries its size; a complex one its tracker, whose highest estimate counts.
 */
public class VariableStat {

    private final String name;
    private final int scopeType;
    private final String templateName;
    private final String functionName;
    /**
     * Mutable, so a later change of the variable's type overwrites it.
     */
    private String type;
    private long maxSize;
    private MemoryTracker memoryTracker;

    public VariableStat(String name, int scopeType, String templateName, String functionName) {
        this.name = name;
        this.scopeType = scopeType;
        this.templateName = templateName;
        this.functionName = functionName;
    }

    /** Variable names are case-insensitive, so the key upper-cases the name. */
    public static String makeKey(String templatePath, String functionName, String variableName, int scopeType) {
        // Example: ("/a.cfm", null, "foo", 1) gives "/a.cfm||FOO|1"; a null function or a null
        // name becomes an empty field.
        return templatePath + "|" + (functionName == null ? "" : functionName) + "|"
                + (variableName == null ? "" : variableName.toUpperCase()) + "|" + scopeType;
    }

    public String getName() {
        return name;
    }

    public int getScopeType() {
        return scopeType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Keeps the largest size set. */
    public void setSize(long size) {
        // Sizes of 100 and then 40 leave 100.
        if (size > maxSize) {
            maxSize = size;
        }
    }

    public long getMaxSize() {
        if (memoryTracker != null) {
            // With a maxSize of 100 and a tracker peak of 250, this returns 250.
            return Math.max(maxSize, memoryTracker.getEstimatedMaxMemory());
        }
        return maxSize;
    }

    public MemoryTracker getMemoryTracker() {
        return memoryTracker;
    }

    public void setMemoryTracker(MemoryTracker memoryTracker) {
        this.memoryTracker = memoryTracker;
    }
}
