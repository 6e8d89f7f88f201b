/*
 * Parse error recording a function name and the named argument it rejects; the constructor passes
 * no token, so the error carries no source position of its own.
 */
package coldfusion.compiler;

/**
 * The function {functionName} does not accept the named argument {parameterName}.
 *
 * The error handler of runAsync is supplied by the translator and cannot be passed by name.
 */
public class RunAsyncNamedParameterValidationException extends AbstractParseException
{
    public String functionName;

    public String parameterName;

    RunAsyncNamedParameterValidationException(String functionName, String parameterName)
    {
        this.functionName = functionName;
        this.parameterName = parameterName;
    }
}
