/*
 * Request scope backed by a fresh Struct for each instance, so every request starts with its own
 * empty variable map.
 */
package coldfusion.runtime;

/**
 * The request scope: variables that live as long as the request and that every page, custom tag
 * and component of the request shares.
 */
public class RequestScope extends MapScope
{
    private static final long serialVersionUID = 1L;

    public RequestScope()
    {
        super(new Struct());
    }
}
