/*
 * Parse-tree node for a finally block; only its node id and children carry information.
 */
package coldfusion.compiler;

/**
 * The finally part of a try; its children run whichever way the try is left. The try keeps it
 * in finallyStmt, not among its children.
 */
public class ASTcffinally extends StatementNode
{
    ASTcffinally(int id)
    {
        super(id);
    }
}
