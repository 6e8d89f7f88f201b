/*
 * Carries the operator, the type and the side; side is free text naming which operand was wrong,
 * used as given for the {side} placeholder.
 */
package coldfusion.sql.imq;

/**
 * The {side} operand of the operator {operator} is of type {type}, which the operator doesn't take.
 */
public class ImqWrongOperandTypeException extends ImqRuntimeException
{
    private static final long serialVersionUID = 1L;

    public String operator;
    public String type;
    public String side;

    public ImqWrongOperandTypeException(String operator, String type, String side)
    {
        this.operator = operator;
        this.type = type;
        this.side = side;
    }
}
