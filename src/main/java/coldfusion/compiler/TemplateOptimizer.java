/*
 * Rewrites parse tree nodes after parsing. transform switches on each node's numeric id. For ids
 * in the expression groups it folds nodes whose children are all literals into a single ASTliteral
 * by evaluating them at compile time. One group of comparison ids is then rewritten into a
 * _compare call against 0.0. Nested same-id nodes of id 202 are flattened first. Empty pcdata,
 * try, switch and script nodes are pruned by returning null. Simple variable references are
 * declared for code generation.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;

import java.lang.reflect.Method;

/**
* Performs constant folding and prunes empty nodes in the parse tree.
*/

final class TemplateOptimizer implements TreeTransformer {

    @Override
    public Node preTransform(Node n){
        return n;
    }

    // case labels are the parser's node ids
    @Override
    public Node transform(Node n) {
        switch (n.id) {
        case 0:
            n = pcdata((ASTpcdata)n);
            break;
        case 12:
            n = cftry((ASTcftry)n);
            break;
        case 17:
            // After the switch check the id-17 node also runs the ASTDestructring test below. A
            // pruned (null) switch would make n.id unusable, but the instanceof check handles
            // null.
            n = cfswitch((ASTcfswitch)n);
            // falls through
        case 2:
            if (n instanceof ASTDestructring)
                ((ASTDestructring)n).optimize();
            break;
        case 202:
            // Flattening first turns a chain of same-id nodes into one node with many children, so
            // fold sees all leaves at once.
            n = flatten((ExprNode)n);
            // falls through
        case 200:
        case 201:
        case 203:
        case 204:
        case 205:
        case 206:
        case 207:
        case 209:
        case 210:
        case 213:
        case 214:
        case 215:
        case 216:
        case 217:
        case 224:
        case 225:
        case 226:
        case 237:
        case 238:
        case 10001:
                n = fold((ExprNode)n);
            break;

        case 218:
        case 219:
        case 220:
        case 221:
        case 222:
        case 223:
        case 227:
        case 228:
        case 229:
        case 230:
        case 235:
        case 236:
        case 239:
        case 240:
            n = fold((ExprNode)n);
            // A comparison that folded to a literal needs no rewrite, and ids 239 and 240 are
            // folded but never rewritten.
            if (n.id != cfml40TreeConstants.JJTLITERAL &&
            n.id != 239 &&
            n.id != 240)
                transformCompare((ASToperator)n);
            break;

        case 10002: {
                ASTsimpleVariableReference varRef = (ASTsimpleVariableReference)n;
                n = variable(varRef);
            }
            break;
        case 4:
            n = cfscript(n);
            break;
        default: break;
        }
        return n;
    }

    static final Method compareD2O = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", new Class[] { double.class, Object.class });
    static final Method compareO2D = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", new Class[] { Object.class, double.class });
    static final Method compareS2O = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", new Class[] { String.class, Object.class });
    static final Method compareO2S = JavaAssembler.getStaticMethod(CfJspPage.class, "_compare", new Class[] { Object.class, String.class });

    /**
     * When one operand is a non-expression literal, rewrites op as "_compare(left, right) op 0".
     * Child 0 becomes a CfJspPage._compare call over the original operands and child 1 the literal
     * 0.0. A string literal that is a number, e.g. "12", becomes 12.0 and selects the double
     * overload; "yes", a date and other text take the String overload, so they compare as they
     * do between variables. The overload order follows which side holds the literal. A boolean literal
     * is left to the operator, so it compares as a boolean, not as 1 or 0.
     */
    private void transformCompare(ASToperator op)
    {
        // The literal side is chosen by checking child 0 first, so when both sides are plain
        // literals the left one is used. A literal whose first token is itself an expression node
        // does not count.
        int childindex;
        if (op.subexpr(0).id == cfml40TreeConstants.JJTLITERAL &&
            !(((ASTliteral)op.subexpr(0)).tokens.elementAt(0) instanceof ExprNode))
            childindex = 0;
        else if (op.subexpr(1).id == cfml40TreeConstants.JJTLITERAL &&
            !(((ASTliteral)op.subexpr(1)).tokens.elementAt(0) instanceof ExprNode))
            childindex = 1;
        else
            return;

        ASTliteral child = (ASTliteral)op.subexpr(childindex);
        if (child.getType() == boolean.class)
            return;
        ExprNode lhs;
        if (child.getType() == String.class)
        {
            String s = (String)child.tokens.get(0);
            try
            {
                double d = Cast._double(s, false, false);
                child.tokens.set(0, new Double(d));
                child.setType(double.class);
                // For op(x, "12") the literal is on the right, so _compare(Object, double) is
                // called as _compare(x, 12.0). The node then compares that result with 0.0.
                lhs = new ASTruntimeCall(op.jjtGetParent(), childindex==0 ? compareD2O : compareO2D,
                    op.children);
            }
            catch (Exception ex)
            {
                lhs = new ASTruntimeCall(op.jjtGetParent(), childindex==0 ? compareS2O : compareO2S,
                    op.children);
            }
        }
        else
            lhs = new ASTruntimeCall(op, childindex==0 ? compareD2O : compareO2D,
                op.children);
        // Both operand slots are overwritten. The original operands live on only inside the
        // runtime call built above.
        op.jjtAddChild(lhs, 0);
        op.jjtAddChild(new ASTliteral(new Double(0), op), 1);
    }

