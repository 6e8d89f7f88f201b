/*
 * Base of the type checks: each subclass pairs a fixed CFML type name with its own isValid test,
 * and callers pick one validator per declared type.
 */
package coldfusion.tagext.validation;

/**
 * Checks that a value has a CFML type, such as numeric or struct (the type of a function
 * argument or of a validated attribute).
 */
public abstract class CFTypeValidator
{
    private final String type;

    protected CFTypeValidator(String type)
    {
        this.type = type;
    }

    /**
     * The CFML type name, e.g. "numeric".
     */
    public String getType()
    {
        return type;
    }

    /**
     * True when value is of the type (null is never).
     */
    public abstract boolean isValid(Object value);
}
