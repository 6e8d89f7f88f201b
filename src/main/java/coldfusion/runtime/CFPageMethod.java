/*
 * Turns a built-in function name into something callable. getMethodMap finds the public CFPage
 * methods of that name once per lower-cased name and caches them by parameter count. call picks
 * the method whose count equals the number of arguments, converts the arguments and runs it on the
 * page. invoke joins the two for a CFPageMethod value.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A built-in function taken as a value, for example passed as a callback: arrayMap(a, ucase).
 * It is called through the page's public method of that name that takes the given number of
 * arguments.
 */
public class CFPageMethod implements Invokable
{
    /**
     * Shared by all threads and keyed by lower-cased name. A name with no built-in maps to NONE,
     * so the reflection scan is not repeated for it.
     */
    private static final Map<String, Map> methodMaps = new ConcurrentHashMap<String, Map>();
    private static final Map NONE = new TreeMap();

    private final String name;

    public CFPageMethod(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }

    /**
     * The built-in functions of that name (any case) by argument count ("1", "2"...), or null
     * when there is no such built-in.
     */
    public static Map getMethodMap(String name)
    {
        String key = name.toLowerCase();
        Map map = methodMaps.get(key);
        if (map == null) {
            map = new TreeMap();
            Method[] methods = CFPage.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                // Keeps only public methods that are not Object's, do not start with an underscore
                // and start with an upper-case letter. When two share a parameter count, the one
                // later in getMethods' order wins, and that order is not fixed.
                if (m.getName().equalsIgnoreCase(name) && m.getDeclaringClass() != Object.class
                        && !m.getName().startsWith("_") && Character.isUpperCase(m.getName().charAt(0))) {
                    map.put(String.valueOf(m.getParameterCount()), m);
                }
            }
            if (map.isEmpty()) {
                map = NONE;
            }
            // Two threads may build the same map at once; the second put only replaces it with a
            // map built by the same scan.
            methodMaps.put(key, map);
        }
        return map == NONE ? null : map;
    }

    /**
     * Calls the built-in with args (converted to its parameter types) on page.
     */
    public Object invoke(Object callback, String calledName, CFPage page, Object[] args) throws Throwable
    {
        return call(getMethodMap(name), name, page, args);
    }

    static Object call(Map map, String name, CfJspPage page, Object[] args) throws Throwable
    {
        // The argument count is the key: ucase called with one argument looks up "1". No method of
        // that count throws UnsupportedFunctionException.
        Method m = map == null ? null : (Method) map.get(String.valueOf(args.length));
        if (m == null) {
            throw new UnsupportedFunctionException(name, args.length + " arguments");
        }
        Class[] types = m.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Object parameters take the value unchanged. Others go through Cast._cast, whose
            // failure ends the call before the method runs.
            values[i] = types[i] == Object.class ? args[i] : Cast._cast(args[i], types[i]);
        }
        try {
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : page, values);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the built-in's own exception.
            throw e.getCause();
        }
    }
}
