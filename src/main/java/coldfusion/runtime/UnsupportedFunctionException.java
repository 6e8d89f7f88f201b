/*
 * Raised when a function is applied to a value that lacks it; the public fields hold the function
 * and type names the template uses.
 */
package coldfusion.runtime;

/**
 * The function {functionName} cannot be used on a value of type {typeName}. That value does not support this operation.
 */
public class UnsupportedFunctionException extends ExpressionException
{
    public String functionName;
    public String typeName;

    public UnsupportedFunctionException(String functionName, String typeName) {
        this.functionName = functionName;
        this.typeName = typeName;
    }
}
