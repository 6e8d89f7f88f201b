/*
 * Acts as the transformer of a Treewalker postorder pass. preTransform leaves nodes alone, and
 * transform sees each node after its children, so operand types are already known when an operator
 * is reached. Calls, literals and operators go to their own handlers, which may return a
 * replacement node; output, destructuring and return nodes are changed in place. The only state is
 * the translation context, used as a fallback base class when resolving named arguments.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prepares expressions for code generation once the semantic analysis is done: it binds calls of
 * built-in functions to their Java methods (which gives the calls their types), turns strings
 * with embedded expressions into concatenations, and inserts the type conversions (operator 226)
 * that each operator needs around its operands, so that every operand already has the type the
 * operator computes with.
 */
final class ExprVisitor implements TreeTransformer
{
    /**
     * Source of the base class when a call cannot give its own translation context.
     */
    private final NeoTranslationContext tc;

    ExprVisitor(NeoTranslationContext tc)
    {
        this.tc = tc;
    }

    public Node preTransform(Node n)
    {
        // Nothing happens on the way down; all work is done in transform, after the children.
        return n;
    }

    public Node transform(Node n)
    {
        if (n instanceof ASTruntimeCall)
            return call((ASTruntimeCall) n);
        if (n instanceof ASTliteral)
            return literal((ASTliteral) n);
        if (n instanceof ASToperator)
            return operator((ASToperator) n);
        if (n instanceof ASTevalcfoutput) {
            // the output expression is always read through a conversion to String, where the code
            // generator looks for an encodeFor call
            if (n.jjtGetNumChildren() > 0 && n.jjtGetChild(0) instanceof ExprNode && n.jjtGetChild(0).id != 226)
                n.jjtAddChild(ASTtoolkit.cast(n.jjtGetChild(0), String.class), 0);
            else if (n.jjtGetNumChildren() > 0)
                castChild(n, 0, String.class);
            return n;
        }
        if (n instanceof ASTDestructring) {
            destructuring((ASTDestructring) n);
            return n;
        }
        // A primitive return value, such as a boolean comparison, is wrapped in a conversion to
        // Object.
        if (n instanceof ASTreturnStatement) {
            Node rval = n.getNamedAttribute("RVAL");
            if (rval instanceof ExprNode && isPrimitive(((ExprNode) rval).getType()))
                n.setNamedAttribute("RVAL", ASTtoolkit.cast(rval, Object.class));
            return n;
        }
        return n;
    }

    /**
     * The defaults and computed keys of a destructuring pattern are expressions outside the tree's
     * children, so they are prepared here.
     */
    private void destructuring(ASTDestructring pattern)
    {
        for (ASTDestructring.AssignmentElement element : pattern.getElements()) {
            if (element.value instanceof ASTDestructring)
                destructuring((ASTDestructring) element.value);
            if (element.defaultValue instanceof ExprNode)
                element.defaultValue = Treewalker.postorder(element.defaultValue, this);
            if (element instanceof ASTObjectDestructuring.ObjectAssignmentProperty) {
                ASTObjectDestructuring.ObjectAssignmentProperty property = (ASTObjectDestructuring.ObjectAssignmentProperty) element;
                if (property.key != null && !(property.key instanceof VariableReference))
                    property.key = (ExprNode) Treewalker.postorder(property.key, this);
            }
        }
    }

    // calls

    private Node call(ASTruntimeCall call)
    {
        // Only built-in calls that have an argument list and no bound method are handled. User
        // calls and calls already bound pass through, so a later pass does not rebind them.
        if (call.getArguments() == null || call.getArguments().getMethod() != null || !call.isBuiltin())
            return call;
        if (ASTruntimeCall.ISNULL.equalsIgnoreCase(call.getFunctionName())) {
            // assembled by ExprAssembler itself (CfJspPage._isNull); its argument stays uncast
            call.setType(boolean.class);
            return call;
        }
        // Named arguments are collected by lower-cased name in source order; the method is then
        // chosen from those names and the arguments rewritten into parameter order. Purely
        // positional calls are bound by setMethod.
        if (call.isNamedParameterFunctionCall() && hasNamedArguments(call.getArguments())) {
            Map<String, Node> named = new LinkedHashMap<String, Node>();
            ASTfuncparams args = call.getArguments();
            for (int i = 0; i < args.jjtGetNumChildren(); i++) {
                Node arg = args.jjtGetChild(i);
                if (arg instanceof ASTtagAttribute) {
                    ASTtagAttribute attr = (ASTtagAttribute) arg;
                    // A repeated name keeps its last value, because put replaces the earlier one.
                    named.put(attr.getName().toLowerCase(), attr.getValueNode());
                }
            }
            Method method = call.findAndSetApproximateMethod(named, baseClass(call));
            positionArguments(call, method, named);
        } else {
            call.setMethod();
        }
        return call;
    }

