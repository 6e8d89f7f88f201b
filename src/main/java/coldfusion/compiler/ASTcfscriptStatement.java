/*
 * Parse-tree node for one script statement or its tag equivalents, told apart by stmtType, with
 * its parts stored as named attributes. The getters cast those parts to the kind the caller asks
 * for, so asking getExpression for a statement part throws ClassCastException.
 * preTransformAssignment rewrites the RVAL attribute in place before code generation.
 */
package coldfusion.compiler;

/**
 * A script statement, and the tag forms of cfset and cfif/cfelseif/cfelse. The statement type
 * says which (1 empty, 2 if, 3 assignment, 4 expression, 5 for, 6 while,
 * 7 do-while, 9 continue, 10 for-in, 11 compound, 20 static block); its parts are named attributes (PREDICATE,
 * LVAL, RVAL, EXPR, INIT, TEST, FINAL, ITERATOR, COLLECTION, ELSE) and its body is the children.
 */
public class ASTcfscriptStatement extends StatementNode implements NamedAttributeNode
{
    int stmtType;

    /** Set for statements the compiler inserted (implicit initializer assignments). */
    boolean insertedNode;

    /** The implicit variable an inserted initializer statement assigns, else null. */
    String implicitArrayStructVarName;

    /** The operator of an assignment ("=", "+=", ...). */
    private Token stmtSubType;

    private boolean stringLiteralInvocation;

    ASTcfscriptStatement(int id)
    {
        super(id);
    }

    ASTcfscriptStatement(int id, int stmtType)
    {
        super(id);
        this.stmtType = stmtType;
    }

    /**
     * The statement type as code generation runs it: an emptied statement (1) and a compound
     * statement made of the assignments of a struct or array literal (11) run their children in
     * order, as a block (20) does.
     */
    int getStatementType()
    {
        // For example stmtType 11 yields 20 while 3 stays 3; the stored stmtType is unchanged, so
        // the field still reads 11.
        return (stmtType == 1 || stmtType == 11) ? 20 : stmtType;
    }

    void setStatementType(int stmtType)
    {
        this.stmtType = stmtType;
    }

    Token getStmtSubType()
    {
        return stmtSubType;
    }

    void setStmtSubType(Token t)
    {
        stmtSubType = t;
    }

    /**
     * True for a statement that the parser met before the statement it belongs after (a string
     * literal that is invoked); the semantic analysis swaps it with its next sibling.
     */
    boolean isStringLiteralInvocation()
    {
        return stringLiteralInvocation;
    }

    void setStringLiteralInvocation(boolean b)
    {
        stringLiteralInvocation = b;
    }

    ExprNode getExpression(String name)
    {
        return (ExprNode) getNamedAttribute(name);
    }

    Node getNode(String name)
    {
        return getNamedAttribute(name);
    }

    StatementNode getStatement(String name)
    {
        return (StatementNode) getNamedAttribute(name);
    }

    /**
     * Prepares an assignment for code generation. Every assignment stores an object, so the right
     * side is converted to Object; a right side of a primitive numeric type is first widened to
     * numberType, the type CFML numbers are kept as, unless it is a number literal (or its
     * negation), which keeps the type it was written in.
     */
    void preTransformAssignment(Class numberType)
    {
        Node rval = getNamedAttribute("RVAL");
        // Statements without an expression right side, and struct or array initializers and
        // destructuring, are left as they are.
        if (!(rval instanceof ExprNode) || rval instanceof ArrayStructInitializer || rval instanceof ASTDestructring)
            return;
        ExprNode expr = (ExprNode) rval;
        Class type = expr.getType();
        // An id 226 operator (a type conversion, per ASToperator) that already has type Object
        // needs no further cast.
        if (expr.id == 226 && type == Object.class)
            return;
        // Literal test: a literal itself, or an id 215 node whose only child is a literal.
        boolean literal = expr instanceof ASTliteral || (expr.id == 215 && expr.jjtGetNumChildren() == 1 && expr.jjtGetChild(0) instanceof ASTliteral);
        // For example with numberType double, an int-typed a+b is cast to double and then to
        // Object, while an int literal 5 goes straight to Object; boolean values and values
        // already of numberType skip the widening.
        if (type != null && type.isPrimitive() && type != boolean.class && type != numberType && !literal)
            expr = ASTtoolkit.cast(expr, numberType);
        setNamedAttribute("RVAL", ASTtoolkit.cast(expr, Object.class));
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
