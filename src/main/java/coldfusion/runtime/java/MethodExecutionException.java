/*
 * Reports a reflective call of a Java method or constructor that failed, by name.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ExpressionException;

/**
 * An error occurred while calling the Java method {methodName}. {reason}
 */
public class MethodExecutionException extends ExpressionException
{
    public String methodName;
    public String reason;

    public MethodExecutionException(String methodName, Throwable cause) {
        super(cause);
        this.methodName = methodName;
        // Falls back to the cause's toString when it has no message, so the reason text is never
        // null.
        this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
    }
}
