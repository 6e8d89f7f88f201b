/*
 * Parse-tree node for an operator; setOperator fixes its token, id and result type once the
 * children are attached.
 */
package coldfusion.compiler;

/**
 * An operator applied to its children; the id says which (200 to 242; 226 is a
 * type conversion). The type is the class of the value the operator produces.
 */
public final class ASToperator extends ExprNode implements NamedAttributeNode
{
    private Token operator;

    ASToperator(int id)
    {
        super(id);
    }

    /**
     * Sets the operator token, its id and the result type (left as it is when null).
     */
    void setOperator(Token t, int id, Class type)
    {
        this.operator = t;
        // The id is overwritten, so this one node class covers every operator kind.
        this.id = id;
        if (type != null)
            setType(type);
        // Every non-null child is reparented to this node, so children attached earlier report it
        // as their parent.
        for (int i = 0; i < jjtGetNumChildren(); i++) {
            if (children[i] != null)
                children[i].jjtSetParent(this);
        }
    }

    public Token getOperator()
    {
        return operator;
    }

    public String getOperatorImage()
    {
        return operator == null ? null : operator.image;
    }

    public String toString()
    {
        return "ASToperator " + id + (operator == null ? "" : " " + operator.image);
    }
}
