/*
 * Wraps a compile error of a page as a validation result, so a parse failure appears in the same
 * list as other findings. The constructor copies the cause's message and, for an
 * AbstractParseException, its line (as both start and end line) and its error token. The wrapper
 * always reports itself as its only result.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.AbstractParseException;

import java.util.Collection;
import java.util.Collections;

/**
 * A compile error of a page, reported among the results of a code validation; rootCause is the
 * error itself.
 *
 * @message {message}
 */
public class ParseExceptionWrapper extends CFMLValidationException
{
    public Throwable rootCause;

    public String message;

    private String remedy;

    public ParseExceptionWrapper(Throwable cause)
    {
        super(cause);
        this.rootCause = cause;
        // A null cause leaves message null, while getFeatureName then answers "".
        this.message = (cause == null) ? null : cause.getMessage();
        if (cause instanceof AbstractParseException) {
            int line = ((AbstractParseException) cause).getLine();
            setLineNumbers(line, line);
            errorToken = ((AbstractParseException) cause).errorToken;
        }
    }

    /**
     * How the problem can be fixed, when known.
     */
    public String getRemedy()
    {
        return remedy;
    }

    public void setRemedy(String remedy)
    {
        this.remedy = remedy;
    }

    public String getFeatureName()
    {
        return (rootCause == null) ? "" : rootCause.getClass().getSimpleName();
    }

    public String getCategory()
    {
        return "Parser";
    }

    /**
     * A wrapped error holds no further results.
     */
    public void collectValidationResult(CFMLValidationException error)
    {
        throw new UnsupportedOperationException("a parse error collects no results");
    }

    public Collection getValidationResult()
    {
        // Each call returns a new one-element list holding this wrapper.
        return Collections.singletonList(this);
    }

    public void reset()
    {
        remedy = null;
    }
}
