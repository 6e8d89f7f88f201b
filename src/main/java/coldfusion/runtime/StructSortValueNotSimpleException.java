package coldfusion.runtime;

/**
 * The value of the key {key} is not a simple value. Only structs whose sorted values are simple can be sorted.
 */
public class StructSortValueNotSimpleException extends ExpressionException
{
    public String key;

    public StructSortValueNotSimpleException(String key) {
        this.key = key;
    }
}
