package coldfusion.sql;

import coldfusion.runtime.Array;

import java.util.AbstractList;

/**
 * One column of a query seen as a list of its values, row 1 at index 0. It reads and writes
 * through to the table.
 */
public class QueryColumn extends AbstractList<Object>
{
    private final Table parent;
    private final int column;

    /**
     * @param column the 1-based position of the column in table
     */
    public QueryColumn(Table table, int column)
    {
        if (column < 1 || column > table.getColumnNames().length) {
            throw new IndexOutOfBoundsException("Column " + column + " is not in the query");
        }
        this.parent = table;
        this.column = column;
    }

    public Table getParentTable()
    {
        return parent;
    }

    public Object get(int index)
    {
        return parent.getRow(checked(index)).getColumn(column - 1);
    }

    public Object set(int index, Object value)
    {
        Object old = get(index);
        parent.getRow(checked(index)).setColumn(column - 1, value);
        return old;
    }

    public int size()
    {
        return parent.getRowCount();
    }

    private int checked(int index)
    {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Row " + (index + 1) + " is not between 1 and " + size());
        }
        return index;
    }

    /**
     * The column's values as a new array, independent of the query.
     */
    public Object duplicate()
    {
        Array copy = new Array(1, size());
        copy.addAll(this);
        return copy;
    }
}
