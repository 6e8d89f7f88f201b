/*
 * An error that names the function, the argument count tried, and the class that was searched.
 */
package coldfusion.compiler;

/**
 * No built-in function {functionName} with {count} arguments exists.
 */
public class MethodNotFoundException extends AbstractParseException
{
    public String functionName;

    public int count;

    public String className;

    MethodNotFoundException(int count, String functionName, Class c)
    {
        this.count = count;
        this.functionName = functionName;
        // Only the class name is kept; a null class gives a null name.
        this.className = (c == null) ? null : c.getName();
    }
}
