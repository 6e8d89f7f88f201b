/*
 * Raised when a function is applied to a struct that lacks it; the public fields hold the function
 * and class names the template uses.
 */
package coldfusion.runtime;

/**
 * The function {functionName} cannot be used on a struct of type {className}. That struct does not support this operation.
 */
public class UnsupportedStructFunctionException extends ExpressionException
{
    public String functionName;
    public String className;

    public UnsupportedStructFunctionException(String functionName, String className) {
        this.functionName = functionName;
        this.className = className;
    }
}
