/*
 * Parse-tree node for a continue; it carries nothing but its node id.
 */
package coldfusion.compiler;

/**
 * A cfcontinue tag: starts the next iteration of the enclosing loop.
 */
public class ASTcfcontinue extends StatementNode
{
    ASTcfcontinue(int id)
    {
        super(id);
    }
}
