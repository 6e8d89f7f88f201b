/*
 * Parse-tree node for a switch, shared by the tag and script forms. The script expression is kept
 * both in a field and as the EXPRESSION attribute, and setNamedAttribute keeps them aligned so
 * that getSwitchexpression serves both forms. The remaining fields are compile-time state set
 * through their setters: the lookup-table field, the dynamic flag, a dynamic case counter and
 * whether a default was met, starting at null, false and zero.
 */
package coldfusion.compiler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A switch. The tag form (isCFSWITCH) has cfcase and cfdefaultcase children and an EXPRESSION
 * attribute; the script form has one block child holding case labels, statements and breaks in
 * source order, and its expression set by the parser. Constant cases jump through a lookup table
 * (a static field of the page class); cases that need evaluating make the switch dynamic.
 */
public class ASTcfswitch extends TagNode
{
    /**
     * One counter for all switches in the process, so each switch gets a distinct table name;
     * being atomic, it never hands out the same number to two switches built concurrently.
     */
    private static final AtomicInteger switchCount = new AtomicInteger();

    /** True for the tag form. */
    boolean isCFSWITCH;

    /** The name of the static field holding the case lookup table. */
    String lookupTableName = "_switch_lookup" + switchCount.incrementAndGet();

    private Object lookupTableField;

    private ExprNode switchExpression;

    private boolean dynamic;

    private int dynamicCaseNumber;

    private boolean defaultCase;

    /** Set once the default case has been compiled; a second one is an error. */
    boolean emittedDefault;

    ASTcfswitch(int id)
    {
        super(id);
    }

    /**
     * The value that selects the case: the script expression, or the tag's EXPRESSION attribute.
     */
    ExprNode getSwitchexpression()
    {
        if (switchExpression != null)
            return switchExpression;
        // A tag switch without EXPRESSION fails here rather than returning null.
        return getRequiredAttrNode("EXPRESSION");
    }

    void setSwitchexpression(ExprNode expression)
    {
        switchExpression = expression;
        super.setNamedAttribute("EXPRESSION", expression);
        expression.jjtSetParent(this);
    }

    /**
     * Keeps the script expression in step when an analysis pass replaces it.
     */
    public void setNamedAttribute(String key, Node value)
    {
        // Only the script form keeps its field; the tag form reads the attribute directly.
        if (switchExpression != null && "EXPRESSION".equals(key))
            switchExpression = (ExprNode) value;
        super.setNamedAttribute(key, value);
        if (value != null && "EXPRESSION".equals(key))
            value.jjtSetParent(this);
    }

    String getLookupTableName()
    {
        return lookupTableName;
    }

    Object getLookupTableField()
    {
        return lookupTableField;
    }

    void setLookupTableField(Object field)
    {
        lookupTableField = field;
    }

    boolean isDynamic()
    {
        return dynamic;
    }

    void setDynamic(boolean dynamic)
    {
        this.dynamic = dynamic;
    }

    int getDynamicCaseNumber()
    {
        return dynamicCaseNumber;
    }

    void setDynamicCaseNumber(int n)
    {
        dynamicCaseNumber = n;
    }

    /**
     * True once a default case has been met while compiling a dynamic switch.
     */
    boolean isDefaultCase()
    {
        return defaultCase;
    }

    void setDefaultCase(boolean defaultCase)
    {
        this.defaultCase = defaultCase;
    }

    /**
     * The enclosing cfclient tag, whose script is translated for the browser, or null.
     */
    ASTcftag getClientScriptParent()
    {
        for (Node p = jjtGetParent(); p != null; p = p.jjtGetParent()) {
            // All ancestors are searched, so a switch nested anywhere in a cfclient body is found;
            // tag names compare case-insensitively.
            if (p instanceof ASTcftag && "cfclient".equalsIgnoreCase(((ASTcftag) p).getTagName()))
                return (ASTcftag) p;
        }
        return null;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        // As with a case, only the tag form is visited as a tag; the script form only walks its
        // children.
        if (isCFSWITCH)
            visitor.visit((TagNode) this);
        walkChildren(visitor);
    }

    /**
     * A switch has more than one default case.
     */
    public static class DuplicateDefaultCaseException extends ParseException
    {
        public DuplicateDefaultCaseException(Token t)
        {
            super(t);
        }
    }
}