    static boolean hasNamedArguments(ASTfuncparams args)
    {
        for (int i = 0; i < args.jjtGetNumChildren(); i++) {
            if (args.jjtGetChild(i) instanceof ASTtagAttribute)
                return true;
        }
        return false;
    }

    private Class baseClass(ASTruntimeCall call)
    {
        try {
            // A call with no context throws IllegalStateException here, and this visitor's context
            // answers instead.
            return call.getTranslationContext().getBaseClass();
        } catch (IllegalStateException noContext) {
            return tc.getBaseClass();
        }
    }

    /**
     * Replaces named arguments by the values in the order of the method's parameters; a
     * parameter that was not given gets null.
     */
    private static void positionArguments(ASTruntimeCall call, Method method, Map<String, Node> named)
    {
        // For example, with parameters (string, start) and the named values start=2 and
        // string="abc", the first loop puts "abc" in slot 0 and 2 in slot 1.
        ASTfuncparams args = call.getArguments();
        Parameter[] params = method.getParameters();
        Node[] positional = new Node[params.length];
        int next = 0;
        for (int i = 0; i < params.length; i++) {
            // remove, so that the second loop sees only the names no parameter matched.
            Node value = named.remove(params[i].getName().toLowerCase());
            positional[i] = value;
        }
        // names the method does not know (no parameter names kept) fill the gaps in order
        for (Node value : named.values()) {
            while (next < positional.length && positional[next] != null)
                next++;
            // An unmatched name that finds no free slot is dropped.
            if (next < positional.length)
                positional[next] = value;
        }
        // The old children are cleared first, so the rebuilt list holds exactly one entry per
        // parameter.
        args.children = null;
        for (int i = 0; i < positional.length; i++) {
            // A parameter with no value gets a null literal, which keeps the argument count equal
            // to the method's parameter count.
            Node value = positional[i] != null ? positional[i] : new ASTliteral(null, args);
            args.jjtAddChild(value, i);
        }
    }

    // strings with embedded expressions

    private Node literal(ASTliteral literal)
    {
        // An empty string literal gets one empty part, so it takes the single-part path below.
        if (literal.tokens.isEmpty())
            literal.tokens.add("");
        if (literal.tokens.size() == 1) {
            if (literal.tokens.get(0) instanceof ExprNode) {
                // "#expr#" alone keeps the expression's value (an array stays an array); the
                // expression is also the literal's child, so the assemblers do not take it for a
                // constant
                ExprNode expr = (ExprNode) Treewalker.postorder((ExprNode) literal.tokens.get(0), this);
                literal.jjtAddChild(expr, 0);
                expr.jjtSetParent(literal);
                literal.tokens.set(0, expr);
                // An untyped expression makes the literal Object-typed, so later conversions still
                // see a type.
                literal.setType(expr.getType() == null ? Object.class : expr.getType());
            }
            return literal;
        }
        // When every part is constant they fold into one new literal, for example "a" and "b" into
        // "ab". The new literal takes the end token and parent, so source positions and tree links
        // stay valid.
        if (literal.isConstant()) {
            StringBuilder sb = new StringBuilder();
            for (Object part : literal.tokens) {
                if (part != null)
                    sb.append(Cast._String(part));
            }
            ASTliteral merged = new ASTliteral(sb.toString(), literal);
            merged.setEndToken(literal.getEndToken());
            merged.jjtSetParent(literal.jjtGetParent());
            return merged;
        }
        // Otherwise the literal becomes a concatenation. Expression parts are transformed and
        // converted to String, text parts become String literals (null becomes empty), and node
        // parts that are not expressions are left out.
        ASToperator concat = new ASToperator(202);
        concat.parser = literal.parser;
        concat.setStartToken(literal.getStartToken());
        concat.setEndToken(literal.getEndToken());
        concat.setType(String.class);
        concat.jjtSetParent(literal.jjtGetParent());
        int i = 0;
        for (Object part : literal.tokens) {
            ExprNode child;
            if (part instanceof ExprNode) {
                child = (ExprNode) Treewalker.postorder((ExprNode) part, this);
                if (child.getType() != String.class)
                    child = ASTtoolkit.cast(child, String.class);
            } else if (part instanceof Node) {
                continue;
            } else {
                child = new ASTliteral(part == null ? "" : Cast._String(part), literal);
            }
            concat.jjtAddChild(child, i++);
        }
        // The spread flag moves to the concatenation, because the literal that carried it is
        // replaced.
        if (literal.isSpreadOperationType())
            concat.setSpreadOperation(true);
        return concat;
    }

