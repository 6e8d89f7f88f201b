package coldfusion.runtime;

/**
 * The value has not been initialized. A value must be set before it is read.
 */
public class UninitializedValueException extends ExpressionException
{
}
