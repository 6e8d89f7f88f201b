/*
 * Connects a component page to its instance. Registering a function also gives it the inherited
 * functions as its SUPER scope and, when there is an instance, publishes the function in THIS or
 * hides it from THIS according to its access level. The static and property hooks return null in
 * this base class.
 */
package coldfusion.runtime;

import java.util.Map;

/**
 * The base of compiled components. One instance of the component's page runs the pseudo
 * constructor for each component instance (a TemplateProxy); the component's functions are
 * registered in its variables scope, the public and remote ones also in its THIS scope.
 */
public class CFComponent extends CFPage
{
    /** the instance this page belongs to */
    TemplateProxy proxy;
    /** the functions of the component this one extends, SUPER in this one's functions */
    Map superMethods;

    /** The component's static block; generated for components with static members. */
    public Object runStaticBlock() throws Throwable
    {
        return null;
    }

    /** The component's static scope; generated for components with static members. */
    public StaticScope getStaticScope()
    {
        return null;
    }

    /** Lets the static block run again (after a recompile); generated with it. */
    public Object reAssemble()
    {
        return null;
    }

    /** The value of a property default that is an expression; generated when there is one. */
    public Object getPropertyDefault(String name)
    {
        return null;
    }

    protected void registerUDF(String name, UDFMethod udf)
    {
        super.registerUDF(name, udf);
        // The function gets a SUPER scope only when superMethods is present; otherwise nothing is
        // set here.
        if (superMethods != null) {
            udf.setSuperScope(superMethods);
        }
        // Without an instance (proxy null), the function goes only into the variables scope
        // through super.registerUDF.
        if (proxy != null) {
            int access = udf.getAccess();
            // Any access other than public or remote removes the name from THIS, so redefining a
            // public function as private also hides the earlier public one.
            if (access == UDFMethod.ACCESS_PUBLIC || access == UDFMethod.ACCESS_REMOTE) {
                proxy.thisScope().put(name, udf);
            } else {
                proxy.thisScope().remove(name);
            }
        }
    }

    TemplateProxy thisComponent()
    {
        return proxy;
    }
}
