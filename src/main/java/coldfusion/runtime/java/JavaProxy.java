/*
 * Wraps a Java class and, once constructed, one instance of it. Both construction paths store the
 * object through setInstance, so a memory tracker that has been given a name hears of each
 * replacement. Calls other than a constructor-style init are handed to a StructBean built over
 * this proxy, which reads the instance from here.
 */
package coldfusion.runtime.java;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.StructBean;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A Java class as createObject("java", name) gives it to a page: its static fields and methods
 * can be used at once; init(args) runs the constructor that fits the arguments, and the first use
 * of an instance member without init constructs the object with the no-argument constructor.
 * Fields, getters and methods go through StructBean.
 */
public class JavaProxy implements Serializable
{
    private final Class clazz;
    private Object instance;
    /**
     * Transient, so it is null after deserialization and later replacements are then not reported.
     */
    private transient MemoryTrackerProxy mtp;
    private String name;

    public JavaProxy(Class clazz) {
        this.clazz = clazz;
    }

    public Class getClazz() {
        return clazz;
    }

    /** The constructed object, or null while init has not run. */
    public Object getObject() {
        return instance;
    }

    public void setInstance(Object instance) {
        Object old = this.instance;
        this.instance = instance;
        // Reports only when both the tracker and the name are set and the reference actually
        // changes; setting the same object again is silent.
        if (mtp != null && name != null && instance != old) {
            mtp.onReplace(name, instance, old);
        }
    }

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
        this.mtp = mtp;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Constructs the object with the no-argument constructor, as an instance member's first use does. */
    Object createDefaultInstance() {
        try {
            // getDeclaredConstructor also finds a non-public no-argument constructor, but calling
            // one that is not accessible throws an access error, which lands in the
            // ReflectiveOperationException branch.
            setInstance(clazz.getDeclaredConstructor().newInstance());
            return instance;
        } catch (InvocationTargetException e) {
            // The constructor's own exception is reported rather than the reflection wrapper
            // around it.
            throw new MethodExecutionException("init", e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new MethodExecutionException("init", e);
        }
    }

    /**
     * init(args): runs the public constructor that fits the arguments (Java rules first, then
     * CFML conversions) and returns the object, now also held by this proxy: pages use it as a
     * value, as they use what Java methods return.
     */
    public Object init(Object[] args) throws Throwable {
        ObjectHandler handler = (ObjectHandler) ReflectionCache.get(clazz);
        // Arguments are unwrapped against the class before matching, and this same array is passed
        // when the Java rules pick the constructor.
        Object[] unwrapped = ClassUtility.UnWrap(clazz, args);
        Object[] callArgs = unwrapped;
        Constructor ctor = handler.findConstructor(unwrapped);
        if (ctor == null) {
            ctor = handler.findConstructorUsingCFMLRules(unwrapped);
            if (ctor == null) {
                // A count of 0 makes the exception say that no overload accepts these arguments.
                throw new MethodSelectionException("init", 0);
            }
            // Only a constructor picked by the CFML rules needs the arguments converted to its
            // parameter types; a Java-rules match already accepts them as they are.
            callArgs = ClassUtility.ReInterpret(unwrapped, ctor.getParameterTypes());
        }
        try {
            setInstance(ctor.newInstance(callArgs));
        } catch (InvocationTargetException e) {
            // An exception thrown by the constructor is recorded under the Class object and
            // rethrown unwrapped, so the page sees the Java exception itself.
            ExceptionCache.push(clazz, e.getTargetException());
            throw e.getTargetException();
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new MethodExecutionException("init", e);
        }
        return instance;
    }

    /**
     * obj.method(args) from a page: init runs a constructor (unless the class has a method of
     * that name); any other name is a method of the class, chosen and called by StructBean.
     */
    public Object invoke(String methodName, Object[] args) throws Throwable {
        // A class that declares its own init method gets that method called instead of a
        // constructor; the name test ignores case.
        if ("init".equalsIgnoreCase(methodName) && ReflectionCache.get(clazz).getMethodList(methodName) == null) {
            return init(args);
        }
        // A fresh StructBean is built for each call, and null arguments become an empty array.
        return new StructBean(this).invoke(methodName, args == null ? new Object[0] : args);
    }

    public String toString() {
        // Before construction, the text is the class's own description.
        return instance != null ? instance.toString() : clazz.toString();
    }
}
