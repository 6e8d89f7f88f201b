/*
 * Adds to imqTable a row cursor checked against getRowCount and two links, forward and back, that
 * chain the tables of one statement's result sets. The links are plain fields set separately, so
 * joining two tables takes setNextTable on the first and setPreviousTable on the second.
 */
package coldfusion.sql;

import coldfusion.sql.imq.imqTable;

/**
 * A table of rows read from a data source or built in memory, with a cursor (the current row,
 * 1-based, 0 before the first) and links to the tables of further result sets of the same
 * statement.
 */
public abstract class Table extends imqTable
{
    private static final long serialVersionUID = 1L;

    /**
     * setCurrentRow keeps this within 0 to getRowCount, but subclasses can write it directly.
     */
    protected int currentRow;
    private Table nextTable;
    private Table previousTable;

    protected Table()
    {
        super();
    }

    protected Table(int rows, String[] columns)
    {
        super(rows, columns);
    }

    public int getCurrentRow()
    {
        return currentRow;
    }

    /**
     * Moves the cursor; rows run from 1 to getRowCount, and 0 is before the first row.
     */
    public void setCurrentRow(int row)
    {
        // With 3 rows, 0 to 3 are accepted and -1 or 4 throw; an empty table accepts only 0.
        if (row < 0 || row > getRowCount()) {
            throw new IndexOutOfBoundsException("Row " + row + " is not between 0 and " + getRowCount());
        }
        currentRow = row;
    }

    public Table nextTable()
    {
        return nextTable;
    }

    public void setNextTable(Table next)
    {
        nextTable = next;
    }

    public Table previousTable()
    {
        return previousTable;
    }

    public void setPreviousTable(Table previous)
    {
        previousTable = previous;
    }
}
