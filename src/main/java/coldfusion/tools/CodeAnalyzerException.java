/*
 * Carries a failure that ends a whole code analysis run, keeping its cause and a reason string for
 * the message template to show.
 */
package coldfusion.tools;

import coldfusion.runtime.ApplicationException;

/**
 * Wraps what stopped the analysis as a whole (the translator or compatibility.xml could not be
 * set up, the result could not be written); problems of single files are results instead.
 *
 * @message The code analyzer could not run: {reason}
 */
public class CodeAnalyzerException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    public String reason;

    public CodeAnalyzerException(Throwable cause)
    {
        super(cause);
        // The reason falls back to the cause's class name, so a cause thrown without a message
        // still leaves text for the message.
        this.reason = (cause.getMessage() != null) ? cause.getMessage() : cause.getClass().getName();
    }
}
