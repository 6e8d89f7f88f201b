/*
 * Declares type tests only, two on classes and two on objects, that tell proxies from ordinary
 * Java values; it doesn't extend Service.
 */
package coldfusion.server;

/**
 * The .NET integration module: tells the generated Java proxies of .NET classes and objects from
 * ordinary Java ones. ServiceFactory reports it missing (null) when the module isn't installed.
 */
public interface DotNetService
{
    /** True for a Java proxy class generated for a .NET class. */
    boolean isDotNetClass(Class c);

    /** True for the framework classes that all generated proxies extend. */
    boolean isProxyParent(Class c);

    boolean isDotNetObject(Object o);

    boolean isDotNetProxy(Object o);
}
