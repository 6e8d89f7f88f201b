/*
 * Statement node that stands for a tag's body and takes its parser and source range from the tag.
 */
package coldfusion.compiler;

/**
 * The body of a tag that runs through its handler: the semantic analysis moves the tag's
 * children under this node, so the body has its own jump and finally bookkeeping.
 */
public class TagBodyNode extends StatementNode
{
    TagBodyNode(TagNode tag)
    {
        super(101);
        // Only the parent link is set here, without adding the body to the tag's children; copying
        // the tag's tokens makes errors in the body point at the tag.
        jjtSetParent(tag);
        parser = tag.parser;
        setStartToken(tag.getStartToken());
        setEndToken(tag.getEndToken());
    }
}
