/*
 * Turns a return's parsed child into its RVAL attribute when the node is closed, so later stages
 * read the value only through RVAL.
 */
package coldfusion.compiler;

/**
 * A return (cfreturn tag or script return); the returned expression is the named attribute RVAL
 * (absent for a bare return).
 */
public class ASTreturnStatement extends StatementNode implements NamedAttributeNode
{
    ASTreturnStatement(int id)
    {
        super(id);
    }

    /**
     * A returned expression that the parser left as the only child becomes RVAL; a bare return
     * returns null.
     */
    public void jjtClose()
    {
        // An RVAL set before closing wins, and the children are left as they are.
        if (getNamedAttribute("RVAL") != null)
            return;
        if (jjtGetNumChildren() == 1) {
            Node value = children[0];
            children = null;
            setNamedAttribute("RVAL", value);
        } else if (jjtGetNumChildren() == 0) {
            // The null literal gives a bare return the same shape as a return with a value.
            setNamedAttribute("RVAL", new ASTliteral(null, this));
        }
    }
}
