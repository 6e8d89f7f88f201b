/*
 * Carries the offending column and the clause it appeared in; this variant is for queries that
 * have a GROUP BY clause, while ImqInvalidGroupbyColumnNoGrpException covers those without one.
 */
package coldfusion.sql.imq;

/**
 * The column {columnName} of the {clause} must be named in the GROUP BY clause or used inside an aggregate function.
 */
public class ImqInvalidGroupbyColumnException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String columnName;
    public String clause;

    public ImqInvalidGroupbyColumnException(String columnName, String clause)
    {
        this.columnName = columnName;
        this.clause = clause;
    }
}
