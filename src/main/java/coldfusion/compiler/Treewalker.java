/*
 * Post-order rewrite of a syntax tree driven by a TreeTransformer, in which every walk result is
 * written back into the slot it came from and given its parent link. The children array may be
 * changed by transforms while it is being iterated, so the walk tracks each child by counted
 * insertions or by identity. Slots emptied by removals are compacted only after all children have
 * been walked.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks a syntax tree for a TreeTransformer. Each node is offered to preTransform first, then its
 * children and named-attribute sub-trees are walked (and replaced by what their walk returns; a
 * null result removes a child), then a try's catch and finally blocks, an expression's
 * initializer statement and the name expression of a new, then the node goes to transform.
 */
final class Treewalker
{
    private Treewalker()
    {
    }

    /**
     * Walks the tree below root and returns what replaces root (null when it is removed).
     */
    static Node postorder(Node root, TreeTransformer transformer)
    {
        if (root == null)
            return null;
        // A null from preTransform drops the node without walking its sub-trees or calling
        // transform.
        Node n = transformer.preTransform(root);
        if (n == null)
            return null;
        walkChildren(n, transformer);
        walkNamedAttributes(n, transformer);
        if (n instanceof ASTcftry)
            walkCatchAndFinally((ASTcftry) n, transformer);
        if (n instanceof ExprNode && ((ExprNode) n).getExprInitializer() != null) {
            ExprNode e = (ExprNode) n;
            // The initializer's result is always stored, so a null result removes the initializer.
            Node r = postorder(e.getExprInitializer(), transformer);
            if (r != null)
                r.jjtSetParent(e);
            e.setExprInitializerNode(r);
        }
        if (n instanceof ASTruntimeCall && ((ASTruntimeCall) n).getNewArgumentCfc() != null) {
            ASTruntimeCall call = (ASTruntimeCall) n;
            // The result is cast to ExprNode, so the transformer must return an expression or null
            // for this sub-tree.
            call.setNewArgumentCfc((ExprNode) postorder(call.getNewArgumentCfc(), transformer));
        }
        return transformer.transform(n);
    }

    private static void walkChildren(Node n, TreeTransformer transformer)
    {
        boolean removed = false;
        // The array and its length are read on every pass because a transform may insert children
        // or replace the array during the walk.
        for (int i = 0; n.children != null && i < n.children.length; i++) {
            Node child = n.children[i];
            if (child == null)
                continue;
            // This snapshot of insertedNodeCount lets the number of nodes inserted during this
            // child's walk shift its index.
            int inserted = n.insertedNodeCount;
            Node result = postorder(child, transformer);
            // The children are read again after the walk because the array may have been replaced;
            // a null array ends the loop.
            Node[] c = n.children;
            if (c == null)
                return;
            // statements inserted before the child while it was walked move it to the right:
            // counted ones through insertedNodeCount, others are found by identity
            int at = i + (n.insertedNodeCount - inserted);
            // Example: a child at index 2 with one counted insertion is expected at 3; if slot 3
            // holds neither the child nor its result, a linear search finds the child.
            if (at >= c.length || (c[at] != child && c[at] != result)) {
                at = indexOf(c, child);
                if (at < 0)
                    continue; // the child was moved out of this node while it was walked
            }
            // Continuing from at skips the nodes inserted before the child, so those inserted
            // nodes are not walked.
            i = at;
            if (c[at] != result) {
                c[at] = result;
                // Null slots stay in place during the loop so later indexes remain valid; closing
                // the gaps waits until the end.
                if (result == null) {
                    removed = true;
                } else {
                    result.jjtSetParent(n);
                    // siblingSequence records the replacement's index within the parent.
                    result.siblingSequence = at;
                }
            }
        }
        if (removed)
            compact(n);
    }

    private static int indexOf(Node[] c, Node child)
    {
        for (int j = 0; j < c.length; j++) {
            if (c[j] == child)
                return j;
        }
        return -1;
    }

    private static void compact(Node n)
    {
        // Surviving children are re-added in order at indexes 0 to n-1, closing the gaps; with
        // none kept the children array stays null.
        List<Node> kept = new ArrayList<Node>();
        for (Node c : n.children) {
            if (c != null)
                kept.add(c);
        }
        n.children = null;
        for (int i = 0; i < kept.size(); i++)
            n.jjtAddChild(kept.get(i), i);
    }

    /** The catch blocks and the finally block of a try, which are kept out of its children. */
    private static void walkCatchAndFinally(ASTcftry t, TreeTransformer transformer)
    {
        for (int i = 0; i < t.catchBlocks.size(); i++) {
            Node r = postorder(t.catchBlocks.get(i), transformer);
            // A null result leaves the original catch block in the list.
            if (r != null) {
                r.jjtSetParent(t);
                t.catchBlocks.set(i, (ASTcfcatch) r);
            }
        }
        if (t.finallyStmt != null) {
            Node r = postorder(t.finallyStmt, transformer);
            if (r != null)
                r.jjtSetParent(t);
            // Unlike a catch block, a finally block is cleared by a null result.
            t.finallyStmt = (ASTcffinally) r;
        }
    }

    private static void walkNamedAttributes(Node n, TreeTransformer transformer)
    {
        // Identity set of the children: an attribute value that is also a child was already walked
        // by walkChildren and is skipped, so no node is transformed twice.
        Map<Node, Boolean> childSet = new IdentityHashMap<Node, Boolean>();
        if (n.children != null) {
            for (Node c : n.children) {
                if (c != null)
                    childSet.put(c, Boolean.TRUE);
            }
        }
        // Names are copied first because storing or removing attributes during the loop could
        // change the enumeration's source.
        List<String> names = new ArrayList<String>();
        Enumeration e = n.getAttrNames();
        while (e.hasMoreElements())
            names.add(e.nextElement().toString());
        for (String name : names) {
            Node value = n.getNamedAttribute(name);
            if (value == null || childSet.containsKey(value))
                continue;
            Node result = postorder(value, transformer);
            // An unchanged result needs no write-back.
            if (result == value)
                continue;
            // A replacement is stored and reparented; on a null result, a tag node drops the
            // attribute and any other node stores null under the name.
            if (result != null) {
                n.setNamedAttribute(name, result);
                result.jjtSetParent(n);
            } else if (n instanceof TagNode) {
                ((TagNode) n).removeAttrNode(name);
            } else {
                n.setNamedAttribute(name, null);
            }
        }
    }
}
