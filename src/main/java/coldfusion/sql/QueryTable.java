package coldfusion.sql;

import coldfusion.runtime.Cast;
import com.allaire.cfx.Query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The CFML query value: named columns and rows of values (rows and columns 1-based), with its
 * column metadata. It is made empty with its columns, read from a JDBC result set, or copied from
 * another query (a CFX query included).
 */
public class QueryTable extends Table implements Query
{
    private static final long serialVersionUID = 1L;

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

    /** Moves the current row to row (0 is before the first); true when it is on a row. */
    public boolean absolute(int row)
    {
        setCurrentRow(Math.max(0, Math.min(row, getRowCount() + 1)));
        return getCurrentRow() >= 1 && getCurrentRow() <= getRowCount();
    }

    /** Moves the current row by count rows; true when it is on a row. */
    public boolean relative(int count)
    {
        return absolute(getCurrentRow() + count);
    }
}
