/*
 * Has the same fields and constructor order as ImqIncompatibleTypeComparisonException (left type,
 * right type, operator), for a type pair whose comparison isn't supported rather than one that
 * can't be compared at all.
 */
package coldfusion.sql.imq;

/**
 * Comparing a value of type {leftType} with a value of type {rightType} by the operator {operator} is not supported.
 */
public class ImqUnsupportedTypeComparisonException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String leftType;
    public String rightType;
    public String operator;

    public ImqUnsupportedTypeComparisonException(String leftType, String rightType, String operator)
    {
        this.leftType = leftType;
        this.rightType = rightType;
        this.operator = operator;
    }
}
