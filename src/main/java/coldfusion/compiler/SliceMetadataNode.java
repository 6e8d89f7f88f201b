/*
 * Expression node holding the three optional parts of an array slice subscript as named
 * attributes, each read and written through a typed accessor pair.
 */
package coldfusion.compiler;

/**
 * The subscript of an array slice a[start:end:step]; each part may be missing. The parts are the
 * named attributes START, END and STEP.
 */
public class SliceMetadataNode extends ExprNode implements NamedAttributeNode
{
    SliceMetadataNode(int id)
    {
        super(id);
        // A slice's result type is declared Object rather than a specific array type.
        setType(Object.class);
    }

    SliceMetadataNode()
    {
        // The no-argument form always uses the fixed id 10007.
        this(10007);
    }

    ExprNode getStartIndex()
    {
        // The getters cast the stored attribute to ExprNode, which holds because the setters
        // accept only expression nodes.
        return (ExprNode) getNamedAttribute("START");
    }

    void setStartIndex(ExprNode start)
    {
        setNamedAttribute("START", start);
    }

    ExprNode getEndIndex()
    {
        return (ExprNode) getNamedAttribute("END");
    }

    void setEndIndex(ExprNode end)
    {
        setNamedAttribute("END", end);
    }

    ExprNode getStep()
    {
        return (ExprNode) getNamedAttribute("STEP");
    }

    void setStep(ExprNode step)
    {
        setNamedAttribute("STEP", step);
    }
}
