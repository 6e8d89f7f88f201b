/*
 * Folds a constant expression tree to a Java value by walking it recursively. evaluate accepts
 * only literals and operators; literal joins string parts, and operator dispatches on the node id
 * and reads each operand through value, which calls evaluate again. _String renders the raw result
 * as text, while evaluateNode converts it to the node's declared type through coerce. Any other
 * node kind, a missing operand or a zero divisor aborts the whole fold with
 * NonConstantExpressionException.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Computes the value of constant expressions at compile time: attribute values that must be
 * known while compiling (cfimport prefix, cfcase value, ...) and the constant folding of the
 * optimizer. Anything that depends on run time (variables, calls, assignments) raises
 * NonConstantExpressionException.
 */
final class EvaluateEngine
{
    private EvaluateEngine()
    {
    }

    /**
     * The value of a constant expression as text.
     *
     * @exception NonConstantExpressionException when the value is only known at run time
     */
    static String _String(ExprNode node)
    {
        return text(evaluate(node));
    }

    private static String text(Object value)
    {
        // Strings pass unchanged; numbers, booleans and other results take the text form
        // Cast._String gives them.
        return (value instanceof String) ? (String) value : Cast._String(value);
    }

    /**
     * The value of a constant expression, of the Java type the node is typed as (a Double for a
     * double expression, a Boolean for a comparison, ...).
     *
     * @exception NonConstantExpressionException when the value is only known at run time
     */
    static Object evaluateNode(ExprNode node)
    {
        Object value = evaluate(node);
        Class type = node.getType();
        // An untyped or Object-typed node keeps the raw value, so a multi-part string literal
        // stays a String; any other declared type goes through coerce.
        if (type == null || type == Object.class)
            return value;
        return coerce(value, type);
    }

    /**
     * value converted to type (the boxed form for primitive types).
     */
    static Object coerce(Object value, Class type)
    {
        // A primitive class and its box give the same result. For example, the text "12" with type
        // int becomes Integer 12 through Cast._int.
        if (type == double.class || type == Double.class)
            return Double.valueOf(Cast._double(value));
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(Cast._int(value));
        if (type == long.class || type == Long.class)
            return Long.valueOf(Cast._long(value));
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(Cast._boolean(value));
        if (type == String.class)
            return text(value);
        if (type == BigDecimal.class)
            return Cast._BigDecimal(value);
        // Any class not listed above is left to the general Cast._cast.
        return Cast._cast(value, type);
    }

    private static Object evaluate(Node node)
    {
        // A null node, such as an absent operand, counts as non-constant rather than as a null
        // value, and the exception then carries no node.
        if (node == null)
            throw new NonConstantExpressionException(null);
        if (node instanceof ASTliteral)
            return literal((ASTliteral) node);
        if (node instanceof ASToperator)
            return operator((ASToperator) node);
        // Variable references, calls and every other node kind stop the fold here.
        throw new NonConstantExpressionException(node);
    }

    private static Object literal(ASTliteral literal)
    {
        // A single part keeps its own type: a literal whose only part is an arithmetic node yields
        // that node's Double, not text.
        if (literal.tokens.size() == 1) {
            Object part = literal.tokens.get(0);
            return (part instanceof Node) ? evaluate((Node) part) : part;
        }
        // Several parts are joined as text and null parts are skipped, so "a", null and "b" give
        // "ab"; one non-constant nested node aborts the whole literal.
        StringBuilder sb = new StringBuilder();
        for (Object part : literal.tokens) {
            Object value = (part instanceof Node) ? evaluate((Node) part) : part;
            if (value != null)
                sb.append(text(value));
        }
        return sb.toString();
    }

