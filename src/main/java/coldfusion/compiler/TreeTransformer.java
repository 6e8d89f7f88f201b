package coldfusion.compiler;

/**
 * Callbacks for a tree walk: preTransform runs before a node's sub-trees and transform after them,
 * and a null result removes the node.
 */
public interface TreeTransformer {
    Node preTransform(Node n);
    Node transform(Node n);
}
