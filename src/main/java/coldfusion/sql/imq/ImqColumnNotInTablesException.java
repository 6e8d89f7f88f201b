/*
 * Carries only the name of a column that no table of the FROM clause has, stored as given in a
 * public field.
 */
package coldfusion.sql.imq;

/**
 * The column {columnName} is not in any of the tables of the FROM clause.
 */
public class ImqColumnNotInTablesException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String columnName;

    public ImqColumnNotInTablesException(String columnName)
    {
        this.columnName = columnName;
    }
}
