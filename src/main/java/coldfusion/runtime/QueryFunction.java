/*
 * Static helpers for CFML query functions. They map column type names to java.sql.Types codes and
 * read one query row as a struct. They also define the errors for bad type names, bad row numbers
 * and non-numeric sort comparator results. The type table is filled once in the static block and
 * is only read after that.
 */
package coldfusion.runtime;

import coldfusion.sql.Table;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Query functions of CFML: the column type names that queries use (as in QueryNew and
 * cfqueryparam), a row of a query as a struct, and the errors of row access and query sorting.
 */
public final class QueryFunction
{
    /**
     * Keys are lowercase names without the cf_sql_ prefix, the form isValidColumnType reduces its
     * input to. Several names share one code: boolean and bit both map to BIT, and money, money4
     * and decimal all map to DECIMAL.
     */
    private static final Map<String, Integer> COLUMN_TYPES = new HashMap<>();

    static {
        // Pairs of a name and a Types code; autoboxing turns each code into the Integer the map
        // stores.
        Object[][] types = {
            {"bigint", Types.BIGINT}, {"binary", Types.BINARY}, {"bit", Types.BIT}, {"boolean", Types.BIT},
            {"blob", Types.BLOB}, {"char", Types.CHAR}, {"clob", Types.CLOB}, {"date", Types.DATE},
            {"decimal", Types.DECIMAL}, {"double", Types.DOUBLE}, {"float", Types.FLOAT}, {"idstamp", Types.CHAR},
            {"integer", Types.INTEGER}, {"int", Types.INTEGER}, {"longvarbinary", Types.LONGVARBINARY},
            {"longvarchar", Types.LONGVARCHAR}, {"longnvarchar", Types.LONGNVARCHAR}, {"money", Types.DECIMAL},
            {"money4", Types.DECIMAL}, {"nchar", Types.NCHAR}, {"nclob", Types.NCLOB}, {"null", Types.NULL},
            {"numeric", Types.NUMERIC}, {"nvarchar", Types.NVARCHAR}, {"object", Types.JAVA_OBJECT},
            {"real", Types.REAL}, {"smallint", Types.SMALLINT}, {"string", Types.VARCHAR}, {"time", Types.TIME},
            {"timestamp", Types.TIMESTAMP}, {"tinyint", Types.TINYINT}, {"varbinary", Types.VARBINARY},
            {"varchar", Types.VARCHAR},
        };
        // The map is written only here, during class initialization, which gives later readers on
        // any thread the complete table.
        for (Object[] t : types) {
            COLUMN_TYPES.put((String) t[0], (Integer) t[1]);
        }
    }

    /**
     * Private, because the class holds only static members and nested types.
     */
    private QueryFunction()
    {
    }

    /**
     * The column type {type} is not valid. Use a type such as INTEGER, BIGINT, DOUBLE, DECIMAL, VARCHAR, BIT, DATE, TIME, TIMESTAMP, BINARY or OBJECT.
     */
    public static class InvalidColumnTypeException extends ExpressionException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The caller's original text, untrimmed and in its original case.
         */
        public String type;

        public InvalidColumnTypeException(String type)
        {
            this.type = type;
        }
    }

    /**
     * The row number {rowNumber} given to {functionName} is invalid: rows are numbered from {minimum}.
     */
    public static class InvalidRowNumberException extends ExpressionException
    {
        private static final long serialVersionUID = 1L;

        /**
         * The lowest valid row number; QueryGetRow passes 1.
         */
        public int minimum;
        public int rowNumber;
        public String functionName;

        public InvalidRowNumberException(int minimum, int rowNumber, String functionName)
        {
            this.minimum = minimum;
            this.rowNumber = rowNumber;
            this.functionName = functionName;
        }
    }

    /**
     * The row number {rowNumber} is greater than the number of rows of the query.
     */
    public static class RowNumberOutOfBoundException extends ExpressionException
    {
        private static final long serialVersionUID = 1L;

        public int rowNumber;

        public RowNumberOutOfBoundException(int rowNumber)
        {
            this.rowNumber = rowNumber;
        }
    }

    /**
     * The comparator function of a query sort must return a number: negative, zero or positive.
     */
    public static class InvalidReturnTypeForQuerySortException extends ExpressionException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * The java.sql.Types type of a column type name, with or without the prefix CF_SQL_ and in any
     * case (VARCHAR, cf_sql_integer...); an unknown name is an InvalidColumnTypeException.
     */
    public static int isValidColumnType(String typeName)
    {
        // Locale.ROOT keeps lowercasing independent of the server's locale. Example: "
        // CF_SQL_Integer " becomes "cf_sql_integer", then "integer", which gives Types.INTEGER. A
        // null name also ends in InvalidColumnTypeException.
        String name = typeName == null ? "" : typeName.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("cf_sql_")) {
            // 7 is the length of "cf_sql_".
            name = name.substring(7);
        }
        Integer type = COLUMN_TYPES.get(name);
        if (type == null) {
            // The error reports the caller's original text, not the normalized name.
            throw new InvalidColumnTypeException(typeName);
        }
        return type;
    }

    /**
     * Row row (from 1) of the query as a struct of its columns; a null value reads as "".
     */
    public static Struct QueryGetRow(Table query, int row)
    {
        // Rows are numbered from 1, so 0 or a negative row is an InvalidRowNumberException with
        // minimum 1.
        if (row < 1) {
            throw new InvalidRowNumberException(1, row, "QueryGetRow");
        }
        // A row past the end is RowNumberOutOfBoundException, and so is every row of an empty
        // query.
        if (row > query.getRowCount()) {
            throw new RowNumberOutOfBoundException(row);
        }
        String[] columns = query.getColumnNames();
        // Table rows start at 0, so CFML row 3 reads index 2.
        Object[] data = query.getRow(row - 1).getRowData();
        Struct s = new Struct();
        for (int i = 0; i < columns.length; i++) {
            // If the row data is shorter than the column list, the missing columns read as null
            // and are then stored as "", just as a database null is.
            Object value = i < data.length ? data[i] : null;
            s.put(columns[i], value == null ? "" : value);
        }
        return s;
    }
}
