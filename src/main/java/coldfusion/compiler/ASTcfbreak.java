/*
 * Parse-tree node for a break; it carries nothing beyond its node id.
 */
package coldfusion.compiler;

/**
 * A break (cfbreak tag or script break): leaves the enclosing loop or switch.
 */
public class ASTcfbreak extends StatementNode
{
    ASTcfbreak(int id)
    {
        super(id);
    }
}
