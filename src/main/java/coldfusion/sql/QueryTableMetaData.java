/*
 * Keeps, for each column, a label, a java.sql.Types code, a type name and a case flag in four
 * parallel arrays kept the same length as columnCount, and answers the ResultSetMetaData questions
 * from them. Columns come from names alone, from names and types, from a copy, or from a
 * DatabaseMetaData.getColumns result. After that they can be resized, renamed, retyped, appended
 * or removed. The JDBC getters check the 1-based column before reading, and properties not held
 * here get fixed answers.
 */
package coldfusion.sql;

import coldfusion.runtime.Struct;
import coldfusion.sql.imq.imqTable;

import jakarta.servlet.jsp.tagext.Tag;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * The columns of a query: their labels, SQL types, type names and whether their values compare
 * case-sensitively (columns are 1-based, as in JDBC). It also holds the extended metadata of the
 * query (the result struct of cfquery).
 */
public class QueryTableMetaData implements ResultSetMetaData, Serializable
{
    private static final long serialVersionUID = 1L;

    private int columnCount;
    private String[] labels = new String[0];
    private int[] types = new int[0];
    private String[] typeNames = new String[0];
    /**
     * These flags are all false unless something sets them. Every constructor starts its columns
     * as case-insensitive, and only the copy constructor, setColumnCase and addColumnName change
     * that.
     */
    private boolean[] caseSensitive = new boolean[0];
    /**
     * Null until getExtendedMetaData makes it; a copy shares this struct with its source.
     */
    private Struct extendedMetaData;

    public QueryTableMetaData()
    {
    }

    /**
     * Columns of unknown type (Types.OTHER) whose values compare without regard to case.
     */
    public QueryTableMetaData(String[] names)
    {
        // A null array is read as no columns rather than failing.
        int n = names == null ? 0 : names.length;
        int[] sqlTypes = new int[n];
        Arrays.fill(sqlTypes, Types.OTHER);
        String[] sqlTypeNames = new String[n];
        for (int i = 0; i < n; i++) {
            sqlTypeNames[i] = imqTable.getColumnTypeName(Types.OTHER);
        }
        init(names == null ? new String[0] : names, sqlTypeNames, sqlTypes);
    }

    public QueryTableMetaData(String[] columns, String[] sqlColTypeNames, int[] sqlColTypes)
    {
        init(columns, sqlColTypeNames, sqlColTypes);
    }

    /**
     * A copy of other (an empty metadata when other is null).
     */
    public QueryTableMetaData(QueryTableMetaData other)
    {
        if (other != null) {
            init(other.labels, other.typeNames, other.types);
            // Taken after init, which resets every flag to false, so the copy keeps the source's
            // case rules. Because it is a clone, later changes to either side stay apart.
            caseSensitive = other.caseSensitive.clone();
            // This is the same struct, not a copy, so a value put in one object's result struct
            // shows in the other.
            extendedMetaData = other.extendedMetaData;
        }
    }

    /**
     * The columns of a table as DatabaseMetaData.getColumns lists them (COLUMN_NAME, DATA_TYPE,
     * TYPE_NAME), for the tag that writes to that table.
     */
    public QueryTableMetaData(ResultSet columns, Tag tag) throws SQLException
    {
        java.util.List<String> names = new java.util.ArrayList<>();
        java.util.List<Integer> sqlTypes = new java.util.ArrayList<>();
        java.util.List<String> sqlTypeNames = new java.util.ArrayList<>();
        // Reads each remaining row of columns as one column, in the driver's order, until the
        // result set is used up.
        while (columns.next()) {
            names.add(columns.getString("COLUMN_NAME"));
            // getInt gives 0 for an SQL NULL, so a column without a type code gets type 0.
            sqlTypes.add(columns.getInt("DATA_TYPE"));
            sqlTypeNames.add(columns.getString("TYPE_NAME"));
        }
        int[] t = new int[sqlTypes.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = sqlTypes.get(i);
        }
        init(names.toArray(new String[0]), sqlTypeNames.toArray(new String[0]), t);
    }

    private void init(String[] columns, String[] sqlColTypeNames, int[] sqlColTypes)
    {
        // Arrays.copyOf to columnCount pads a short types or type-name array with 0 or null and
        // truncates a long one, so all four arrays end at columns.length. Each array is a copy, so
        // later changes by the caller don't reach this object.
        columnCount = columns.length;
        labels = columns.clone();
        types = Arrays.copyOf(sqlColTypes, columnCount);
        typeNames = Arrays.copyOf(sqlColTypeNames, columnCount);
        caseSensitive = new boolean[columnCount];
    }

    private void check(int column) throws SQLException
    {
        // Keeps the JDBC 1-based range, so column 0 or columnCount + 1 is an SQLException rather
        // than an array index error.
        if (column < 1 || column > columnCount) {
            throw new SQLException("Column " + column + " is not between 1 and " + columnCount);
        }
    }

    public String[] getColumnLabels()
    {
        return Arrays.copyOf(labels, columnCount);
    }

