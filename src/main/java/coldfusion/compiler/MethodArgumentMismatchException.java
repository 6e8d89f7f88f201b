/*
 * An error that names the function, the accepted argument count kept as text, and the count
 * actually given.
 */
package coldfusion.compiler;

/**
 * The function {functionName} takes {expected} arguments, but {found} were given.
 */
public class MethodArgumentMismatchException extends AbstractParseException
{
    public String functionName;

    public String expected;

    public int found;

    MethodArgumentMismatchException(String functionName, String expected, int found)
    {
        this.functionName = functionName;
        this.expected = expected;
        // found is kept as a number while expected is free text.
        this.found = found;
    }
}
