/*
 * Dispatches a member call on a runtime value in three stages. It first tries the built-in that
 * the value kind's mapper names for the member. It then tries built-ins found by prefixing the
 * name with the kind (Array, Struct, Date...). Last, it tries a public Java method of the object
 * found by reflection. The target becomes the first argument of every built-in, and overloads are
 * chosen by total argument count, held as string keys in the method maps.
 */
package coldfusion.runtime;

import coldfusion.runtime.java.AbstractMethodHandleMapper;
import coldfusion.runtime.java.ArrayHandleMapper;
import coldfusion.runtime.java.ClassUtility;
import coldfusion.runtime.java.QueryHandleMapper;
import coldfusion.runtime.java.SetHandleMapper;
import coldfusion.runtime.java.StringHandleMapper;
import coldfusion.runtime.java.StructHandleMapper;
import coldfusion.sql.QueryTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Member functions of values (arr.len(), s.ucase(), st.keyExists("a")): the built-in function of
 * the value's kind with the value as first argument (len on an array is ArrayLen, append is
 * _arrayAppend), else a public Java method of the object.
 */
final class MemberFunctions
{
    private MemberFunctions()
    {
    }

    static Object invoke(CfJspPage page, Object target, String method, Object[] args) throws Throwable
    {
        String[] prefixes = prefixes(target);
        // Every built-in receives this array: a.foo(x, y) becomes foo(a, x, y), so a built-in's
        // arity is args.length + 1.
        Object[] withTarget = new Object[args.length + 1];
        withTarget[0] = target;
        System.arraycopy(args, 0, withTarget, 1, args.length);
        String function = mappedFunction(target, method);
        if (function != null) {
            // Underscored names are found by reflection once and cached; getMethodMap serves the
            // ordinary built-in names.
            Map map = function.startsWith("_") ? UNDERSCORED.computeIfAbsent(function, MemberFunctions::builtinsOrNone)
                    : CFPageMethod.getMethodMap(function);
            if (map != null && !map.isEmpty()) {
                if (args.length > 1 && (function.equals("ArrayPush") || function.equals("ArrayUnshift"))) {
                    // a.push(2, 3): the variadic form, as arrayPush(a, 2, 3)
                    return function.equals("ArrayPush") ? ((CFPage) page).arrayPushVariadic(withTarget)
                            : ((CFPage) page).arrayUnshiftVariadic(withTarget);
                }
                if (!map.containsKey(String.valueOf(withTarget.length))) {
                    // Map keys count the target too, so one is subtracted to report the arguments
                    // the caller wrote: keys "2" and "3" give "1 to 2", a single key "2" gives
                    // "1".
                    int fewest = Integer.parseInt((String) ((java.util.SortedMap) map).firstKey()) - 1;
                    int most = Integer.parseInt((String) ((java.util.SortedMap) map).lastKey()) - 1;
                    throw new ArgumentCountException(method, fewest == most ? String.valueOf(most) : fewest + " to " + most, args.length);
                }
                return CFPageMethod.call(map, function, page, withTarget);
            }
            // Strings and queries go on to the prefix search and Java methods when the mapped
            // built-in is missing; other kinds fail here.
            if (!(target instanceof String) && !(target instanceof QueryTable)) {
                // a member whose built-in the engine lacks is unknown, like any other name
                throw new UnsupportedFunctionException(method, target.getClass().getName());
            }
        }
        // Prefixes are tried in order and the first one with a method of the right arity wins: a
        // String tries the bare name before the String-prefixed one, a Date tries the
        // Date-prefixed one first. Only a non-empty prefix falls back to "_" + prefix + method.
        for (int i = 0; i < prefixes.length; i++) {
            Map map = CFPageMethod.getMethodMap(prefixes[i] + method);
            if (map == null && prefixes[i].length() > 0) {
                map = builtins("_" + prefixes[i] + method);
            }
            // A name that exists at another arity is skipped rather than reported, so the next
            // prefix or a Java method still gets a chance.
            if (map != null && map.containsKey(String.valueOf(withTarget.length))) {
                return CFPageMethod.call(map, prefixes[i] + method, page, withTarget);
            }
        }
        return javaMethod(target, method, args);
    }

    private static final AbstractMethodHandleMapper ARRAY_MEMBERS = new ArrayHandleMapper();
    private static final AbstractMethodHandleMapper STRUCT_MEMBERS = new StructHandleMapper();
    private static final AbstractMethodHandleMapper SET_MEMBERS = new SetHandleMapper();
    private static final AbstractMethodHandleMapper QUERY_MEMBERS = new QueryHandleMapper();
    private static final AbstractMethodHandleMapper STRING_MEMBERS = new StringHandleMapper();

    /** The underscored member built-ins by name, looked up once (an empty map: none). */
    private static final Map<String, Map> UNDERSCORED = new java.util.concurrent.ConcurrentHashMap<String, Map>();

    /**
     * computeIfAbsent stores nothing for a null result, so an empty map marks a name with no
     * methods and the reflection isn't repeated.
     */
    private static Map builtinsOrNone(String name)
    {
        Map map = builtins(name);
        return map == null ? java.util.Collections.emptyMap() : map;
    }

