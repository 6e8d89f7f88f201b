/*
 * Parse-tree node for a user function, holding its attributes both as a list and as a map by name.
 * setAttrList and jjtClose rebuild the map and the output flag from the list, so attrMap and
 * output are stale until one of them runs after the list changes.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.util.FastHashtable;

/**
 * A function written by the user: a cffunction tag, a script function, a closure or an arrow
 * function. Its attributes (name, access, returntype, output, static, ...) are in attrList and,
 * by name, in attrMap; child 0 is usually the parameter definition, the rest is the body.
 */
public class ASTcffunction extends ASTfunctionDefinition
{
    /** The attributes by name (any case). */
    FastHashtable attrMap = new FastHashtable();

    /** False when the function's output attribute is false. */
    boolean output = true;

    ASTcffunction(int id)
    {
        super(id);
    }

    void setAttrList(ASTexprlist list)
    {
        attrList = list;
        list.jjtSetParent(this);
        initAttr();
    }

    /**
     * Rebuilds attrMap and output from the attribute list.
     */
    void initAttr()
    {
        attrMap.clear();
        if (attrList != null)
            attrList.populateMap(attrMap);
        // Only a constant output attribute decides; a value that cannot be evaluated to text or
        // cast to boolean leaves output true.
        Object value = attrMap.get("output");
        output = true;
        if (value instanceof ExprNode) {
            try {
                output = Cast._boolean(EvaluateEngine._String((ExprNode) value));
            } catch (RuntimeException notConstant) {
                output = true;
            }
        }
    }

    /**
     * An attribute list given before the node closed (tag form) is taken in.
     */
    public void jjtClose()
    {
        if (attrList != null)
            initAttr();
    }
}
