package coldfusion.runtime;

/**
 * The key {key} already exists in the struct. Pass allowOverwrite as true to replace its value.
 */
public class StructInsertException extends ExpressionException
{
    public String key;

    public StructInsertException(String key) {
        this.key = key;
    }
}
