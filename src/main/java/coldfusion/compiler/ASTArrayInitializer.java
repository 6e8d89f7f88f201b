/*
 * Holds an array literal's element expressions as an ordered list owned by this node, plus an
 * optional type expression. Elements are either added through addInitializer or collected from the
 * parser's children when the node is closed.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * An array literal [a, b, ...]; a typed one ("type"[...]) carries its type declaration.
 */
public class ASTArrayInitializer extends ArrayStructInitializer
{
    private final List<Node> initializers = new ArrayList<Node>();

    private ExprNode typeDeclaration;

    ASTArrayInitializer(int id)
    {
        super(id);
        // The literal's static type is Object.
        setType(Object.class);
    }

    public List<Node> getInitializers()
    {
        return initializers;
    }

    void addInitializer(Node value)
    {
        // This node becomes the parent of every element, whether the parser added it or it was
        // moved from children.
        value.jjtSetParent(this);
        initializers.add(value);
    }

    ExprNode getTypeDeclaration()
    {
        return typeDeclaration;
    }

    void setTypeDeclaration(ExprNode type)
    {
        typeDeclaration = type;
    }

    /**
     * Elements the parser left as children become the initializers.
     */
    public void jjtClose()
    {
        // Runs only when nothing was added directly, so no element is collected twice. children is
        // then cleared, leaving initializers as the only holder.
        if (children != null && initializers.isEmpty()) {
            for (Node child : children)
                addInitializer(child);
            children = null;
        }
    }
}
