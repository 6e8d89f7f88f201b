/*
 * Its fields are package-visible, so callers read and write them directly.
 */
package coldfusion.sql.imq;

/**
 * What the result set says of one select-list column: its name, SQL type and whether its values
 * compare case-sensitively. It starts from what the expression knows before it is resolved
 * against the tables, and is filled in when the column is validated.
 */
class ColumnMetaData
{
    String colName;
    int colType;
    /**
     * Starts false, since the constructor doesn't set it.
     */
    boolean colCase;

    ColumnMetaData(rttExpr expr)
    {
        colName = expr.getName();
        colType = expr.getSqlType();
    }
}
