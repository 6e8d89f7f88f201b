/*
 * An expression node (id 10004) that names a local variable of the generated Java method.
 */
package coldfusion.compiler;

/**
 * A Java local variable of the generated method, read by name (made by the compiler, e.g. the
 * "value" local that an assignment stores).
 */
public class LocalVariableReference extends ExprNode
{
    final String name;

    LocalVariableReference(Node parent, String name)
    {
        super(10004);
        this.name = name;
        // Without a parent the node has no parser or start token; with one it shares the parent's.
        if (parent != null) {
            jjtSetParent(parent);
            parser = parent.parser;
            setStartToken(parent.getStartToken());
        }
    }
}
