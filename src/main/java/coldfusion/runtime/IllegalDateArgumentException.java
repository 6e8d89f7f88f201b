/*
 * Reports a value that could not be read as a date or time, and keeps that value for the message.
 */
package coldfusion.runtime;

/**
 * The value {value} is not a valid date or time. Use a date and time string or a date object.
 */
public class IllegalDateArgumentException extends ExpressionException
{
    public String value;

    public IllegalDateArgumentException(String value) {
        this.value = value;
    }
}