    private static Object operator(ASToperator op)
    {
        Class type = op.getType();
        switch (op.id) {
            // These five ids work in BigDecimal when the node is typed so and in double otherwise.
            // The same id chooses add, subtract, multiply, divide or power in both helpers.
            case 200:
            case 201:
            case 204:
            case 205:
            case 207:
                if (type == BigDecimal.class)
                    return decimal(op.id, Cast._BigDecimal(value(op, 0)), Cast._BigDecimal(value(op, 1)));
                return arithmetic(op, op.id, Cast._double(value(op, 0)), Cast._double(value(op, 1)));
            // Integer remainder of the two operands after Cast._int. For example, 7 and 3 give
            // Integer 1; a zero divisor is left to run time instead of throwing
            // ArithmeticException here.
            case 203: {
                int divisor = Cast._int(value(op, 1));
                if (divisor == 0)
                    throw new NonConstantExpressionException(op);
                return Integer.valueOf(Cast._int(value(op, 0)) % divisor);
            }
            // Integer quotient under the same zero rule. For example, 7 and 2 give Integer 3,
            // because Java int division truncates.
            case 206: {
                int divisor = Cast._int(value(op, 1));
                if (divisor == 0)
                    throw new NonConstantExpressionException(op);
                return Integer.valueOf(Cast._int(value(op, 0)) / divisor);
            }
            // Joins any number of operands as text and skips null values.
            case 202: {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < op.jjtGetNumChildren(); i++) {
                    Object v = value(op, i);
                    if (v != null)
                        sb.append(text(v));
                }
                return sb.toString();
            }
            // The three ids below build boolean results from Java operators: equality of both
            // truth values, (!a || b), and exclusive or; the fourth is plain negation.
            case 209:
                return Boolean.valueOf(bool(op, 0) == bool(op, 1));
            case 210:
                return Boolean.valueOf(!bool(op, 0) || bool(op, 1));
            case 213:
                return Boolean.valueOf(bool(op, 0) ^ bool(op, 1));
            case 214:
                return Boolean.valueOf(!bool(op, 0));
            // Negation stays in BigDecimal when the node is typed so; otherwise it yields a
            // Double.
            case 215:
                if (type == BigDecimal.class)
                    return Cast._BigDecimal(value(op, 0)).negate();
                return Double.valueOf(-Cast._double(value(op, 0)));
            // Java && and || short-circuit, so the right operand is never evaluated once the left
            // one decides. For example, false && x folds to false even when x is a variable.
            case 216:
                return Boolean.valueOf(bool(op, 0) && bool(op, 1));
            case 217:
                return Boolean.valueOf(bool(op, 0) || bool(op, 1));
            // Each comparison has two ids that fold the same way, and all of them test the sign
            // that compare returns.
            case 218:
            case 227:
                return Boolean.valueOf(compare(op) < 0);
            case 219:
            case 228:
                return Boolean.valueOf(compare(op) <= 0);
            case 220:
            case 229:
                return Boolean.valueOf(compare(op) > 0);
            case 221:
            case 230:
                return Boolean.valueOf(compare(op) >= 0);
            case 222:
            case 235:
                return Boolean.valueOf(compare(op) == 0);
            case 223:
            case 236:
                return Boolean.valueOf(compare(op) != 0);
            // Case-insensitive substring test and its negation.
            case 224:
                return Boolean.valueOf(contains(op));
            case 225:
                return Boolean.valueOf(!contains(op));
            // A conversion node returns its operand converted to the node's type, or unchanged
            // when the node is untyped.
            case 226:
                return (type == null || type == Object.class) ? value(op, 0) : coerce(value(op, 0), type);
            // Strict equality and its negation; text is never converted to a number here.
            case 239:
                return Boolean.valueOf(strictEquals(value(op, 0), value(op, 1)));
            case 240:
                return Boolean.valueOf(!strictEquals(value(op, 0), value(op, 1)));
            default:
                // increments, ternaries, assignments and null coalescing depend on run time
                throw new NonConstantExpressionException(op);
        }
    }

    private static Object value(ASToperator op, int i)
    {
        // An operator with too few children counts as non-constant instead of raising an index
        // error.
        if (i >= op.jjtGetNumChildren())
            throw new NonConstantExpressionException(op);
        return evaluate(op.jjtGetChild(i));
    }

    private static boolean bool(ASToperator op, int i)
    {
        return Cast._boolean(value(op, i));
    }

    /**
     * Double arithmetic. The default branch serves the fifth id of the caller's group as a power
     * through Math.pow.
     */
    private static Object arithmetic(ASToperator op, int id, double a, double b)
    {
        switch (id) {
            case 200:
                return Double.valueOf(a + b);
            case 201:
                return Double.valueOf(a - b);
            case 204:
                return Double.valueOf(a * b);
            case 205:
                // In double, a / 0 would give Infinity or NaN, so a zero divisor is refused and
                // left to run time.
                if (b == 0)
                    throw new NonConstantExpressionException(op);
                return Double.valueOf(a / b);
            default:
                return Double.valueOf(Math.pow(a, b));
        }
    }

    private static Object decimal(int id, BigDecimal a, BigDecimal b)
    {
        switch (id) {
            case 200:
                return a.add(b);
            case 201:
                return a.subtract(b);
            case 204:
                return a.multiply(b);
            case 205:
                // Division and power round to DECIMAL128, which is 34 significant digits, so 1/3
                // does not throw for a non-terminating expansion. For example, 2 ^ 0.5 fails
                // intValueExact and is left to run time.
                return a.divide(b, MathContext.DECIMAL128);
            default:
                try {
                    return a.pow(b.intValueExact(), MathContext.DECIMAL128);
                } catch (ArithmeticException e) {
                    // a fractional or out-of-range exponent is left to run time
                    throw new NonConstantExpressionException(null);
                }
        }
    }

    /**
     * Compares as at run time (CfJspPage._compare): numbers (and text that reads as a number) by
     * value, booleans when one side is boolean, other values as text without regard to case.
     */
    private static int compare(ASToperator op)
    {
        // The long from CfJspPage._compare is narrowed to int, and callers test only its sign.
        return (int) CfJspPage._compare(value(op, 0), value(op, 1));
    }

    private static boolean contains(ASToperator op)
    {
        // Both sides are lower-cased, so "Hello" contains "ELL". An empty right side is found in
        // any text.
        String a = Cast._String(value(op, 0)).toLowerCase();
        String b = Cast._String(value(op, 1)).toLowerCase();
        return a.indexOf(b) != -1;
    }

    /**
     * Equal values of the same kind (both numbers, both text, both booleans).
     */
    private static boolean strictEquals(Object a, Object b)
    {
        // null equals only null.
        if (a == null || b == null)
            return a == b;
        // Numbers of different boxes compare by double value, so Integer 1 equals Double 1.0,
        // while the text "1" never equals a number.
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a instanceof String && b instanceof String)
            return a.equals(b);
        // Other values need the same class and equals, for example Boolean.TRUE against
        // Boolean.TRUE.
        return a.getClass() == b.getClass() && a.equals(b);
    }
}
