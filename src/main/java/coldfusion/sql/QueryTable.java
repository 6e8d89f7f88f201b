package coldfusion.sql;

import coldfusion.runtime.Cast;
import com.allaire.cfx.Query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The CFML query value: named columns and rows of values (rows and columns 1-based), with its
 * column metadata. It is made empty with its columns, read from a JDBC result set, or copied from
 * another query (a CFX query included). It is also a read-only java.sql.ResultSet over its rows,
 * with a cursor of its own (the page's current row stays where it is).
 */
public class QueryTable extends Table implements Query, ReadOnlyResultSet
{
    private static final long serialVersionUID = 1L;

    /** the result set's cursor: 0 before the first row, getRowCount() + 1 after the last */
    private transient int cursor;
    private transient boolean wasNull;

    public QueryTable(int rows, String[] columns)
    {
        super(rows, columns);
    }

    /**
     * Reads every row of rs, with its column labels, SQL types and type names.
     */
    public QueryTable(ResultSet rs) throws SQLException
    {
        super(0, labels(rs.getMetaData()));
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        String[] typeNames = new String[count];
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            typeNames[i] = md.getColumnTypeName(i + 1);
            types[i] = md.getColumnType(i + 1);
        }
        setMetaData(new QueryTableMetaData(getColumnNames(), typeNames, types));
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                row[i] = rs.getObject(i + 1);
            }
            addRow(row);
        }
    }

    /**
     * A copy of q's columns and rows; a QueryTable's values and metadata are copied as they are,
     * another CFX query's as strings.
     */
    public QueryTable(Query q)
    {
        super(0, q.getColumns().clone());
        int rows = q.getRowCount();
        int cols = getColumnNames().length;
        if (q instanceof QueryTable src) {
            setMetaData(new QueryTableMetaData(src.getMeta()));
            for (int r = 0; r < rows; r++) {
                Object[] row = new Object[cols];
                for (int c = 0; c < cols; c++) {
                    row[c] = getField(src.getRow(r), c + 1);
                }
                addRow(row);
            }
        } else {
            for (int r = 1; r <= rows; r++) {
                Object[] row = new Object[cols];
                for (int c = 1; c <= cols; c++) {
                    row[c - 1] = q.getData(r, c);
                }
                addRow(row);
            }
        }
    }

    /** A copy of q, as a query (not read as a result set). */
    public QueryTable(QueryTable q)
    {
        this((Query) q);
    }

    private static String[] labels(ResultSetMetaData md) throws SQLException
    {
        String[] names = new String[md.getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = md.getColumnLabel(i + 1);
        }
        return names;
    }

    public String[] getColumns()
    {
        return getColumnNames();
    }

    /**
     * The value at a 1-based row and column as a string ("" for null).
     */
    public String getData(int row, int col)
    {
        if (row < 1 || row > getRowCount() || col < 1 || col > col_count) {
            throw new IndexOutOfBoundsException("Row " + row + ", column " + col + " is outside the query");
        }
        Object value = getField(getRow(row - 1), col);
        return value == null ? "" : Cast._String(value);
    }

    /**
     * The 1-based position of the named column (case-insensitive), or 0 when there is none.
     */
    public int findColumn(String name)
    {
        String[] names = getColumnNames();
        for (int i = 0; i < col_count; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }

    public QueryTableMetaData getMetaData()
    {
        return getMeta();
    }

    public void setMetaData(QueryTableMetaData metaData)
    {
        setMeta(metaData);
    }

    /**
     * A query over the same rows, so query-of-queries can walk a table twice (a self join)
     * without copying it.
     */
    public QueryTable getShallowCopy()
    {
        QueryTable copy = new QueryTable(0, getColumnNames());
        copy.makeShallowCopy(this, -1);
        copy.setMeta(getMeta());
        return copy;
    }

    /** The column names, as a for-in loop over the query reads each row by them. */
    public String[] getColumnList()
    {
        return getColumnNames();
    }

    /**
     * Moves the result set's cursor to row (0 is before the first, a negative row counts back
     * from the last); true when it is on a row.
     */
    public boolean absolute(int row)
    {
        cursor = Math.max(0, Math.min(row < 0 ? getRowCount() + 1 + row : row, getRowCount() + 1));
        return getRow() > 0;
    }

    /** Moves the result set's cursor by count rows, not before the first; true when it is on a row. */
    public boolean relative(int count)
    {
        return absolute(Math.max(0, cursor + count));
    }

    /** The cursor's row, 0 when it is on none. */
    public int getRow()
    {
        return cursor <= getRowCount() ? cursor : 0;
    }

    public boolean isBeforeFirst()
    {
        return cursor == 0 && getRowCount() > 0;
    }

    public boolean isAfterLast()
    {
        return cursor > getRowCount() && getRowCount() > 0;
    }

    public boolean isFirst()
    {
        return getRow() == 1;
    }

    public boolean isLast()
    {
        return getRow() > 0 && getRow() == getRowCount();
    }

    /** The value in the cursor's row (an SQLException off the rows or the columns). */
    public Object getObject(int column) throws SQLException
    {
        if (getRow() == 0 || column < 1 || column > col_count) {
            throw new SQLException("Row " + cursor + ", column " + column + " is outside the query");
        }
        Object value = getField(getRow(cursor - 1), column);
        wasNull = value == null;
        return value;
    }

    public boolean wasNull()
    {
        return wasNull;
    }
}
