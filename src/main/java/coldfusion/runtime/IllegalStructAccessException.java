/*
 * Reports a struct key that had to exist but is missing, and keeps the key.
 */
package coldfusion.runtime;

/**
 * The key {key} does not exist in the struct. Only an existing key can be read or updated here.
 */
public class IllegalStructAccessException extends ExpressionException
{
    public String key;

    public IllegalStructAccessException(String key) {
        this.key = key;
    }
}