    /**
     * A folded string longer than this stays an expression, so a 20000-character constant is left
     * unfolded.
     */
    static final int literalLimit = 16383;//(32767-1)/2; // UTF->Object const pool limit

    private Node fold(ExprNode n)
    {
        // make sure all leaves of this node are constants
        // before we try to fold it

        int count = n.jjtGetNumChildren();
        // Any non-literal child means a runtime value is involved, so the node is returned
        // untouched.
        for (int i=0; i<count; i++) {
            if (n.jjtGetChild(i).id != cfml40TreeConstants.JJTLITERAL) {
                return n;
            }
        }

        Class type = n.getType();

        // Only primitive results other than long, and String results, are folded; null, long and
        // other object types are left for runtime.
        if (type == null || type == long.class ||
			type.isPrimitive() == false && type != String.class) {
            return n;
        }

        try {
            Object value = EvaluateEngine.evaluateNode(n);
            if (value instanceof String && ((String)value).length() > literalLimit)
                return n;

            ASTliteral literal = new ASTliteral(value, n.jjtGetParent());
            // The source tokens are copied so errors and debug info for the literal still point at
            // the original expression text.
            literal.setStartToken(n.getStartToken());
            try { 
                if (n.getEndToken() != null)
                    literal.setEndToken(n.getEndToken());
            }catch(Exception bbb) { }
            
            // The spread flag must move to the literal, or the folded value would stop spreading
            // into its container.
            if (n.isSpreadOperationType()==true)
                literal.setSpreadOperation(true);
            return literal;
        }
        catch (Exception ex) {
            // failed to evaluate - something about it must be dynamic at runtime
        }

        return n;
    }

    private ExprNode variable(ASTsimpleVariableReference var)
    {
        // Registers the variable under its code generation name and final flag; the node itself is
        // returned unchanged.
        var.declareVariable(var.getCodegenVariableName(), var.isFinalVariable());
        return var;
    }

    private ExprNode flatten(ExprNode node)
    {
        // flatten nested nodes of the same kind, looking through casts
        int count = 0;
        // Counts the final number of children. For node X with children [a, X(b,c), d] this gives
        // 1 + 2 + 1 = 4. A child of id 226 is looked through to the node it wraps.
        for (int i=0; i<node.children.length; i++) {
            Node child = node.children[i];
            if (child.id == 226)
                child = child.children[0];
            if (child.id == node.id)
                count += child.children.length;
            else
                count++;
        }

        Node[] children = node.children;
        node.children = null;

        // Slots are filled from the last downwards, so [a, X(b,c), d] is rebuilt as d at 3, c at
        // 2, b at 1 and a at 0. Only one level of nesting is merged.
        for (int i=children.length-1; i>=0; i--) {
            Node actualChild = children[i];
            boolean isCast = false;
            Class clazz = null;
            if (actualChild.id == 226) {
                clazz = ((ASToperator)actualChild).getType();
                actualChild = actualChild.children[0];
                isCast = true;
            }
            if (actualChild.id == node.id) {
                for (int j=actualChild.children.length-1; j>=0; j--) {
                    Node child = actualChild.children[j];
                    if (isCast)
                        child = ASTtoolkit.cast(child, clazz);

                    count--;
                    node.jjtAddChild(child, count);
                    child.jjtSetParent(node);
                }
            }
            else {
                Node child = children[i];
                count--;
                node.jjtAddChild(child, count);
                child.jjtSetParent(node);
            }
        }

        return node;
    }

    Node pcdata(ASTpcdata pcdata)
    {
        int wsSetting = pcdata.getWhitespaceManagementSetting();
        // A silent-tag result of 2 under the current whitespace setting prunes this text node.
        if(pcdata.checkForSilentTag(wsSetting) == 2 ){
            return null;
         }
       return pcdata;
    }
    Node cftry(ASTcftry cftry)
    {
       if( cftry.isEmptyTry()) return null;
       return cftry;

    }
    Node cfswitch(ASTcfswitch cfswitch)
    {
       if( cfswitch.children == null) return null;
       return cfswitch;
    }
	Node cfscript(Node cfscript) {
    
    // A script block inside a try that has a finally clause is kept even when empty.
    if(cfscript.jjtGetParent() instanceof ASTcftry ) {
      ASTcftry tryNode = (ASTcftry)cfscript.jjtGetParent();
      if( tryNode.finallyStmt != null ) {
        return cfscript;
      }
    }
    
    if( cfscript.jjtGetNumChildren() == 0) {
      return null;
    }
    return cfscript;
  }
}
