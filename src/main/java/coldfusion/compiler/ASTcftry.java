/*
 * Parse-tree node for a try. When the parser closes the node, jjtClose splits its children into
 * the protected body, the catch list and the finally block; addCatch and setFinally do the same
 * for blocks attached later. isEmptyTry, getCatchTypes and getThrowableName all read from that
 * split.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A try (cftry tag or script try). The children are the protected statements; the catch blocks
 * and the finally block are kept apart in catchBlocks and finallyStmt (their parent is still
 * this node), since they are compiled as handlers rather than in line.
 */
public class ASTcftry extends StatementNode
{
    Vector<ASTcfcatch> catchBlocks = new Vector<ASTcfcatch>();

    ASTcffinally finallyStmt;

    /** Makes the name of the local that holds the caught exception unique in the method. */
    int tryCatchUniqueSuffix;

    private boolean cfscript;

    ASTcftry(int id)
    {
        super(id);
    }

    /**
     * Takes the catch and finally blocks out of the children the parser collected.
     */
    public void jjtClose()
    {
        // A try with no children keeps empty catch and finally parts.
        if (children == null)
            return;
        List<Node> body = new ArrayList<Node>();
        for (Node child : children) {
            if (child instanceof ASTcfcatch) {
                catchBlocks.add((ASTcfcatch) child);
                child.jjtSetParent(this);
            } else if (child instanceof ASTcffinally) {
                // If several finally children are present, only the last one is kept.
                finallyStmt = (ASTcffinally) child;
                child.jjtSetParent(this);
            } else if (child != null) {
                body.add(child);
            }
        }
        // Children are cleared and re-added, so the body is renumbered from 0 without gaps and
        // null children are dropped.
        children = null;
        for (int i = 0; i < body.size(); i++)
            jjtAddChild(body.get(i), i);
    }

    void addCatch(ASTcfcatch cfcatch)
    {
        catchBlocks.add(cfcatch);
        cfcatch.jjtSetParent(this);
    }

    void setFinally(ASTcffinally cffinally)
    {
        finallyStmt = cffinally;
        cffinally.jjtSetParent(this);
    }

    /**
     * True for the script form, whose only child is the block of the try.
     */
    boolean isCFScript()
    {
        if (cfscript)
            return true;
        Token t = getStartToken();
        return t != null && "try".equalsIgnoreCase(t.image);
    }

    void setCFScript(boolean cfscript)
    {
        this.cfscript = cfscript;
    }

    /**
     * True when there is nothing to protect and nothing to run finally, so the try can go.
     */
    boolean isEmptyTry()
    {
        // In the script form, the single block child counts as empty when it has no children and
        // is not an expression. Catch blocks are not checked, so a try with catches but no body
        // and no finally is also empty.
        boolean emptyBody = children == null || children.length == 0
                || (isCFScript() && children.length == 1 && children[0] != null && children[0].jjtGetNumChildren() == 0
                        && !(children[0] instanceof ExprNode));
        boolean emptyFinally = finallyStmt == null || finallyStmt.jjtGetNumChildren() == 0;
        return emptyBody && emptyFinally;
    }

    /**
     * The exception types of all catch blocks in order; a block with several types adds each.
     */
    String[] getCatchTypes()
    {
        List<String> types = new ArrayList<String>();
        for (ASTcfcatch cfcatch : catchBlocks)
            types.addAll(cfcatch.getExceptionTypes());
        // For example, catch types "A,B" then "ANY" give [A, B, ANY]; duplicates are kept.
        return types.toArray(new String[types.size()]);
    }

    /**
     * The name of the local that holds the caught (unwrapped) exception, read by rethrow.
     */
    String getThrowableName()
    {
        // The suffix defaults to 0, giving __cftry_throwable0 until it is set.
        return "__cftry_throwable" + tryCatchUniqueSuffix;
    }
}
