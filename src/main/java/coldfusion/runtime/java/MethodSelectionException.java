/*
 * Reports that no overload fits a Java call's arguments, or that more than one fits equally well.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ExpressionException;

/**
 * The {methodName} method was not found. {reason}
 */
public class MethodSelectionException extends ExpressionException
{
    public String methodName;
    public int matches;
    public String reason;

    public MethodSelectionException(String methodName, int matches) {
        this.methodName = methodName;
        this.matches = matches;
        // Zero matches means nothing fits. Any other count, for example 2, is read as a tie and
        // names that count.
        this.reason = matches == 0
                ? "There are no methods with this name whose parameters accept the given arguments."
                : "The call fits " + matches + " overloads of the method equally well; "
                  + "cast the arguments with JavaCast to choose one.";
    }
}