    public void setColumnCount(int count)
    {
        // Growing pads the new columns with a null label and type name, type 0 and
        // case-insensitive. Shrinking drops the last ones. To change the count, call this before
        // the setters below, since they fit their arrays to the current count.
        columnCount = count;
        labels = Arrays.copyOf(labels, count);
        types = Arrays.copyOf(types, count);
        typeNames = Arrays.copyOf(typeNames, count);
        caseSensitive = Arrays.copyOf(caseSensitive, count);
    }

    public void setColumnLabel(String[] names)
    {
        labels = Arrays.copyOf(names, columnCount);
    }

    public void setColumnCase(boolean[] sensitive)
    {
        caseSensitive = Arrays.copyOf(sensitive, columnCount);
    }

    public void setColumnType(int[] sqlTypes)
    {
        types = Arrays.copyOf(sqlTypes, columnCount);
    }

    public void setColumnTypeNames(String[] names)
    {
        typeNames = Arrays.copyOf(names, columnCount);
    }

    /**
     * Adds a column of unknown type at the end.
     */
    public void addColumnName(String name, boolean caseSensitiveColumn)
    {
        // Grows first, so columnCount - 1 is the new column: with 3 columns the count becomes 4
        // and index 3 is filled.
        setColumnCount(columnCount + 1);
        labels[columnCount - 1] = name;
        types[columnCount - 1] = Types.OTHER;
        typeNames[columnCount - 1] = imqTable.getColumnTypeName(Types.OTHER);
        caseSensitive[columnCount - 1] = caseSensitiveColumn;
    }

    /**
     * Removes the column at the 0-based position colId.
     */
    public void deleteColumnNameAndType(int colId)
    {
        if (colId < 0 || colId >= columnCount) {
            return;
        }
        // For colId 1 of 4 columns, tail is 2: entries 2 and 3 shift to 1 and 2, and
        // setColumnCount(3) drops the now-duplicate last entry. An out-of-range colId leaves
        // everything unchanged.
        int tail = columnCount - colId - 1;
        System.arraycopy(labels, colId + 1, labels, colId, tail);
        System.arraycopy(types, colId + 1, types, colId, tail);
        System.arraycopy(typeNames, colId + 1, typeNames, colId, tail);
        System.arraycopy(caseSensitive, colId + 1, caseSensitive, colId, tail);
        setColumnCount(columnCount - 1);
    }

    /**
     * The result struct of the query (SQL, record count, execution time...) that the query tag
     * filled in; empty until then.
     */
    public Struct getExtendedMetaData()
    {
        // Made lazily and then kept, so every caller gets the same struct and what one writes the
        // next reads.
        if (extendedMetaData == null) {
            extendedMetaData = new Struct();
        }
        return extendedMetaData;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public String getColumnLabel(int column) throws SQLException
    {
        check(column);
        return labels[column - 1];
    }

    public String getColumnName(int column) throws SQLException
    {
        // Labels are the only names kept, so a column's name and its label are the same.
        return getColumnLabel(column);
    }

    /**
     * Declared without SQLException, as the query sorter reads it: a column out of range is an
     * IndexOutOfBoundsException.
     */
    public int getColumnType(int column)
    {
        if (column < 1 || column > columnCount) {
            throw new IndexOutOfBoundsException("Column " + column + " is not between 1 and " + columnCount);
        }
        return types[column - 1];
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        check(column);
        return typeNames[column - 1];
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        check(column);
        return caseSensitive[column - 1];
    }

    /**
     * The answers from here on are fixed for every column. Each one still checks the column, so an
     * out-of-range column is an SQLException.
     */
    public boolean isAutoIncrement(int column) throws SQLException { check(column); return false; }

    public boolean isSearchable(int column) throws SQLException { check(column); return true; }

    public boolean isCurrency(int column) throws SQLException { check(column); return false; }

    public int isNullable(int column) throws SQLException { check(column); return columnNullableUnknown; }

    public boolean isSigned(int column) throws SQLException
    {
        // Goes through getColumnType, so an out-of-range column is an IndexOutOfBoundsException
        // here, not an SQLException. Only the numeric types listed count as signed; Types.OTHER,
        // the type of columns made from names alone, does not.
        switch (getColumnType(column)) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException { check(column); return Integer.MAX_VALUE; }

    public String getSchemaName(int column) throws SQLException { check(column); return ""; }

    public int getPrecision(int column) throws SQLException { check(column); return 0; }

    public int getScale(int column) throws SQLException { check(column); return 0; }

    public String getTableName(int column) throws SQLException { check(column); return ""; }

    public String getCatalogName(int column) throws SQLException { check(column); return ""; }

    public boolean isReadOnly(int column) throws SQLException { check(column); return false; }

    public boolean isWritable(int column) throws SQLException { check(column); return true; }

    public boolean isDefinitelyWritable(int column) throws SQLException { check(column); return false; }

    public String getColumnClassName(int column) throws SQLException
    {
        check(column);
        return Object.class.getName();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Only this object itself can be unwrapped, since it holds no other object.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }
}
