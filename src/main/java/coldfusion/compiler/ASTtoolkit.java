/*
 * Gives the compiler's tree rewriting one place to build synthetic nodes. Every builder copies
 * source tokens from the node it stands for, so positions in generated code point at the original
 * text, and every builder sets parent links. pageInstanceExpr and staticObject also fix the
 * expression's Java type from the translation context.
 */
package coldfusion.compiler;

/**
 * Builds the syntax tree nodes that the compiler adds to a page: type conversions, calls of
 * built-in functions, literals and references to page objects.
 */
final class ASTtoolkit
{
    private ASTtoolkit()
    {
    }

    /**
     * The conversion of node to type (operator 226); it takes node's place under node's parent.
     */
    static ASToperator cast(Node node, Class type)
    {
        // Only op's parent link is set here; the parent's child list is not changed, so the caller
        // puts op in node's place.
        Node parent = node.jjtGetParent();
        ASToperator op = new ASToperator(226);
        op.parser = node.parser;
        op.setStartToken(node.getStartToken());
        op.setEndToken(node.getEndToken());
        op.jjtAddChild(node, 0);
        op.jjtSetParent(parent);
        op.setType(type);
        return op;
    }

    /**
     * A call of the built-in function name (a public method of the page class) with args; a
     * missing (null) argument, such as the default of a cfparam without one, is passed as null.
     */
    static ASTruntimeCall builtin(Node parent, String name, Node[] args)
    {
        // The array is changed in place, so the caller's array also ends up holding the null
        // literals.
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null)
                args[i] = new ASTliteral(null, parent);
        }
        ASTruntimeCall call = new ASTruntimeCall(parent, name, args);
        call.setStartToken(parent.getStartToken());
        call.setEndToken(parent.getEndToken());
        return call;
    }

    static ASTliteral literal(Node parent, String value)
    {
        return new ASTliteral(value, parent);
    }

    /**
     * An expression used as a statement: its value is computed and dropped.
     */
    static StatementNode statementLevelExpr(ExprNode expr)
    {
        // The statement is linked to the expression's parent and holds the expression under EXPR.
        ASTcfscriptStatement statement = new ASTcfscriptStatement(3, 4);
        statement.parser = expr.parser;
        statement.setStartToken(expr.getStartToken());
        statement.setEndToken(expr.getEndToken());
        statement.jjtSetParent(expr.jjtGetParent());
        statement.setNamedAttribute("EXPR", expr);
        return statement;
    }

    /**
     * The page object itself (the "this" of the generated page method), for the given tag.
     */
    static ExprNode pageInstanceExpr(Node parent, TagNode tag)
    {
        LocalVariableReference ref = new LocalVariableReference(parent, "this");
        // When the tag has no start token, the reference keeps its default position.
        if (tag.getStartToken() != null)
            ref.setStartToken(tag.getStartToken());
        Class type;
        // When the tag has no translation context the page type is unknown, and Object is used
        // instead.
        try {
            type = tag.getTranslationContext().getBaseClass();
        } catch (IllegalStateException noContext) {
            type = Object.class;
        }
        ref.setType(type);
        return ref;
    }

    /**
     * A per-page instance of type, made once when the page class is loaded and kept in a static
     * field of the page class.
     */
    static ExprNode staticObject(TagNode tag, Class type)
    {
        NeoTranslationContext tc = tag.getTranslationContext();
        // registerStaticObject supplies the field name, and the field belongs to the class named
        // by the same context.
        String name = tc.registerStaticObject(type);
        StaticFieldReference ref = new StaticFieldReference(tc.getClassName(), name);
        ref.parser = tag.parser;
        ref.jjtSetParent(tag);
        ref.setStartToken(tag.getStartToken());
        ref.setType(type);
        return ref;
    }
}