    /** The built-in function that the mapper of the value's kind names for the member, or null. */
    private static String mappedFunction(Object target, String method)
    {
        // Order matters: a List or Java array is tested before Map, and CFSet and QueryTable are
        // tested before the general Map case, so the most specific mapper is used.
        AbstractMethodHandleMapper mapper = target instanceof List || target.getClass().isArray() ? ARRAY_MEMBERS
                : target instanceof CFSet ? SET_MEMBERS : target instanceof QueryTable ? QUERY_MEMBERS
                : target instanceof Map ? STRUCT_MEMBERS : target instanceof String ? STRING_MEMBERS : null;
        return mapper == null ? null : mapper.getFunctionName(method);
    }

    /** The underscored built-ins (_arrayAppend) the mappers name, by argument count. */
    private static Map builtins(String name)
    {
        Map map = null;
        // Names match CFPage's public methods case-insensitively; overloads with equal parameter
        // counts share one key, so only one of them is kept.
        Method[] methods = CFPage.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equalsIgnoreCase(name)) {
                if (map == null) {
                    map = new java.util.TreeMap();
                }
                // Keys are parameter counts as strings, the form invoke's arity check looks up.
                map.put(String.valueOf(methods[i].getParameterCount()), methods[i]);
            }
        }
        return map;
    }

    /**
     * "" stands for the bare built-in name, so for a Number x.foo() tries foo(x). An empty array
     * sends the call straight to a Java method.
     */
    private static String[] prefixes(Object target)
    {
        if (target instanceof List || target.getClass().isArray()) {
            return new String[] { "Array" };
        }
        if (target instanceof CFSet) {
            return new String[] { "Set" };
        }
        if (target instanceof QueryTable) {
            return new String[] { "Query" };
        }
        if (target instanceof Map) {
            return new String[] { "Struct" };
        }
        if (target instanceof Date) {
            return new String[] { "Date", "" };
        }
        if (target instanceof String) {
            return new String[] { "", "String" };
        }
        if (target instanceof Number || target instanceof Boolean) {
            return new String[] { "" };
        }
        return new String[0];
    }

    private static Object javaMethod(Object target, String name, Object[] args) throws Throwable
    {
        // getMethods lists public methods, inherited ones included; a candidate must match the
        // name case-insensitively and the argument count exactly.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i].getName().equalsIgnoreCase(name) && methods[i].getParameterCount() == args.length
                    ? publicMethod(target.getClass(), methods[i]) : null;
            if (m != null) {
                Class[] types = m.getParameterTypes();
                // Arguments are unwrapped for the target class, and each one not already of the
                // parameter type is cast. If any cast throws, this overload is skipped and the
                // next candidate is tried.
                Object[] values = ClassUtility.UnWrap(target.getClass(), args);
                try {
                    for (int j = 0; j < args.length; j++) {
                        values[j] = types[j].isInstance(values[j]) ? values[j] : ClassUtility.cast(values[j], types[j]);
                    }
                } catch (RuntimeException notConvertible) {
                    continue;
                }
                try {
                    // The first overload whose arguments all convert is invoked, and an error
                    // thrown inside it is rethrown without the reflection wrapper.
                    return m.invoke(target, values);
                } catch (InvocationTargetException e) {
                    // a runAsync task's error reaches the page as the task threw it
                    throw target instanceof coldfusion.runtime.async.Future && e.getCause() instanceof java.util.concurrent.ExecutionException
                            ? e.getCause().getCause() : e.getCause();
                }
            }
        }
        // The StructBean path is only taken for public classes outside the engine's packages that
        // aren't plain strings, numbers or booleans; all else ends in
        // UnsupportedFunctionException.
        if (Modifier.isPublic(target.getClass().getModifiers()) && !target.getClass().getName().startsWith("coldfusion.")
                && !(target instanceof String || target instanceof Number || target instanceof Boolean)) {
            // a wrong call on a Java object says what it says on the object createObject holds
            return new StructBean(target).invoke(name, args);
        }
        throw new UnsupportedFunctionException(name, target.getClass().getName());
    }

    /**
     * The function {functionName} takes {expected} arguments, but {found} were given.
     */
    public static class ArgumentCountException extends ExpressionException
    {
        public String functionName;
        /**
         * Text such as "2" or "1 to 3", counting only the arguments the caller wrote.
         */
        public String expected;
        /**
         * Counts the caller's arguments, without the target.
         */
        public int found;

        public ArgumentCountException(String functionName, String expected, int found)
        {
            this.functionName = functionName;
            this.expected = expected;
            this.found = found;
        }
    }

    /**
     * The method as a public class or interface of the object's class declares it (a method of a
     * class that isn't public, such as a collection's iterator, is called through its public
     * interface), or null.
     */
    private static Method publicMethod(Class objectClass, Method m)
    {
        // Walks breadth-first from the object's class through superclasses and interfaces and
        // returns the first declaration whose declaring class is public.
        java.util.Deque<Class> types = new java.util.ArrayDeque<Class>(List.of(objectClass));
        while (!types.isEmpty()) {
            Class type = types.poll();
            try {
                Method declared = type.getMethod(m.getName(), m.getParameterTypes());
                // getMethod may return a declaration from a non-public class, so the declaring
                // class is checked, not the type being searched.
                if (Modifier.isPublic(declared.getDeclaringClass().getModifiers())) {
                    return declared;
                }
            } catch (NoSuchMethodException notDeclared) {
            }
            if (type.getSuperclass() != null) {
                types.add(type.getSuperclass());
            }
            types.addAll(List.of(type.getInterfaces()));
        }
        return null;
    }
}