    // operators

    private Node operator(ASToperator op)
    {
        Class type = op.getType();
        // Each case fixes the type the operator works in and converts its operands to it. Because
        // the children were transformed first, castChild wraps only the operands whose type
        // differs.
        switch (op.id) {
            case 200:
            case 201:
            case 204:
            case 205:
            case 207:
            case 215:
                // Arithmetic and negation keep a primitive or BigDecimal type set earlier; an
                // untyped or object-typed node becomes double. For example, a sum of two page
                // variables computes in double.
                if (type == null || !(type.isPrimitive() || type == java.math.BigDecimal.class)) {
                    type = double.class;
                    op.setType(type);
                }
                castChildren(op, type);
                break;
            case 203:
            // Remainder and integer quotient always work on int operands, the same way
            // EvaluateEngine folds them.
            case 206:
                castChildren(op, int.class);
                op.setType(int.class);
                break;
            // Concatenation converts every operand to String.
            case 202:
                castChildren(op, String.class);
                op.setType(String.class);
                break;
            case 209:
            case 210:
            case 213:
            case 214:
                castChildren(op, boolean.class);
                op.setType(boolean.class);
                break;
            case 216:
            case 217:
                // And/or keep any type already set; only an untyped node defaults to boolean, and
                // its operands are converted to that type.
                if (type == null)
                    op.setType(type = boolean.class);
                castChildren(op, type);
                break;
            case 224:
            case 225:
                // The contains tests compare text but yield boolean.
                castChildren(op, String.class);
                op.setType(boolean.class);
                break;
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 227:
            case 228:
            case 229:
            case 230:
            case 235:
            case 236:
            case 239:
            case 240:
                // Comparison operands are left unconverted; only the result is typed boolean.
                op.setType(boolean.class);
                break;
            case 231:
            case 232:
            case 233:
            case 234:
                // the operand is read through a conversion, which the code generator relies on
                // to find the operator two levels above the variable
                if (op.jjtGetNumChildren() > 0 && op.jjtGetChild(0).id != 226)
                    op.jjtAddChild(ASTtoolkit.cast(op.jjtGetChild(0), double.class), 0);
                // The operator takes its operand's type, which after the wrap is double unless the
                // operand already was a conversion.
                op.setType(((ExprNode) op.jjtGetChild(0)).getType());
                break;
            case 241:
                // Only the second operand is boxed to Object, and the result is typed Object.
                if (op.jjtGetNumChildren() > 1)
                    castChild(op, 1, Object.class);
                op.setType(Object.class);
                break;
            case 226:
                break;
            default:
                // Any other operator keeps the type it has and defaults to Object.
                if (type == null)
                    op.setType(Object.class);
                break;
        }
        return op;
    }

    private static void castChildren(Node op, Class type)
    {
        for (int i = 0; i < op.jjtGetNumChildren(); i++)
            castChild(op, i, type);
    }

    private static void castChild(Node parent, int i, Class type)
    {
        Node child = parent.jjtGetChild(i);
        // Children that are not expressions are left alone.
        if (!(child instanceof ExprNode))
            return;
        Class childType = ((ExprNode) child).getType();
        // A child already of the target type is not wrapped, so no redundant conversion is added.
        if (childType == type)
            return;
        // The conversion takes the child's place at the same index.
        parent.jjtAddChild(ASTtoolkit.cast(child, type), i);
    }

    private static boolean isPrimitive(Class type)
    {
        // A null type counts as not primitive.
        return type != null && type.isPrimitive();
    }
}
