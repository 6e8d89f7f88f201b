/*
 * Carries the operator first, then the left and right types;
 * ImqIncompatibleTypeComparisonException and ImqUnsupportedTypeComparisonException take the
 * operator last, so check the argument order when raising one.
 */
package coldfusion.sql.imq;

/**
 * The operator {operator} can't be applied to a value of type {leftType} and a value of type {rightType}.
 */
public class ImqTypeMismatchException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String operator;
    public String leftType;
    public String rightType;

    public ImqTypeMismatchException(String operator, String leftType, String rightType)
    {
        this.operator = operator;
        this.leftType = leftType;
        this.rightType = rightType;
    }
}
