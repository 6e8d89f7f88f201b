/*
 * Has the same two fields and constructor order as ImqInvalidGroupbyColumnException (column, then
 * clause), for a query that uses aggregate functions but has no GROUP BY clause.
 */
package coldfusion.sql.imq;

/**
 * The column {columnName} of the {clause} can't be used here without a GROUP BY clause: the query uses aggregate functions, so name the column in a GROUP BY clause or use it inside an aggregate function.
 */
public class ImqInvalidGroupbyColumnNoGrpException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String columnName;
    public String clause;

    public ImqInvalidGroupbyColumnNoGrpException(String columnName, String clause)
    {
        this.columnName = columnName;
        this.clause = clause;
    }
}
