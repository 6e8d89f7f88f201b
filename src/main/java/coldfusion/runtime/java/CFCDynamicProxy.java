/*
 * createInterface builds a java.lang.reflect.Proxy around a CFCDynamicProxy, so every call on the
 * proxy reaches invoke. Object's own methods are answered from the component's identity. All other
 * calls go by name to TemplateProxy.invoke with the current page context, and their results are
 * unwrapped and cast by ClassUtility. ClassUtility.wrapCustom uses getComponent to turn such a
 * proxy back into its component.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands a component instance to Java as an implementation of Java interfaces: each interface
 * method call runs the component's function of the same name, and its result is converted to the
 * method's return type.
 */
public class CFCDynamicProxy implements InvocationHandler
{
    private final TemplateProxy component;

    public CFCDynamicProxy(TemplateProxy component) {
        this.component = component;
    }

    public TemplateProxy getComponent() {
        return component;
    }

    /** A proxy of the given interfaces, made in the first interface's class loader. */
    public static Object createInterface(TemplateProxy component, Class... interfaces) {
        // An empty interfaces array fails on interfaces[0]; every type given must be an interface
        // visible from that loader, or Proxy.newProxyInstance rejects it.
        return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new CFCDynamicProxy(component));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString are declared on Object, so they are answered here rather
        // than sent to the component by name.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    // Two proxies are equal when both are handled by CFCDynamicProxy around the
                    // identical component instance, whatever interfaces each implements.
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof CFCDynamicProxy
                            && ((CFCDynamicProxy) Proxy.getInvocationHandler(args[0])).component == component;
                case "hashCode":
                    // The component's identity hash keeps hashCode consistent with the
                    // identity-based equals.
                    return System.identityHashCode(component);
                default:
                    // Proxy sends only equals, hashCode and toString of Object to the handler, so
                    // this branch handles toString.
                    return component.toString();
            }
        }
        FusionContext fc = FusionContext.getCurrent();
        // With no current FusionContext, the component is invoked with a null page context.
        NeoPageContext pc = fc == null ? null : fc.pageContext;
        // Proxy passes null args for a method with no parameters; an empty array is sent instead.
        Object result = component.invoke(method.getName(), args == null ? new Object[0] : args, pc);
        Class returnType = method.getReturnType();
        // A void method returns null whatever the function returned. Otherwise a JavaProxy or
        // StructBean result is unwrapped and then cast, so a null result for a primitive return
        // type makes cast throw ClassCastException.
        return returnType == void.class ? null : ClassUtility.cast(ClassUtility.UnWrap(returnType, result), returnType);
    }

    /**
     * The Java interface {interfaceName} could not be loaded. Put its class or jar in the
     * application's Java load paths or the server's class path.
     */
    public static class InterfaceNotResolvedException extends ApplicationException
    {
        public String interfaceName;

        public InterfaceNotResolvedException(String interfaceName, Throwable cause) {
            super(cause);
            this.interfaceName = interfaceName;
        }
    }
}
