/*
 * Holds a pair of strings, a kind and a value, with plain getters and setters. The two are
 * independent, so either may be set without the other, and toString joins them with a colon.
 */
package coldfusion.securityanalyzer.rules;

/**
 * What the analyzer knows of a value: its kind (type) and where it comes from (value). The kind is
 * one of constant, vulnerable, variablenotfound, cfparaminvalid, string, function,
 * functionwithvulnerableparam, functioninbuilt, admin:l10n, or a cfparam/cfargument type; the
 * value is the variable's name, the function's name or the constant's text. Both are null until
 * set.
 */
public class VariableType
{
    private String type;
    private String value;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Prints null for an unset part, so a new object shows as null:null and one of kind constant
     * with value 5 shows as constant:5.
     */
    public String toString()
    {
        return type + ":" + value;
    }
}
