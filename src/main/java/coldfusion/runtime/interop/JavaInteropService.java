/*
 * Recognises Java interfaces with the single-abstract-method shape and builds reflection proxies
 * that implement named interfaces through an FIProxy handler. isFunctionalInterface counts
 * abstract instance methods, skipping default, static and java.lang.Object signatures, and
 * findSingleAbstractMethod applies the same filter. Proxy creation loads interface names with the
 * current application's class loader, falling back to this class's loader, so it needs a current
 * FusionContext on the calling thread.
 */
package coldfusion.runtime.interop;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.interop.fi.FIProxy;
import coldfusion.runtime.java.CFCDynamicProxy;
import coldfusion.runtime.java.JavaProxyFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JavaInteropService {

	private static final List<String> JAVA_CORE_PROXIES =
			Arrays.asList(new String[] { "BiConsumer","BiFunction","BiPredicate","BinaryOperator","Callable","Comparator","Consumer","Function","Predicate","Supplier","UnaryOperator" });


	/**
	 * Matches by name and parameter types against Object's public methods, so an interface
	 * redeclaring equals(Object) or toString() does not gain an abstract method; getMethod throws
	 * when nothing matches, so the catch is the false path.
	 */
	private static boolean isObjectMethod(Method method) {
		try {
			Method objMethod = Object.class.getMethod(method.getName(), method.getParameterTypes());

			return objMethod != null;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
	}
	
	
	/**
	 * Checks if any of the given parameter classes is a functional interface
	 */
	public static boolean isFunctionAcceptingFunctionalInterfaceParams(List<Class<?>> classes) {
		// Returns at the first functional interface; an empty list gives false.
		for (Class<?> clazz : classes) {
			if (isFunctionalInterface(clazz)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Array form of the overload above, with the same short-circuit and empty-input result.
	 */
	public static boolean isFunctionAcceptingFunctionalInterfaceParams(Class<?>[] classes) {
		for (Class<?> clazz : classes) {
			if (isFunctionalInterface(clazz)) {			
					return true;
			}
		}
		
		return false;
	}
	
	public static boolean isFunctionalInterface(Class<?> clazz) {
		if (!clazz.isInterface()) {
			return false;
		}
		
		// Count abstract methods, ignoring those declared by java.lang.Object
		long count = 0;
		
		for (Method method : clazz.getMethods()) {
			if (java.lang.reflect.Modifier.isAbstract(method.getModifiers()) &&
					!method.isDefault() &&
					!java.lang.reflect.Modifier.isStatic(method.getModifiers()) &&
					!isObjectMethod(method)) {
				
				// Stops at the second abstract method; an interface with none, such as a marker
				// interface, fails the final check with count 0.
				if (++count > 1) {
					return false;
				}
			}
		}
		
		return count == 1;
	}

	
	/**
	 * Checks only direct superinterfaces, one level deep and in declaration order, returning the
	 * first functional one; non-interfaces give null.
	 */
	public static Class<?> getFunctionalInterface(Class<?> clazz) {
		if (!clazz.isInterface()) {
			return null;
		}
		
		if (isFunctionalInterface(clazz)) {
			return clazz;
		}
		else {
			// Check all the interfaces
			for (Class<?> iface : clazz.getInterfaces()) {
				if (isFunctionalInterface(iface)) {
					return iface;
				}
			}
		}
		
		
		return null;
	}
	
    public static Method findSingleAbstractMethod(Class<?> clazz) {
        if (!clazz.isInterface()) {
        	CFLogs.APPLICATION_LOG.error("JavaInteropService.findSingleAbstractMethod: Provided class is not an interface: clazz='" + clazz + "'");
            throw new IllegalArgumentException("Only interfaces can have SAMs.");
        }

		// Unlike isFunctionalInterface, zero or several abstract methods throw instead of
		// returning false; the loop breaks at the second, so the reported count is 0 or 2.
		Method sam = null;
		int count = 0;
			
		for (Method method : clazz.getMethods()) {
			if (java.lang.reflect.Modifier.isAbstract(method.getModifiers()) &&
				!method.isDefault() &&
				!java.lang.reflect.Modifier.isStatic(method.getModifiers()) &&
				!isObjectMethod(method)) {
				
				sam = method;
												
				if (++count > 1) {
					break;
				}
			}
		}
		
		if (count == 1) {
        	return sam;
		}
		
		throw new IllegalArgumentException(clazz.getName() + " is not a functional interface (found " + count + " abstract methods)");
    }
    
	
	public static Object createDynamicProxy(FIProxy fiProxy, List<String> interfaces) throws Throwable {
		// The FIProxy handles every call on the returned object, and each named interface must
		// load through getClassLoader().
		return Proxy.newProxyInstance(getClassLoader(), getInterfaces(interfaces), fiProxy);
	}
	

	private static ClassLoader getClassLoader() {
		// Dereferences the thread's current FusionContext, so this throws NullPointerException
		// when none is set.
		ApplicationScope app = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
		ClassLoader classLoader = null;
				
		if (app != null) {
			classLoader = JavaProxyFactory.getAppClassLoader(app);
		}

		if (classLoader == null) {
			classLoader = JavaInteropService.class.getClassLoader();
		}
		
		return classLoader;
	}
	
	
	private static Class<?>[] getInterfaces(Collection<String> interfaces) {
		// Sized up front; any name that fails to load is logged and aborts the whole call with
		// InterfaceNotResolvedException, so no partly filled array is returned.
		Class<?>[] classes = new Class<?>[interfaces.size()];
		Iterator<String> i = interfaces.iterator();
		int j = 0;
		// Resolved once so every interface is loaded from the same class loader.
		ClassLoader classLoader = getClassLoader();

		// Add the interfaces we need
		while (i.hasNext()) {
			String interfaceStr = null;

			try {
				interfaceStr = i.next();

				Class targetCls = classLoader.loadClass(interfaceStr);

				classes[j] = targetCls;

				j++;
			}
			catch (ClassNotFoundException e) {
		    	CFLogs.APPLICATION_LOG.error("JavaInteropService.getInterfaces: Failed to resolve interface '" + interfaceStr + "'", e);

		    	throw new CFCDynamicProxy.InterfaceNotResolvedException(interfaceStr, e);
			}	
		}
		
		return classes;
	}	
}
