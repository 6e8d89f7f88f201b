/*
 * Parse-tree node for constants and interpolated strings. Parts are collected in tokens, either at
 * construction with a single value or through addToken during parsing. isConstant,
 * getCombinedString and accept all walk that list, treating Node parts as expressions and
 * everything else as constant. The type comes from the stored value, or defaults to String when
 * none was set.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

import java.util.Vector;

/**
 * A constant, or a string with interpolated expressions. tokens holds the parts in order: Strings
 * and other constant values as they are, embedded expressions as nodes ("a#b#c" is "a", b, "c").
 */
public final class ASTliteral extends ExprNode
{
    /**
     * When set (system property coldfusion.literal.preservetype), literals keep the type they
     * were written in: a quoted "1" stays text, also when it is serialized, instead of counting
     * as a number wherever a number fits.
     */
    public static final boolean PRESERVE_LITERAL_TYPES = Boolean.getBoolean("coldfusion.literal.preservetype");

    /**
     * A raw Vector whose elements may be Strings, boxed values, null or nodes, so callers must
     * check each part's kind.
     */
    public Vector tokens = new Vector();

    ASTliteral(int id)
    {
        super(id);
    }

    /**
     * A literal holding value, typed after it: primitive types for boxed numbers and booleans,
     * String for text, Object for null.
     */
    ASTliteral(Object value)
    {
        super(cfml40TreeConstants.JJTLITERAL);
        tokens.add(value);
        // For example, Integer 5 gives int, Double 1.5 gives double and "x" gives String.
        setType(typeOf(value));
    }

    /**
     * A literal holding value, made by the compiler for the given node: it takes that node's
     * parser and source position and becomes its child.
     */
    ASTliteral(Object value, Node parent)
    {
        this(value);
        if (parent != null) {
            parser = parent.parser;
            setStartToken(parent.getStartToken());
            setEndToken(parent.getEndToken());
            // Without a parent the literal keeps no parser and no source position.
            jjtSetParent(parent);
        }
    }

    static Class typeOf(Object value)
    {
        if (value == null)
            return Object.class;
        if (value instanceof Double)
            return double.class;
        if (value instanceof Integer)
            return int.class;
        if (value instanceof Long)
            return long.class;
        if (value instanceof Boolean)
            return boolean.class;
        // A node value is typed String, since interpolated output is text.
        if (value instanceof ExprNode)
            return String.class;
        // Any other object keeps its own class.
        return value.getClass();
    }

    /**
     * Appends a part (a String, a constant value or an expression node).
     */
    void addToken(Object part)
    {
        tokens.add(part);
        if (part instanceof Node)
            ((Node) part).jjtSetParent(this);
    }

    /**
     * Literals the parser built part by part are strings unless a type was given.
     */
    public Class getType()
    {
        Class type = super.getType();
        // Nodes made by the id constructor have no type until one is set, so they read as String.
        return type != null ? type : String.class;
    }

    /**
     * True when no part is an expression.
     */
    boolean isConstant()
    {
        for (Object part : tokens) {
            if (part instanceof Node)
                return false;
        }
        return true;
    }

    /**
     * The parts joined as text; an embedded expression contributes its source text between #
     * signs.
     */
    public String getCombinedString()
    {
        StringBuilder sb = new StringBuilder();
        for (Object part : tokens) {
            if (part instanceof Node) {
                Token t = ((Node) part).getStartToken();
                // Only the start token's image is used; for example, parts "a", node b and "c"
                // give "a#b#c", and a null part is skipped.
                sb.append('#').append(t == null ? "" : t.image).append('#');
            } else if (part != null) {
                sb.append(Cast._String(part));
            }
        }
        return sb.toString();
    }

    /**
     * Lets the visitor see the expressions embedded in the string as well.
     */
    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        // Children are walked first, then the embedded parts, which are not children and would
        // otherwise be missed.
        walkChildren(visitor);
        for (Object part : tokens) {
            if (part instanceof Node)
                ((Node) part).accept(visitor);
        }
    }

    public String toString()
    {
        return "ASTliteral " + tokens;
    }
}
