/*
 * Static helpers around two tables built in the static block: wrappers maps each primitive to its
 * box, and widening lists the primitives each primitive widens to. The match predicates form tiers
 * of falling strictness (exact, boxed-primitive exact, Java widening, CFML conversion, dynamic
 * proxy) that judge overloads by argument types, and CheckRunTimeCompatibility judges by values.
 * Once an overload is chosen, ReInterpret and cast convert the arguments, UnWrap first strips CFML
 * wrappers, and wrapCustom turns proxies in results back into CFML values. widens underlies every
 * tier.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.StructBean;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.interop.JavaInteropService;
import coldfusion.runtime.interop.fi.FIProxy;
import coldfusion.xml.XmlNodeList;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules by which CFML values meet Java parameters: unwrapping proxies, the exact, primitive,
 * widening, CFML-conversion and dynamic-proxy matches that ObjectHandler ranks overloads with,
 * and the conversion of a value to the parameter type that was chosen.
 */
public final class ClassUtility
{
    /**
     * Primitive to box; primitiveOf searches its values to go back from a box, and the match rules
     * use it so that an Integer argument fits an int parameter.
     */
    private static final Map<Class, Class> wrappers = new HashMap<>();
    /** For each primitive, the primitives it widens to (JLS 5.1.2), itself included. */
    private static final Map<Class, List<Class>> widening = new HashMap<>();

