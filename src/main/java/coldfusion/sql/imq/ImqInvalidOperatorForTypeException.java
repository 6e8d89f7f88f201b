/*
 * Carries the operator and a single type name, in that order; when both operand types matter,
 * ImqTypeMismatchException carries both.
 */
package coldfusion.sql.imq;

/**
 * The operator {operator} can't be applied to a value of type {type}.
 */
public class ImqInvalidOperatorForTypeException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String operator;
    public String type;

    public ImqInvalidOperatorForTypeException(String operator, String type)
    {
        this.operator = operator;
        this.type = type;
    }
}
