package coldfusion.compiler;

/**
 * This expression must have a constant value.
 *
 * Raised where the translator needs a value while compiling (an attribute such as cfimport's
 * prefix, a case value) but the expression depends on run time.
 */
public class NonConstantExpressionException extends ParseException
{
    NonConstantExpressionException(Node n)
    {
        if (n != null && n.getStartToken() != null)
            setStartToken(n.getStartToken());
    }
}