    static {
        wrappers.put(Boolean.TYPE, Boolean.class);
        wrappers.put(Character.TYPE, Character.class);
        wrappers.put(Byte.TYPE, Byte.class);
        wrappers.put(Short.TYPE, Short.class);
        wrappers.put(Integer.TYPE, Integer.class);
        wrappers.put(Long.TYPE, Long.class);
        wrappers.put(Float.TYPE, Float.class);
        wrappers.put(Double.TYPE, Double.class);

        // Each list includes its own key, so widens also accepts an Integer for int through this
        // table; boolean widens to nothing else, and char is absent from byte's and short's lists.
        widening.put(Boolean.TYPE, List.of(Boolean.TYPE));
        widening.put(Byte.TYPE, List.of(Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
        widening.put(Short.TYPE, List.of(Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
        widening.put(Character.TYPE, List.of(Character.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
        widening.put(Integer.TYPE, List.of(Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
        widening.put(Long.TYPE, List.of(Long.TYPE, Float.TYPE, Double.TYPE));
        widening.put(Float.TYPE, List.of(Float.TYPE, Double.TYPE));
        widening.put(Double.TYPE, List.of(Double.TYPE));
    }

    private ClassUtility() {
    }

    // ------------------------------------------------------------------ unwrapping

    /**
     * The Java object behind a CFML wrapper: a JavaProxy's object (constructed with the no-argument
     * constructor when init was not called) or a StructBean's instance. Other values are returned
     * as they are. type is the class whose member is being called.
     */
    public static Object UnWrap(Class type, Object value) {
        // Neither UnWrap overload consults type; the result depends on the value alone.
        if (value instanceof JavaProxy) {
            JavaProxy proxy = (JavaProxy) value;
            return proxy.getObject() != null ? proxy.getObject() : proxy.createDefaultInstance();
        }
        if (value instanceof StructBean) {
            Object instance = ((StructBean) value).getInstance();
            // A StructBean without an instance is passed on as the StructBean itself.
            return instance != null ? instance : value;
        }
        return value;
    }

    /** A new array of the unwrapped arguments; args itself is left as it is. */
    public static Object[] UnWrap(Class type, Object[] args) {
        if (args == null) {
            // The result is never null: a null args gives an empty array.
            return new Object[0];
        }
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = UnWrap(type, args[i]);
        }
        return result;
    }

    // ------------------------------------------------------------------ match rules

    /** Every argument's class is the parameter type itself; a null fits any reference type. */
    public static boolean argumentsMatchExactly(Class[] formal, Class[] actual) {
        // actual must not be null when formal is not; a null formal gives false.
        if (formal == null || formal.length != actual.length) {
            return false;
        }
        for (int i = 0; i < formal.length; i++) {
            // A null entry in actual stands for a null argument and fails only a primitive
            // parameter. Otherwise the classes must be identical, so a String argument does not
            // match an Object parameter at this tier.
            if (actual[i] == null ? formal[i].isPrimitive() : formal[i] != actual[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like argumentsMatchExactly, but a boxed argument also fits its primitive parameter exactly
     * (an Integer for int); at least one parameter must be primitive.
     */
    public static boolean primArgumentsMatchExactly(Class[] formal, Class[] actual) {
        if (formal == null || formal.length != actual.length) {
            return false;
        }
        boolean anyPrimitive = false;
        for (int i = 0; i < formal.length; i++) {
            if (formal[i].isPrimitive()) {
                // For a primitive parameter the argument must be exactly its box: an Integer fits
                // int, but a Short does not. A null argument fails, since wrappers never maps to
                // null.
                if (wrappers.get(formal[i]) != actual[i]) {
                    return false;
                }
                anyPrimitive = true;
            } else if (actual[i] != null && formal[i] != actual[i]) {
                return false;
            }
        }
        // A list with no primitive parameter gives false here; such lists are judged by
        // argumentsMatchExactly.
        return anyPrimitive;
    }

    /** Java method invocation conversion: subtype, boxed or widened primitive, null for a reference. */
    public static boolean CompatibleClasses_using_Java_widening_rule(Class[] formal, Class[] actual, Object[] args) {
        // args is not consulted; this gives the same answer as the two-argument form.
        return CompatibleClasses_using_Java_widening_rule(formal, actual);
    }

    /**
     * Each actual type converts to its formal type by the Java rules. ObjectHandler also compares
     * two overloads' parameter lists with it: the first is more specific when the second accepts
     * its types.
     */
    public static boolean CompatibleClasses_using_Java_widening_rule(Class[] formal, Class[] actual) {
        // Unlike the other match rules, a null actual array gives false rather than an exception.
        if (formal == null || actual == null || formal.length != actual.length) {
            return false;
        }
        for (int i = 0; i < formal.length; i++) {
            if (!widens(actual[i], formal[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order: null fits any reference type; then reference assignability (String to
     * Object, Integer to Number); then primitive widening after unboxing; last, boxing followed by
     * reference widening. Example: Short to int finds fromPrim short, whose list contains int, so
     * it passes; int to Object passes by the last check.
     */
    private static boolean widens(Class from, Class to) {
        if (from == null) {
            return !to.isPrimitive();
        }
        if (to.isAssignableFrom(from)) {
            return true;
        }
        Class fromPrim = primitiveOf(from);
        if (to.isPrimitive()) {
            // fromPrim is null for a class that is neither primitive nor a box, so a String never
            // widens to a primitive here.
            return fromPrim != null && widening.get(fromPrim).contains(to);
        }
        // boxing followed by a widening reference conversion (int to Object, Number)
        return from.isPrimitive() && to.isAssignableFrom(wrappers.get(from));
    }

    /**
     * Linear search of eight entries; gives null for classes such as String or BigDecimal.
     */
    private static Class primitiveOf(Class c) {
        if (c.isPrimitive()) {
            return c;
        }
        for (Map.Entry<Class, Class> e : wrappers.entrySet()) {
            if (e.getValue() == c) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Each argument type converts to its parameter type by CFML's rules, judged by type alone: a
     * string or number or boolean to any of these or to a date, a CFML array to a Java array, a
     * struct to a Map, an XML value to a DOM document, a function-interface proxy to its interface.
     * A CFML function for a functional-interface parameter is not counted here: ObjectHandler
     * bridges it when this fails.
     */
    public static boolean CompatibleClasses_using_CFML_conversion_rules(Class[] formal, Class[] actual) {
        if (formal == null || formal.length != actual.length) {
            return false;
        }
        for (int i = 0; i < formal.length; i++) {
            if (!cfmlConvertible(actual[i], formal[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean cfmlConvertible(Class from, Class to) {
        // Anything Java could pass directly is accepted first, including null for a reference
        // parameter; beyond that a null argument fits nothing.
        if (widens(from, to)) {
            return true;
        }
        if (from == null) {
            return false;
        }
        // A primitive parameter is judged through its box, so an int parameter counts as a Number
        // below.
        Class target = to.isPrimitive() ? wrappers.get(to) : to;
        // Simple values are String, any Number, Boolean, Character or a Date. A String for a
        // double parameter passes because Double is a Number; a Date for an int passes too, since
        // only types are judged here.
        boolean simpleFrom = from == String.class || Number.class.isAssignableFrom(from)
                || from == Boolean.class || from == Character.class || java.util.Date.class.isAssignableFrom(from);
        if (simpleFrom && (Number.class.isAssignableFrom(target) || target == Boolean.class
                || target == Character.class || target == String.class)) {
            return true;
        }
        // Date parameters accept only strings and dates; Calendar must be the parameter type
        // exactly.
        if ((from == String.class || java.util.Date.class.isAssignableFrom(from))
                && (java.util.Date.class.isAssignableFrom(to) || to == java.util.Calendar.class)) {
            return true;
        }
        // Any List fits any array parameter, whatever the element types; cast converts element by
        // element and can still fail there.
        if (List.class.isAssignableFrom(from) && to.isArray()) {
            return true;
        }
        if (from == FIProxy.class && to.isInterface()) {
            return true;
        }
        // The parameter must be a Node type to which a Document can be assigned, such as Node or
        // Document, but not Element.
        if ((XmlNodeList.class.isAssignableFrom(from) || from == String.class)
                && org.w3c.dom.Node.class.isAssignableFrom(to) && to.isAssignableFrom(org.w3c.dom.Document.class)) {
            return true;
        }
        return false;
    }

    /** A component instance for an interface parameter: it is handed over as a dynamic proxy. */
    public static boolean CompatibleClassesUsingDynamicProxyRules(Class[] formal, Class[] actual, Object[] args) {
        // args must be at least as long as formal; arguments that are not components go through
        // cfmlConvertible.
        if (formal == null || formal.length != actual.length) {
            return false;
        }
        boolean anyProxy = false;
        for (int i = 0; i < formal.length; i++) {
            // A component for an interface parameter is accepted without checking whether it has
            // the interface's functions; a component for any other parameter is judged by its
            // class.
            if (args[i] instanceof TemplateProxy && formal[i].isInterface()) {
                anyProxy = true;
            } else if (!cfmlConvertible(actual[i], formal[i])) {
                return false;
            }
        }
        // False when no argument needed a proxy, even if every argument converts.
        return anyProxy;
    }

    /**
     * Whether each argument's value (not only its type) converts naturally to its parameter type;
     * used only to choose among overloads that all fit by type. A number prefers numeric and
     * boolean parameters over a String one, and fits an integral parameter only when it is whole
     * and in range; a string fits a number or boolean parameter only when it reads as one.
     */
    public static boolean CheckRunTimeCompatibility(Class[] formal, Object[] args) {
        if (formal == null || formal.length != args.length) {
            return false;
        }
        for (int i = 0; i < formal.length; i++) {
            if (!runtimeCompatible(formal[i], args[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean runtimeCompatible(Class to, Object value) {
        if (value == null) {
            // A null argument fits every reference parameter, as in widens.
            return !to.isPrimitive();
        }
        if (widens(value.getClass(), to)) {
            return true;
        }
        // Proxy-capable values for interface parameters are accepted before any numeric check; a
        // component is not examined further.
        if ((value instanceof FIProxy || value instanceof TemplateProxy) && to.isInterface()) {
            return true;
        }
        Class target = to.isPrimitive() ? wrappers.get(to) : to;
        // A Number or Boolean never fits a String or char parameter at this stage, so a numeric
        // overload wins over a String one that cfmlConvertible also accepts.
        if ((value instanceof Number || value instanceof Boolean) && (target == String.class || target == Character.class)) {
            return false;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(target)) {
            // Judged by value: 3.0 fits int but 3.5 does not, and 3e9 fits long but not int.
            return fitsNumber(((Number) value).doubleValue(), target);
        }
        if (value instanceof String && Number.class.isAssignableFrom(target)) {
            try {
                // The string is trimmed and parsed: " 42 " fits int, "4.2" fits double but not
                // int, and "abc" fits no number parameter.
                return fitsNumber(Double.parseDouble(((String) value).trim()), target);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Everything else is settled by attempting the conversion itself; any RuntimeException,
        // including cast's ClassCastException, means no fit, and the converted value is discarded.
        try {
            cast(value, to);
            return true;
        } catch (RuntimeException notConvertible) {
            return false;
        }
    }

    private static boolean fitsNumber(double d, Class target) {
        // Double, Number and BigDecimal accept any double value here, NaN and infinities included.
        if (target == Double.class || target == Number.class || target == java.math.BigDecimal.class) {
            return true;
        }
        if (target == Float.class) {
            // Float accepts any magnitude a float can hold, plus infinities; NaN fails because
            // every comparison with NaN is false.
            return Math.abs(d) <= Float.MAX_VALUE || Double.isInfinite(d);
        }
        // Only integral targets remain from here, so a fractional value fails, and so does NaN,
        // since NaN differs from itself.
        if (d != Math.rint(d)) {
            return false;
        }
        if (target == Integer.class) {
            return d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE;
        }
        if (target == Long.class) {
            return d >= Long.MIN_VALUE && d <= Long.MAX_VALUE;
        }
        if (target == Short.class) {
            return d >= Short.MIN_VALUE && d <= Short.MAX_VALUE;
        }
        if (target == Byte.class) {
            return d >= Byte.MIN_VALUE && d <= Byte.MAX_VALUE;
        }
        // BigInteger takes any whole value; any other target, such as Character, gives false.
        return target == java.math.BigInteger.class;
    }

    // ------------------------------------------------------------------ conversion

    /** Each argument converted to the parameter type of the chosen method or constructor. */
    public static Object[] ReInterpret(Object[] args, Class[] types) {
        // types must be at least as long as args, in the chosen method's parameter order; the
        // input array is left unchanged.
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = cast(args[i], types[i]);
        }
        return result;
    }

    /**
     * value as an instance of type: as it is when it already is one, a function-interface proxy
     * or a CFML function as a dynamic proxy of the interface, a component as a dynamic proxy of
     * the interface it is passed for, a CFML array element by element as a Java array, and other
     * values by Cast's conversions.
     */
    public static Object cast(Object value, Class type) {
        if (value == null) {
            // Null passes as null to any reference type, but not to a primitive parameter.
            if (type.isPrimitive()) {
                throw new ClassCastException("null cannot be passed as " + type.getName());
            }
            return null;
        }
        // A value already of the type, or exactly the box of a primitive type (Integer for int),
        // is returned unchanged; reflection unboxes it on invocation.
        if (type.isInstance(value) || (type.isPrimitive() && wrappers.get(type) == value.getClass())) {
            return value;
        }
        // Only the two proxy-building calls run inside this try: RuntimeExceptions pass through
        // unchanged, while checked exceptions and errors become MethodExecutionException naming
        // the target type.
        try {
            if (value instanceof FIProxy && type.isInterface()) {
                return JavaInteropService.createDynamicProxy((FIProxy) value, Collections.singletonList(type.getName()));
            }
            if (value instanceof UDFMethod && JavaInteropService.isFunctionalInterface(type)) {
                // The FIProxy is given the single abstract method's name, the function and the
                // current FusionContext, then exposed as the interface by the same path as an
                // FIProxy argument.
                Method sam = JavaInteropService.findSingleAbstractMethod(type);
                FIProxy fi = new FIProxy(sam.getName(), value, FusionContext.getCurrent());
                return JavaInteropService.createDynamicProxy(fi, Collections.singletonList(type.getName()));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new MethodExecutionException(type.getName(), t);
        }
        // Reached only for a component that is not already an instance of type; the proxy
        // implements type alone.
        if (value instanceof TemplateProxy && type.isInterface()) {
            return CFCDynamicProxy.createInterface((TemplateProxy) value, type);
        }
        // Each element is unwrapped and cast recursively to the component type, so nested CFML
        // arrays become an int[][] for an int[][] parameter; a null element of a primitive array
        // throws ClassCastException.
        if (type.isArray() && (value instanceof List || value.getClass().isArray())) {
            List list = Cast._List(value);
            Class component = type.getComponentType();
            Object array = Array.newInstance(component, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, cast(UnWrap(component, list.get(i)), component));
            }
            return array;
        }
        // Any other pairing, such as a String for a double parameter, goes to Cast._cast, and its
        // failure propagates.
        return Cast._cast(value, type);
    }

    /**
     * A method's result as CFML sees it: a dynamic proxy this engine made for a CFML function or
     * component comes back as that function or component.
     */
    public static Object wrapCustom(Object result) {
        // Only JDK dynamic proxies are examined; a proxy with any other handler, and every
        // non-proxy value, is returned as it is.
        if (result != null && Proxy.isProxyClass(result.getClass())) {
            Object handler = Proxy.getInvocationHandler(result);
            if (handler instanceof FIProxy) {
                return ((FIProxy) handler).getTarget();
            }
            if (handler instanceof CFCDynamicProxy) {
                return ((CFCDynamicProxy) handler).getComponent();
            }
        }
        return result;
    }
}
