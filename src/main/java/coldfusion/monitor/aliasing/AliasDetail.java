/*
 * Holds one alias: its display name, the template path it applies to, and the parameter names
 * whose values go into the reported name.
 */
package coldfusion.monitor.aliasing;

/**
 * A monitoring alias: requests for a template are reported under a readable name, with the values
 * of the named URL or form parameters appended (as name?p1=v1,p2=v2).
 */
public class AliasDetail {

    private final String aliasName;
    private final String templatePath;
    /**
     * The getter returns this same array, not a copy.
     */
    private final String[] parameters;

    public AliasDetail(String aliasName, String templatePath, String[] parameters) {
        this.aliasName = aliasName;
        this.templatePath = templatePath;
        this.parameters = parameters;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String[] getParameters() {
        return parameters;
    }
}
