/*
 * An expression node (id 10006) that names a field of the page object by its Java name.
 */
package coldfusion.compiler;

/**
 * A field of the page object, such as the Variable field bound to a page variable.
 */
public class InstanceFieldReference extends ExprNode
{
    final String name;

    InstanceFieldReference(Node parent, String name)
    {
        super(10006);
        this.name = name;
        // With a parent it shares the parent's parser and start token, so errors point at the
        // parent's source position.
        if (parent != null) {
            jjtSetParent(parent);
            parser = parent.parser;
            setStartToken(parent.getStartToken());
        }
    }
}
