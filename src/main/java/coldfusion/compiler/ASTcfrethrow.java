/*
 * Parse-tree node for a rethrow, which finds its try by walking ancestors to the nearest catch.
 */
package coldfusion.compiler;

/**
 * A rethrow: throws again the exception that the enclosing catch is handling.
 */
public class ASTcfrethrow extends StatementNode
{
    ASTcfrethrow(int id)
    {
        super(id);
    }

    /**
     * The try whose catch encloses the rethrow.
     *
     * @exception RethrowOutsideCatchException when the rethrow is not inside a catch
     */
    ASTcftry getTryParent()
    {
        // The walk stops at a function definition, so a rethrow inside a closure within a catch
        // fails as outside a catch; a catch whose parent is not a try is skipped over.
        for (Node p = jjtGetParent(); p != null && !(p instanceof ASTfunctionDefinition); p = p.jjtGetParent()) {
            if (p instanceof ASTcfcatch && p.jjtGetParent() instanceof ASTcftry)
                return (ASTcftry) p.jjtGetParent();
        }
        throw new RethrowOutsideCatchException(getStartToken());
    }

    /**
     * A rethrow that is not inside a catch block.
     */
    public static class RethrowOutsideCatchException extends ParseException
    {
        RethrowOutsideCatchException(Token t)
        {
            super(t);
        }
    }
}
