/*
 * Expression error carrying the rejected set type in set_type.
 */
package coldfusion.runtime;

public class InvalidSetTypeException extends ExpressionException
{
	public String set_type;
	public InvalidSetTypeException (String s)
	{ set_type = s; }
}
