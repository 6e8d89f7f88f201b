/*
 * Turns a component name into a live instance for callers that know the component only by a
 * string. The private constructor leaves the class as a holder of one static method.
 */
package coldfusion.cfc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.util.List;
import java.util.Map;

/**
 * Instances of components by name, for tags that call a component named by a string (cfinvoke):
 * the name is looked up as createObject does (the calling page's folder, the web root and the
 * page's cfimport paths).
 */
public final class ComponentProxyFactory
{
    private ComponentProxyFactory()
    {
    }

    /**
     * A new instance of the named component; with initArgs, its init function is called with them
     * (and what init returns is the result). importList is the calling page's list of cfimport
     * paths, which the lookup reads through pc's page.
     */
    public static Object getProxy(String name, NeoPageContext pc, List importList, Map initArgs) throws Throwable
    {
        TemplateProxy proxy = TemplateProxyFactory.resolveName(name, pc);
        // A null initArgs returns the bare instance and init never runs. An empty map is not null,
        // so construct is still called with it.
        return initArgs == null ? proxy : proxy.construct(null, initArgs);
    }
}
