/*
 * Parse-tree node for a component property. Setting the attribute list also registers the property
 * with the page's translation context under its constant name, and a flag records whether its
 * default must be computed at creation.
 */
package coldfusion.compiler;

/**
 * A component property (cfproperty tag or script property statement); it becomes component
 * metadata and, with accessors, a getter and setter.
 */
public class ASTcfproperty extends TagNode
{
    private boolean dynamicDefaultExpr;

    ASTcfproperty(int id)
    {
        super(id);
    }

    /**
     * True when the default value is not a constant, so it is computed when the component is
     * created instead of being kept in the metadata.
     */
    boolean hasDynamicDefaultExpr()
    {
        return dynamicDefaultExpr;
    }

    void setHasDynamicDefaultExpr()
    {
        dynamicDefaultExpr = true;
    }

    /**
     * Sets the attributes and registers the property with the page under its NAME.
     */
    void setAttrList(ASTexprlist list)
    {
        super.setAttrList(list);
        ExprNode name = getAttrNode("NAME");
        // Registration needs a NAME plus a parser with a translation context; otherwise the
        // property is left unregistered without error.
        if (name == null || parser == null || parser.translationContext == null)
            return;
        try {
            parser.translationContext.registerProperty(EvaluateEngine._String(name), this);
        } catch (NonConstantExpressionException dynamicName) {
            // A name that is not constant is reported as a missing NAME, pointing at the tag name
            // token when there is one.
            throw new RequiredAttributeException(tagName != null ? tagName : getStartToken(), "NAME");
        }
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit((TagNode) this);
        walkChildren(visitor);
    }
}
