/*
 * A plain ClassLoader delegating to the parent it is given, plus a per-thread slot that marks
 * websocket evaluation.
 */
package coldfusion.compiler;

/**
 * Loader of the classes compiled for expressions at run time. While an expression runs for a
 * websocket channel, inWebSocketScope holds that channel's context, and variable reads then use
 * the websocket lookups (which do not consult the request scopes).
 */
final class ExprClassLoader extends ClassLoader
{
    /**
     * The slot is per thread, so concurrent threads do not see each other's channel; it reads null
     * wherever nothing was set.
     */
    static final ThreadLocal<Object> inWebSocketScope = new ThreadLocal<Object>();

    ExprClassLoader(ClassLoader parent)
    {
        super(parent);
    }
}
