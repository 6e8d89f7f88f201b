/*
 * Holds the key that failed a numeric sort in a public field, the value the message's {key}
 * placeholder names.
 */
package coldfusion.runtime;

/**
 * The key {key} is not numeric. A numeric sort needs keys that are numbers.
 */
public class KeyNotNumericException extends ExpressionException
{
    public String key;

    public KeyNotNumericException(String key) {
        this.key = key;
    }
}
