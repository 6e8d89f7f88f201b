package coldfusion.compiler;

/**
 * A cfloop tag. Index, condition, list, collection and array loops are compiled directly; query,
 * file and group loops run through the tag handler like any other tag.
 */
public class ASTcfloop extends TagNode
{
    ASTcfloop(int id)
    {
        super(id);
    }

    public void accept(JJTreeVisitor visitor) throws ParseException
    {
        visitor.visit((TagNode) this);
        walkChildren(visitor);
    }
}
