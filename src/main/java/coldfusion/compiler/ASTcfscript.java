/*
 * Parse-tree node for a script block; it holds only its node id and children.
 */
package coldfusion.compiler;

/**
 * A cfscript block; its children are the script statements. A break directly inside it leaves
 * the block.
 */
public class ASTcfscript extends StatementNode
{
    ASTcfscript(int id)
    {
        super(id);
    }
}
