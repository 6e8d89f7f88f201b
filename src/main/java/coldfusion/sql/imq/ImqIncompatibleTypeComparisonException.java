/*
 * Carries two operand type names and the operator as public fields; the constructor takes them in
 * left, right, operator order, unlike ImqTypeMismatchException, so pass the arguments in that
 * order.
 */
package coldfusion.sql.imq;

/**
 * A {leftType} value can't be compared with a {rightType} value by the operator {operator}.
 */
public class ImqIncompatibleTypeComparisonException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String leftType;
    public String rightType;
    public String operator;

    public ImqIncompatibleTypeComparisonException(String leftType, String rightType, String operator)
    {
        this.leftType = leftType;
        this.rightType = rightType;
        this.operator = operator;
    }
}
