/*
 * Acts as the page's root node and, before code generation, breaks oversized statement lists into
 * FactoredNodeAggregation nodes. factorNodes runs factorChildren on the page body and then on each
 * top-level function. factorChildren measures statements with countNodes, keeps the ones isMovable
 * rejects in place, and packs runs of movable statements into groups bounded by FACTOR_NODE_LIMIT.
 * Every group is also registered in the shared map under its call-site name, and that map's size
 * is what keeps the names unique across the page.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The root of a page's syntax tree. Its children are the page's statements; for a component or
 * interface its attribute list holds the component's attributes (extends, accessors, ...). Before
 * code generation long pages are split into factored methods.
 */
public class ASTstart extends TagNode
{
    /**
     * Statements are moved into factored methods once a method's code would grow past this many
     * syntax nodes (a generated method is limited to 64K of byte code).
     */
    static final int FACTOR_NODE_LIMIT = 2000;

    /** The factored methods made for this page, by method name. */
    Map<String, FactoredNodeAggregation> factoredNodes;

    ASTstart(int id)
    {
        super(id);
    }

    /**
     * True when the page is a component (not an interface).
     */
    public boolean isComponent()
    {
        // Without a parser the page is treated as not being a component.
        return parser != null && parser.isComponent();
    }

    /**
     * Splits the statements of the page body and of each function body into factored methods
     * when they are too large for one method. Only whole top-level statements are moved, so jumps
     * and local variables stay inside one method.
     */
    void factorNodes(Map<String, FactoredNodeAggregation> factored)
    {
        factorChildren(this, factored);
        if (children != null) {
            // Only functions that are direct children of the root are factored; nested functions
            // are not reached here.
            for (Node child : children) {
                if (child instanceof ASTfunctionDefinition)
                    factorChildren(child, factored);
            }
        }
    }

    private void factorChildren(Node container, Map<String, FactoredNodeAggregation> factored)
    {
        // countNodes counts a nested function as one node, so a body is split only because of its
        // own statements.
        if (container.children == null || countNodes(container) <= FACTOR_NODE_LIMIT)
            return;
        List<Node> result = new ArrayList<Node>();
        FactoredNodeAggregation current = null;
        int size = 0;
        for (Node child : container.children) {
            if (child == null)
                continue;
            if (!isMovable(container, child)) {
                result.add(child);
                // An unmovable statement closes the current group, so no group spans it and
                // statements keep their order.
                current = null;
                continue;
            }
            int n = countNodes(child);
            // A new group starts when none is open or the next statement would push the group past
            // the limit: with sizes 1500 and 700, the second statement goes into a new group. A
            // single statement larger than the limit still gets a group of its own.
            if (current == null || size + n > FACTOR_NODE_LIMIT) {
                // The name counts every group made so far with this map, giving _factor0, _factor1
                // and so on across all containers.
                current = new FactoredNodeAggregation("_factor" + factored.size());
                current.parser = parser;
                current.setStartToken(child.getStartToken());
                factored.put(current.callSite, current);
                result.add(current);
                size = 0;
            }
            current.jjtAddChild(child, current.jjtGetNumChildren());
            current.setEndToken(child.getEndToken());
            size += n;
        }
        // The children are rebuilt from result, in which each run of moved statements is replaced
        // by its group.
        container.children = null;
        for (int i = 0; i < result.size(); i++) {
            container.jjtAddChild(result.get(i), i);
        }
    }

    /**
     * Function definitions, parameters, local variable definitions, properties and statements
     * that open a try/finally or a break target stay where they are.
     */
    private boolean isMovable(Node container, Node child)
    {
        if (child instanceof ASTfunctionDefinition || child instanceof ASTparameterDefinition
                || child instanceof ASTvariableDefinition || child instanceof ASTcfproperty
                || child instanceof ASTcfargument || child instanceof ASTcfimport
                || child instanceof ASTcfbreak || child instanceof ASTcfcontinue
                || child instanceof ASTreturnStatement)
            return false;
        return !containsJump(child);
    }

    private static boolean containsJump(Node n)
    {
        // A script statement of statement type 9 is also treated as a jump.
        if (n instanceof ASTcfbreak || n instanceof ASTcfcontinue || n instanceof ASTreturnStatement
                || (n instanceof ASTcfscriptStatement && ((ASTcfscriptStatement) n).getStatementType() == 9))
            return true;
        // A jump inside a nested function only leaves that function, so it does not keep the
        // enclosing statement from moving.
        if (n instanceof ASTfunctionDefinition)
            return false;
        for (Node c : n.getAllChildren()) {
            if (containsJump(c))
                return true;
        }
        return false;
    }

    private static int countNodes(Node n)
    {
        if (n instanceof ASTfunctionDefinition)
            return 1;
        int count = 1;
        for (Node c : n.getAllChildren())
            count += countNodes(c);
        return count;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        // Only the children are visited; the root itself is not passed to the visitor.
        walkChildren(visitor);
    }
}
