/*
 * Supplies a client scope that answers every lookup as absent, and leaves the handling of writes
 * to NoOperScope.
 */
package coldfusion.runtime;

/**
 * The client scope of an application that does not use client variables: it holds no names (a
 * name looked for is not there), and setting one reports that the scope is disabled.
 */
public class NoOperClientScope extends NoOperScope
{
    private static final long serialVersionUID = 1L;

    public NoOperClientScope(String scopeName)
    {
        super(scopeName);
    }

    /**
     * Always false, so no name is ever found here, whatever its spelling.
     */
    protected boolean containsName(String name)
    {
        return false;
    }

    /**
     * Returning null matches containsName's false, so a read never yields a value.
     */
    protected Object resolveName(String name)
    {
        return null;
    }
}
