/*
 * Parse-tree node for a loop tag; it adds nothing to the generic tag node beyond its own class.
 */
package coldfusion.compiler;

/**
 * A cfloop tag. Index, condition, list, collection and array loops are compiled directly; query,
 * file and group loops run through the tag handler like any other tag.
 */
public class ASTcfloop extends ASTcftag
{
    ASTcfloop(int id)
    {
        super(id);
    }
}
