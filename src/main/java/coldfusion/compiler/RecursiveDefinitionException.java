/*
 * Parse error that records, in its public name field, the component found to refer to itself.
 */
package coldfusion.compiler;

/**
 * The component {name} refers to itself in a way that cannot be compiled.
 */
public class RecursiveDefinitionException extends ParseException
{
    public String name;

    RecursiveDefinitionException(String name)
    {
        this.name = name;
    }
}
