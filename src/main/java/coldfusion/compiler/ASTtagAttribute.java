/*
 * Links an attribute's name token to its value node and exposes the value through the
 * named-attribute interface under the attribute's own name. The name and the value may arrive in
 * either order: setName and setRuntimeValue each register the pair once both are known. jjtClose
 * turns a parsed only child into the value.
 */
package coldfusion.compiler;

/**
 * name=value in a tag, a function's attributes or a call with named arguments. The value node is
 * kept as the named attribute of the attribute's own name: a literal for a constant value, any
 * expression for a runtime value.
 */
public class ASTtagAttribute extends Node implements NamedAttributeNode
{
    private Token name;

    private Node value;

    ASTtagAttribute(int id)
    {
        super(id);
    }

    public String getName()
    {
        // Null until setName has been called.
        return (name == null) ? null : name.image;
    }

    Token getNameToken()
    {
        return name;
    }

    void setName(Token name)
    {
        this.name = name;
        // The name token becomes the attribute's start unless a start was already set.
        if (getStartToken() == null)
            setStartToken(name);
        // A value set before the name is registered now that its key is known.
        if (value != null)
            super.setNamedAttribute(name.image, value);
    }

    /**
     * A constant value: a string literal with the token's text.
     */
    void setConstantValue(Token t)
    {
        ASTliteral literal = new ASTliteral(t.image);
        literal.parser = parser;
        literal.setStartToken(t);
        literal.setEndToken(t);
        setRuntimeValue(literal);
    }

    /**
     * A value given as an expression.
     */
    void setRuntimeValue(Node v)
    {
        value = v;
        if (v == null)
            return;
        v.jjtSetParent(this);
        if (name != null)
            super.setNamedAttribute(name.image, v);
    }

    public Node getValueNode()
    {
        // Before jjtClose the value may still be the only child, so it is returned from there.
        if (value == null && jjtGetNumChildren() > 0)
            return children[0];
        return value;
    }

    /**
     * The attribute's own name (in any case) gives the value node.
     */
    public Node getNamedAttribute(String key)
    {
        // Matching ignores case: for an attribute named Type, getNamedAttribute("TYPE") gives the
        // value node.
        if (name != null && key.equalsIgnoreCase(name.image))
            return getValueNode();
        return super.getNamedAttribute(key);
    }

    /**
     * Replacing the value under the attribute's own name replaces the value node.
     */
    public void setNamedAttribute(String key, Node v)
    {
        if (name != null && key.equalsIgnoreCase(name.image)) {
            setRuntimeValue(v);
            return;
        }
        super.setNamedAttribute(key, v);
    }

    /**
     * A value the parser left as the only child becomes the value node.
     */
    public void jjtClose()
    {
        if (value == null && jjtGetNumChildren() == 1) {
            Node v = children[0];
            children = null;
            setRuntimeValue(v);
        }
    }
}
