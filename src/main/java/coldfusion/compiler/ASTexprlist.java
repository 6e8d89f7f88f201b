/*
 * Parse-tree node grouping attributes; populateMap is how owners such as functions index them by
 * name.
 */
package coldfusion.compiler;

import java.util.Map;

/**
 * The attribute list of a tag or function: ASTtagAttribute children in source order.
 */
public class ASTexprlist extends Node
{
    ASTexprlist(int id)
    {
        super(id);
    }

    /**
     * Puts each attribute's value node into map under the attribute's name; a later attribute of
     * the same name replaces an earlier one.
     */
    void populateMap(Map map)
    {
        if (children == null)
            return;
        for (Node child : children) {
            // Children that are not attributes, and attributes lacking a name or a value, are
            // skipped without error.
            if (child instanceof ASTtagAttribute) {
                ASTtagAttribute attr = (ASTtagAttribute) child;
                Node value = attr.getValueNode();
                if (attr.getName() != null && value != null)
                    map.put(attr.getName(), value);
            }
        }
    }
}
