/*
 * Parse-tree node for a hash-delimited output expression; it holds only its node id and child.
 */
package coldfusion.compiler;

/**
 * An expression between # signs in template text; child 0 is the expression whose value is
 * written to the output.
 */
public class ASTevalcfoutput extends StatementNode
{
    ASTevalcfoutput(int id)
    {
        super(id);
    }
}
