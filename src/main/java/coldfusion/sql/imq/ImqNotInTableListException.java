/*
 * Carries only the column whose table is missing from the FROM clause; unlike
 * ImqColumnNotInTableException, it holds no table name.
 */
package coldfusion.sql.imq;

/**
 * The table of the column {columnName} is not in the FROM clause.
 */
public class ImqNotInTableListException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String columnName;

    public ImqNotInTableListException(String columnName)
    {
        this.columnName = columnName;
    }
}
