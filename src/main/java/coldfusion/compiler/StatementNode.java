/*
 * Base class of statement nodes that keeps, per statement, lists of pending jump entries (finally
 * calls, breaks, continues, switch cases) for code generation to fill. It also offers a helper
 * that turns a constant attribute expression into a positioned token, and a search for the
 * statement a break or continue leaves. The lists stay null until their first entry is added, so
 * readers must check for null.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement of the syntax tree. Besides the tree it carries the jump bookkeeping of code
 * generation: the branches that a break, continue, case or finally inside it leaves open, which
 * the assembler points at their targets once those are known.
 */
public class StatementNode extends Node
{
    /** True when leaving the statement must run a finally subroutine (try, body tags). */
    boolean hasFinally;

    /** jsr instructions that call the statement's finally subroutine. */
    List<Object> finallyLabels;

    /** Jumps to the end of the statement. */
    List<Object> breakLabels;

    /** Jumps to the continue point of a loop. */
    List<Object> continueLabels;

    /** Pairs of (label, Integer case value or null for the default case) of a switch. */
    List<Object> caseLabels;

    public StatementNode(int id)
    {
        super(id);
    }

    void addFinally(Object jsr)
    {
        // Each list is created on first use; a statement with no such jumps keeps it null.
        if (finallyLabels == null)
            finallyLabels = new ArrayList<Object>();
        finallyLabels.add(jsr);
    }

    void addBreak(Object jmp)
    {
        if (breakLabels == null)
            breakLabels = new ArrayList<Object>();
        breakLabels.add(jmp);
    }

    void addContinueLabel(Object jmp)
    {
        if (continueLabels == null)
            continueLabels = new ArrayList<Object>();
        continueLabels.add(jmp);
    }

    void addCaseLabel(Object label, Integer value)
    {
        if (caseLabels == null)
            caseLabels = new ArrayList<Object>();
        // Each case adds two entries, label then value, so the list length is always even and
        // entries must be read in pairs starting at even indexes.
        caseLabels.add(label);
        caseLabels.add(value);
    }

    /**
     * A token holding the constant value of an attribute, at the attribute's position.
     *
     * @exception AttributeNotConstantException when the value is only known at run time
     */
    Token extractToken(ExprNode node, String tagName, String attribute)
    {
        // Copying first means that setting the image to the evaluated string leaves the node's own
        // start token unchanged; a null start token yields an empty token.
        Token t = TokenUtil.copyToken(node.getStartToken());
        try {
            // The image is replaced by the constant string value the evaluator computes for the
            // whole expression.
            t.image = EvaluateEngine._String(node);
        } catch (NonConstantExpressionException dynamic) {
            // The error is placed at the expression's start token, falling back to this
            // statement's start token when the expression has none.
            throw new AttributeNotConstantException(node.getStartToken() != null ? node.getStartToken() : getStartToken(),
                    tagName, attribute);
        }
        return t;
    }

    Token extractToken(ExprNode node)
    {
        // Without a tag or attribute name, a thrown error carries null for both fields.
        return extractToken(node, null, null);
    }

    /**
     * The value of the attribute {attribute} of the tag {tagName} must be a constant.
     */
    public static class AttributeNotConstantException extends ParseException
    {
        public String tagName;

        public String attribute;

        AttributeNotConstantException(Token t, String tagName, String attribute)
        {
            super(t);
            this.tagName = tagName;
            this.attribute = attribute;
        }
    }

    /**
     * The statement that a break or continue at this node leaves: the nearest enclosing loop
     * (cfloop, for, for-in, while, do-while) or switch (not for a continue). Without one, it is
     * the outermost cfscript block around the node, or null. The search stops at the enclosing
     * function.
     */
    StatementNode getEnclosingStatement()
    {
        // A continue is either a cfcontinue tag or a script statement of type 9; unlike a break,
        // it must pass over a switch to reach a loop.
        boolean isContinue = this instanceof ASTcfcontinue
                || (this instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) this).getStatementType() == 9);
        StatementNode block = null;
        // Walks up the parents; the first loop, or for a break the first switch, wins, so nested
        // loops resolve to the innermost one.
        for (Node p = jjtGetParent(); p != null; p = p.jjtGetParent()) {
            // Stopping at a function definition keeps a break inside a function body from
            // targeting a loop that encloses the function.
            if (p instanceof ASTfunctionDefinition)
                break;
            if (p instanceof ASTcfloop)
                return (StatementNode) p;
            if (p instanceof ASTcfswitch && !isContinue)
                return (StatementNode) p;
            if (p instanceof ASTcfscriptStatement) {
                // Script statement types 5, 6, 7 and 10 count as targets here.
                switch (((ASTcfscriptStatement) p).getStatementType()) {
                    case 5:
                    case 6:
                    case 7:
                    case 10:
                        return (StatementNode) p;
                }
            }
            // Each cfscript found overwrites block, so the outermost one on the path is kept; it
            // is returned only when no loop or switch was found first.
            if (p instanceof ASTcfscript)
                block = (StatementNode) p;
        }
        return block;
    }
}
