/*
 * Carries the unresolved column and the table it was looked up in as public fields, one for each
 * placeholder of the message, stored as given.
 */
package coldfusion.sql.imq;

/**
 * The column {columnName} is not in the table {tableName}.
 */
public class ImqColumnNotInTableException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String columnName;
    public String tableName;

    public ImqColumnNotInTableException(String columnName, String tableName)
    {
        this.columnName = columnName;
        this.tableName = tableName;
    }
}
