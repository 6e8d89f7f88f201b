/*
 * Expression node that records a synthetic flag and collects dynamic expression nodes in the order
 * they are added; the list is created in the constructor, so adding never meets null.
 */
package coldfusion.compiler;

import java.util.ArrayList;

class ArrayStructInitializer extends ExprNode
{
	boolean synthetic = false;
    ArrayList<ExprNode> dynamicExpressions = null;
	
	ArrayStructInitializer(int id)
	{
		super(id);
        dynamicExpressions = new ArrayList();
	}
	
	boolean isSynthetic()
	{
		return synthetic;
	}
	
	void setSynthetic(boolean synthetic)
	{
		this.synthetic = synthetic;
	}


	void addDynamicExpression(ExprNode exprNode) {
		dynamicExpressions.add(exprNode);
	}

    /**
     * Returns the node's own list, so changes through it affect this node.
     */
    public ArrayList<ExprNode> getDynamicExpressions() {
        return dynamicExpressions;
    }
}
