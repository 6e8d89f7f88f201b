/*
 * An error for an expression whose value the translator needs while compiling; the constructor
 * moves its position to the node's start token when there is one.
 */
package coldfusion.compiler;

/**
 * Raised where the translator needs a value while compiling (an attribute such as cfimport's
 * prefix, a case value) but the expression depends on run time.
 *
 * @message This expression must have a constant value.
 * @detail Its value is needed when the page is compiled (as cfimport's prefix or a case value), so
 *         it cannot depend on variables or function calls.
 */
public class NonConstantExpressionException extends ParseException
{
    NonConstantExpressionException(Node n)
    {
        if (n != null && n.getStartToken() != null)
            setStartToken(n.getStartToken());
    }
}
