package coldfusion.runtime.interop.fi;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.UDFMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;

/**
 * Universal proxy for CFML implementing functional interfaces
 * Supports both CFML closures and UDFs
 */
public class FIProxy implements InvocationHandler {

    private final String methodName;
    private final Object target; // Closure or UDF component

    // CF Context - captured at creation time
    private final FusionContext fusionContext;
    private final Thread capturingThread; // Thread that originally captured the context

    /**
     * Constructor with full context (used when executing in request thread)
     * @param methodName Method name (use "runFunction" for lambdas)
     * @param target Closure or UDF component
     * @param fusionContext CF FusionContext from the creating thread
     */
    public FIProxy(String methodName, Object target, FusionContext fusionContext) {
        this.methodName = methodName;
        this.target = target;
        this.fusionContext = fusionContext;
        this.capturingThread = Thread.currentThread();
    }

    /**
     * Constructor without a captured context.
     * Context will be resolved later when invoke() is called
     * @param methodName Method name (defaults to "runFunction" when null or empty)
     * @param target Closure or UDF component
     */
    public FIProxy(String methodName, Object target) {
        if (target == null) {
            throw new IllegalArgumentException("Target cannot be null");
        }
        this.methodName = (methodName == null || methodName.isEmpty()) ? "runFunction" : methodName;
        this.target = target;
        this.fusionContext = null;  // Will be resolved at invoke() time
        this.capturingThread = null;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object getTarget() {
        return target;
    }

    public FusionContext getFusionContext() {
        return fusionContext;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method == null) {
            throw new RuntimeException("Method to be invoked was not provided");
        }

        String invokedMethodName = method.getName();

        // Handle Object methods (equals, hashCode, toString) locally.
        // These should not be forwarded to CFML UDFs/closures.
        if (method.getDeclaringClass() == Object.class) {
            return handleObjectMethod(proxy, method, invokedMethodName, args);
        }

        // Proxies pass null args for no-argument interface methods; the CFML call always gets an
        // array.
        Object[] finalArgs = (args == null) ? new Object[]{} : args;


        // If a FusionContext was captured, invoke under its lock
        if (this.fusionContext != null && this.capturingThread != null) {
            // Callbacks sharing one captured context are serialized on it, since another thread
            // may call in at the same time as the request thread that owns it.
            synchronized (this.fusionContext) {
                // Temporarily bind the captured context as the thread-local context
                // for the duration of the callback.
                FusionContext threadLocalBefore = FusionContext.getCurrent();
                // When the captured context is already this thread's current one, nothing is
                // swapped, so the finally block leaves the thread-local untouched.
                boolean restore = this.fusionContext != threadLocalBefore;
                try {
                    if (restore) {
                        FusionContext.setCurrent(this.fusionContext);
                    }
                    return invokeCallback(target, invokedMethodName, finalArgs, method, fusionContext);
                } finally {
                    if (restore) {
                        FusionContext.setCurrent(threadLocalBefore);
                    }
                }
            }
        } else {
            // Otherwise, use the current thread's FusionContext
            FusionContext activeContext = FusionContext.getCurrent();
            // invokeCallback dereferences pageContext, so a thread with no request context fails
            // here with a usable message.
            if (activeContext == null || activeContext.pageContext == null) {
                throw new RuntimeException("Cannot invoke CF callback from a Java functional interface because request context is missing. " +
                    "Run this callback on a CF request thread or use runAsync() to preserve context.");
            }
            return invokeCallback(target, invokedMethodName, finalArgs, method, activeContext);
        }
    }

    private Object handleObjectMethod(Object proxy, Method method, String invokedMethodName, Object[] args) {
        switch (invokedMethodName) {
            case "toString":
                return toString();
            case "hashCode":
                return hashCode();
            case "equals":
                // A missing argument becomes null, which compares unequal.
                return handleEqualsProxy(proxy, args != null && args.length > 0 ? args[0] : null);
            default:
                // Not expected for Object methods, but keep deterministic behavior.
                throw new UnsupportedOperationException("Unsupported Object method on FIProxy: " + invokedMethodName);
        }
    }

    /**
     * Common CFML callback invocation logic (UDFMethod vs component UDF lookup)
     */
    private Object invokeCallback(
            Object callTarget,
            String invokedMethodName,
            Object[] finalArgs,
            Method javaMethod,
            FusionContext activeContext
    ) throws Throwable {
        CFPage callerPage = (CFPage) activeContext.pageContext.getPage();
        if (callerPage == null) {
            throw new RuntimeException("Cannot invoke CF callback: FusionContext.pageContext has no current page.");
        }

        Object returnValue;
        if (callTarget instanceof UDFMethod) {
            // A UDFMethod is called directly with the active context. Any other target is looked
            // up by method name on the component.
            returnValue = ((UDFMethod) callTarget).invoke(null, invokedMethodName, callerPage, finalArgs, activeContext);
        } else {
            returnValue = CfJspPage._invokeUDF(callTarget, invokedMethodName, callerPage, finalArgs);
        }
        // Coerce return type for generic/primitive-returning functional interfaces
        return coerceReturnValue(returnValue, javaMethod);
    }

    private Object handleEqualsProxy(Object proxy, Object other) {
        if (other == null) return false;
        if (proxy != null && proxy == other) return true;

        // If compared directly with another FIProxy handler, compare handlers
        if (other instanceof coldfusion.runtime.interop.fi.FIProxy) {
            return equals(other);
        }

        // If compared with another proxy, compare its invocation handler
        if (Proxy.isProxyClass(other.getClass())) {
            return this.equals(Proxy.getInvocationHandler(other));
        }

        return false;
    }

    /**
     * A void method discards the callback result. A null result for a type that is neither
     * castable nor void always throws, because isInstance is never reached.
     */
    private Object coerceReturnValue(Object returnValue, Method method) {
        Class<?> expectedReturnType = method.getReturnType();

        // void => no return value expected
        if (expectedReturnType == void.class) {
            return null;
        }

        // Primitive/wrapper/String (and related Cast-supported types) => convert via CF Cast API.
        // No value where a primitive is wanted converts as "" does (a Predicate's callback that
        // returns nothing), as the JVM cannot unbox a null.
        if (Cast.isCastable(expectedReturnType)) {
            return Cast._cast(returnValue == null && expectedReturnType.isPrimitive() ? "" : returnValue, expectedReturnType);
        }

        // Non-primitive object return type: keep native object when type matches.
        if (returnValue != null && expectedReturnType.isInstance(returnValue)) {
            return returnValue;
        }

        String actual = (returnValue == null) ? "null" : returnValue.getClass().getName();
        throw new IllegalArgumentException(
                "Invalid return type from callback. Expected '" + expectedReturnType.getName()
                        + "' but was: " + actual
        );
    }

    @Override
    public String toString() {
        return "FIProxy{" +
                "methodName='" + methodName + '\'' +
                ", target=" + target +
                ", fusionContext=" + fusionContext +
                '}';
    }

    /**
     * Equality is defined by method name and callback target, plus captured context identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Contexts are compared by identity, not by content.
        if (o == null || getClass() != o.getClass()) return false;
        FIProxy fiProxy = (FIProxy) o;
        return Objects.equals(methodName, fiProxy.methodName) &&
                Objects.equals(target, fiProxy.target) &&
                (this.fusionContext == fiProxy.fusionContext);
    }

    @Override
    public int hashCode() {
        // identityHashCode matches the identity comparison of fusionContext in equals; a null
        // context hashes to 0.
        return Objects.hash(methodName, target, System.identityHashCode(fusionContext));
    }
}
