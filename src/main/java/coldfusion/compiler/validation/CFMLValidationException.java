/*
 * Abstract base of validation findings: a parse error that is also a result collector, with its
 * own begin and end lines, set either from a node's tokens or directly. Subclasses name the
 * feature and category the finding belongs to.
 */
package coldfusion.compiler.validation;

import coldfusion.compiler.Node;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.Token;

/**
 * A problem found in CFML code by a validation (a compile check, a code analyzer rule). It knows
 * the lines of the code it is about; subclasses tell the feature and category they belong to.
 */
public abstract class CFMLValidationException extends ParseException implements ValidationResultCollector
{
    private int beginLine;

    private int endLine;

    protected CFMLValidationException()
    {
    }

    protected CFMLValidationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Places the problem on the lines of the node's source text.
     */
    public void setLineNumbers(Node node)
    {
        Token start = node.getStartToken();
        Token end = node.getEndToken();
        // With no start token, beginLine keeps its previous value, which is 0 if it was never set.
        if (start != null) {
            setStartToken(start);
            beginLine = start.beginLine;
        }
        endLine = (end != null) ? end.endLine : beginLine;
    }

    public void setLineNumbers(int beginLine, int endLine)
    {
        // The direct setter leaves the start token alone and does not check that beginLine is at
        // most endLine.
        this.beginLine = beginLine;
        this.endLine = endLine;
    }

    public int getBeginLine()
    {
        return beginLine;
    }

    public int getEndLine()
    {
        return endLine;
    }

    /**
     * The feature (tag, function, language construct) the problem is about.
     */
    public abstract String getFeatureName();

    /**
     * The kind of problem, for grouping reports.
     */
    public abstract String getCategory();
}
