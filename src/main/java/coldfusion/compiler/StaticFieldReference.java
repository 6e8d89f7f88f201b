/*
 * Expression node that names a static field by class name and field name; both are final and set
 * once, with the fixed node id 10005.
 */
package coldfusion.compiler;

/**
 * A static field of a generated class (className), read by name: function metadata, tag-support
 * objects made once per page.
 */
public class StaticFieldReference extends ExprNode
{
    final String className;

    final String name;

    StaticFieldReference(String className, String name)
    {
        super(10005);
        this.className = className;
        this.name = name;
    }
}
