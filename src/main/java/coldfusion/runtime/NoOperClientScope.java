package coldfusion.runtime;

/**
 * The client scope of an application that does not use client variables: any use of it reports
 * that the scope is disabled.
 */
public class NoOperClientScope extends NoOperScope
{
    private static final long serialVersionUID = 1L;

    public NoOperClientScope(String scopeName)
    {
        super(scopeName);
    }
}
