/*
 * Holds the subscripts of an indexed access in three parallel records kept in step: indices,
 * safeHooks and the INDEXn named attributes. addIndex appends to all three, and removeIndex takes
 * the last one from all three. setNamedAttribute writes through to indices when an INDEXn
 * attribute is replaced, so rewrites that work on attributes are seen through indices.
 */
package coldfusion.compiler;

import java.util.Vector;

/**
 * An indexed access stem[i] (or stem[i][j] with several indices on one stem). The index
 * expressions are kept both in indices and as the named attributes INDEX0, INDEX1, ...
 */
public final class ASTarrayReference extends VariableReference
{
    /**
     * Prefix of the attribute names; the n in INDEXn is the index's position in indices.
     */
    static final String INDEX = "INDEX";

    /** The index expressions, in order. */
    Vector<ExprNode> indices = new Vector<ExprNode>();

    /** For each index, whether it is read with the safe navigation operator. */
    Vector<Boolean> safeHooks = new Vector<Boolean>();

    private boolean usedInLHS;

    private boolean afterSpread;

    ASTarrayReference(int id)
    {
        super(id);
    }

    ASTarrayReference(VariableReference stem, ExprNode index)
    {
        // The node takes the stem's parser and source tokens, so its reported position is the
        // stem's.
        super(10000);
        if (stem != null) {
            setStem(stem);
            parser = stem.parser;
            setStartToken(stem.getStartToken());
            setEndToken(stem.getEndToken());
        }
        addIndex(index);
    }

    ASTarrayReference(VariableReference stem, ExprNode index, CFMLParserBase parser)
    {
        this(stem, index);
        // The given parser replaces the one copied from the stem, and is the only parser set when
        // stem is null.
        this.parser = parser;
    }

    void addIndex(ExprNode index)
    {
        addIndex(index, false);
    }

    void addIndex(ExprNode index, boolean safe)
    {
        indices.add(index);
        safeHooks.add(Boolean.valueOf(safe));
        // The size is read after the add, hence the -1: the first index is stored as INDEX0, the
        // second as INDEX1.
        super.setNamedAttribute(INDEX + (indices.size() - 1), index);
    }

    ExprNode getIndex(int i)
    {
        return indices.get(i);
    }

    /**
     * Removes the last index and returns it (used when the last subscript turns out to name a
     * method: obj["f"]()).
     */
    ExprNode removeIndex()
    {
        // At least one index must exist; with none, remove(-1) throws.
        int last = indices.size() - 1;
        ExprNode index = indices.remove(last);
        safeHooks.remove(last);
        // The removed position's attribute is set to null, so no INDEXn past the new end still
        // points at a node.
        super.setNamedAttribute(INDEX + last, null);
        return index;
    }

    /**
     * Keeps indices in step when an INDEXn attribute is replaced.
     */
    public void setNamedAttribute(String key, Node value)
    {
        super.setNamedAttribute(key, value);
        // Only ExprNode values are copied into indices; a null or other value changes the
        // attribute alone.
        if (key.startsWith(INDEX) && value instanceof ExprNode) {
            try {
                // INDEX12 gives position 12; a position outside indices changes only the
                // attribute.
                int i = Integer.parseInt(key.substring(INDEX.length()));
                if (i >= 0 && i < indices.size())
                    indices.set(i, (ExprNode) value);
            } catch (NumberFormatException notAnIndex) {
                // other attributes only share the prefix
            }
        }
    }

    /**
     * Marks the reference as an assignment target: its stems are read for update.
     */
    void setIsLHS()
    {
        usedInLHS = true;
    }

    boolean isUsedInLHS()
    {
        return usedInLHS;
    }

    /**
     * True for elements of an array literal that follow a spread element, whose position is
     * only known at run time.
     */
    boolean isAfterSpread()
    {
        return afterSpread;
    }

    void setAfterSpread(boolean afterSpread)
    {
        this.afterSpread = afterSpread;
    }
}
