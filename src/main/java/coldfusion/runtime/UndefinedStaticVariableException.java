/*
 * Raised for an undefined variable; its public fields carry the name and reason that the message
 * template above refers to.
 */
package coldfusion.runtime;

/**
 * The variable {variableName} is not defined. {reason}
 */
public class UndefinedStaticVariableException extends ExpressionException
{
    public String variableName;
    public String reason;

    public UndefinedStaticVariableException(String variableName, String reason) {
        this.variableName = variableName;
        this.reason = reason;
    }
}
