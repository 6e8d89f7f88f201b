/*
 * Carries the aggregate function's name and the operand type it rejected, in that constructor
 * order, as public fields for the message placeholders.
 */
package coldfusion.sql.imq;

/**
 * The aggregate function {function} can't be applied to a value of type {type}.
 */
public class ImqInvalidAggrFuncOperandTypeException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String function;
    public String type;

    public ImqInvalidAggrFuncOperandTypeException(String function, String type)
    {
        this.function = function;
        this.type = type;
    }
}
