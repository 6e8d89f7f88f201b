/*
 * Provides static set operations for CFML set values: type checks, creation, set algebra,
 * callback-driven iteration, and element and metadata helpers. The binary operations require both
 * arguments to be CFSet instances. They build their result through newCfSetForBinaryOp, so the
 * result keeps a set kind or thread safety only when both inputs share it. The callback helpers
 * accept a plain Java functional interface or a UDFMethod/CFPageMethod, which is invoked through
 * CFPage._invokeUDF against the page of the current FusionContext, and each iterates a snapshot
 * copy of the set. NeoException passes through unchanged, while other failures are wrapped in
 * RuntimeWrapper or turned into the InvalidReturnType exceptions when a callback gives a bad
 * boolean result. Many helpers reject a null set with SetTypeException.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public final class SetUtils {

    /**
     * Creates an empty result set for map and filter that matches the source's CFSet kind and
     * thread-safety flag, with capacity at least 16: a 40-element source gives capacity 40, a
     * 5-element one gives 16. A source that is not a CFSet gets a default CFSet.
     */
    private static CFSet newCfSetLikeSource(Set<Object> source) {
        if (source instanceof CFSet cf) {
            return newCfSetOfKind(cf, Math.max(16, cf.size()), cf.isThreadSafe());
        }
        return new CFSet();
    }

    /**
     * Picks the result kind for a two-set operation: a specialized kind is kept only if both
     * operands are of it, and the result is thread-safe only if both operands are. The checks run
     * in this order and the first match wins, so a CFSetOrdered combined with a plain CFSet yields
     * a plain CFSet.
     */
    private static CFSet newCfSetForBinaryOp(CFSet a, CFSet b, int capacity) {
        boolean ts = a.isThreadSafe() && b.isThreadSafe();
        if (a instanceof CFSetOrderedCaseInsensitive && b instanceof CFSetOrderedCaseInsensitive) {
            return new CFSetOrderedCaseInsensitive(capacity, ts);
        }
        if (a instanceof CFSetCaseInsensitive && b instanceof CFSetCaseInsensitive) {
            return new CFSetCaseInsensitive(capacity, ts);
        }
        if (a instanceof CFSetOrdered && b instanceof CFSetOrdered) {
            return new CFSetOrdered(capacity, ts);
        }
        return new CFSet(capacity, ts);
    }

    /**
     * Tells whether a set is one of the two case-insensitive kinds; containsAllElements and
     * SetRetainAll use it to send those sets down per-element paths instead of the bulk Collection
     * methods.
     */
    private static boolean isCaseInsensitive(Set<?> set) {
        return (set instanceof CFSetCaseInsensitive) || (set instanceof CFSetOrderedCaseInsensitive);
    }

    /**
     * Builds an empty set of the same kind as template. The first matching instanceof decides the
     * kind, so the order of these checks matters.
     */
    private static CFSet newCfSetOfKind(CFSet template, int capacity, boolean threadSafe) {
        if (template instanceof CFSetOrderedCaseInsensitive) {
            return new CFSetOrderedCaseInsensitive(capacity, threadSafe);
        }
        if (template instanceof CFSetCaseInsensitive) {
            return new CFSetCaseInsensitive(capacity, threadSafe);
        }
        if (template instanceof CFSetOrdered) {
            return new CFSetOrdered(capacity, threadSafe);
        }
        return new CFSet(capacity, threadSafe);
    }

    public static boolean isSet(Object o) {
        return o instanceof CFSet;
    }

    public static CFSet setNew() {
        return new CFSet();
    }

    /**
     * Copies the set's elements into a new FastArray through addAll; anything that is not a CFSet,
     * including null, raises SetTypeException.
     */
    public static FastArray setValues(Object set) {
        if (set instanceof CFSet cfSet) {
            FastArray result = new FastArray();
            result.addAll(cfSet);
            return result;
        }
        throw new SetTypeException(set);
    }

    /**
     * Keeps the elements of a that are absent from b, so {1,2,3} minus {2,4} gives {1}. a is
     * checked before b, so when both arguments are invalid, a is the one reported.
     */
    public static CFSet difference(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                // Capacity is the size of a, since the difference can never hold more than a does.
                CFSet result = newCfSetForBinaryOp(setA, setB, setA.size());
                for (Object element : setA) {
                    if (!setB.contains(element)) {
                        result.add(element);
                    }
                }
                return result;
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static CFSet union(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                // Capacity is the sum of the sizes, an upper bound reached only when no element is
                // shared: {1,2,3} and {3,4} reserve 5 but end up holding 4.
                CFSet result = newCfSetForBinaryOp(setA, setB, setA.size() + setB.size());
                result.addAll(setA);
                result.addAll(setB);
                return result;
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static CFSet intersection(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                // Capacity is the smaller size, the most an intersection can hold.
                CFSet result = newCfSetForBinaryOp(setA, setB, Math.min(setA.size(), setB.size()));
                // Walking the smaller set limits the loop to min(|a|,|b|) lookups. With sizes 2
                // and 5 the 2-element set is walked; on a tie a plays smaller and b plays larger,
                // so the two roles always get different sets.
                CFSet smaller = (setA.size() <= setB.size()) ? setA : setB;
                CFSet larger = (setA.size() > setB.size()) ? setA : setB;
                for (Object element : smaller) {
                    if (larger.contains(element)) {
                        result.add(element);
                    }
                }
                return result;
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static CFSet symmetricDifference(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                CFSet result = newCfSetForBinaryOp(setA, setB, setA.size() + setB.size());
                // Works in two passes: first the elements of a that are missing from b, then the
                // elements of b that are missing from a. For example, {1,2,3} and {2,3,4} give
                // {1,4}.
                for (Object item : setA) {
                    if (!setB.contains(item)) {
                        result.add(item);
                    }
                }
                for (Object item : setB) {
                    if (!setA.contains(item)) {
                        result.add(item);
                    }
                }
                return result;
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static boolean isDisjointFrom(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                // Returns false at the first shared element found while scanning the smaller set;
                // if either set is empty the loop finds nothing and the sets count as disjoint.
                CFSet smaller = (setA.size() <= setB.size()) ? setA : setB;
                CFSet larger = (setA.size() > setB.size()) ? setA : setB;
                for (Object element : smaller) {
                    if (larger.contains(element)) {
                        return false;
                    }
                }
                return true;
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static boolean isSubsetOf(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                // a is a subset of b when b contains every element of a, so the arguments go to
                // containsAllElements in the reverse order from isSupersetOf.
                return containsAllElements(setB, setA);
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    public static boolean isSupersetOf(Object a, Object b) {
        if (a instanceof CFSet setA) {
            if (b instanceof CFSet setB) {
                return containsAllElements(setA, setB);
            }
            throw new SetTypeException(b);
        }
        throw new SetTypeException(a);
    }

    /**
     * For case-insensitive supersets, each element is checked through superset.contains so that
     * the set's own lookup rules apply. Other sets use containsAll, which requires elements to be
     * a Collection on that path. An empty elements sequence yields true.
     */
    private static boolean containsAllElements(Set<Object> superset, Iterable<?> elements) {
        if (isCaseInsensitive(superset)) {
            for (Object v : elements) {
                if (!superset.contains(v)) return false;
            }
            return true;
        }
        return superset.containsAll((Collection<?>) elements);
    }

    /**
     * Accepts any Collection as it is, or an object array viewed through Arrays.asList without
     * copying. Anything else is rejected with IllegalArgumentException naming its class.
     */
    private static Collection<?> toCollection(Object values) {
        if (values instanceof Collection) {
            return (Collection<?>) values;
        }
        if (values.getClass().isArray()) {
            return Arrays.asList((Object[]) values);
        }
        throw new IllegalArgumentException("Unsupported values type: " + values.getClass().getName());
    }

    /**
     * Thrown when a value that must be a set is not one. classname records the offending runtime
     * class name, or the text null for a null value.
     */
    public static class SetTypeException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        public String classname;
        public SetTypeException(Object set) {
            this.classname = (set == null) ? "null" : set.getClass().getName();
        }
    }

    /**
     * Runs closureFunc once per element for its side effects and returns nothing. An empty set
     * returns before the callback type is examined, so no IllegalArgumentException arises for an
     * unsupported callback in that case.
     */
    public static void each(Set<Object> set, Object closureFunc) {
        if (set == null) throw new SetTypeException(set);
        if (closureFunc == null) throw new NullPointerException("closureFunc is null");
        if (set.isEmpty()) return;
        // Java functional interfaces are tried first; a Consumer is run directly and needs no
        // FusionContext.
        if (closureFunc instanceof Consumer<?>) {
            // The cast is unchecked because the callback arrives as Object; the instanceof test
            // above guarantees only that it is some Consumer.
            @SuppressWarnings("unchecked")
            final Consumer<Object> consumer = (Consumer<Object>) closureFunc;
            // Iterating a copy lets the callback add or remove set elements without disturbing the
            // loop; elements added during the loop are not visited.
            for (final Object item : new ArrayList<>(set)) {
                try {
                    consumer.accept(item);
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return;
        }
        // CFML functions are invoked through CFPage._invokeUDF with the page of the current
        // FusionContext and a name from Utils.getCallbackName, so this branch needs a current
        // FusionContext that has a page.
        if ((closureFunc instanceof UDFMethod) || (closureFunc instanceof CFPageMethod)) {
            final boolean isUDF = (closureFunc instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(closureFunc, isUDF);
            // One argument array is reused for every call, and each iteration overwrites slot 0
            // with the element.
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    CFPage._invokeUDF(closureFunc, callbackName, cfpage, args);
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new RuntimeWrapper(t);
                }
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + closureFunc.getClass().getName());
    }

    /**
     * Builds a new set of the source's kind from the callback results, leaving the source
     * unchanged. Because the result is a set, equal results merge: mapping {1,2,3} with x mod 2
     * gives two elements, 1 and 0. An empty source returns the empty result without calling the
     * callback.
     */
    public static CFSet map(Set<Object> set, Object mapFunc) {
        if (set == null) throw new SetTypeException(set);
        if (mapFunc == null) throw new NullPointerException("mapFunc is null");
        final CFSet resultSet = newCfSetLikeSource(set);
        if (set.isEmpty()) return resultSet;
        if (mapFunc instanceof Function<?, ?>) {
            @SuppressWarnings("unchecked")
            final Function<Object, Object> mapper = (Function<Object, Object>) mapFunc;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    resultSet.add(mapper.apply(item));
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return resultSet;
        }
        if ((mapFunc instanceof UDFMethod) || (mapFunc instanceof CFPageMethod)) {
            final boolean isUDF = (mapFunc instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(mapFunc, isUDF);
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    Object retVal = CFPage._invokeUDF(mapFunc, callbackName, cfpage, args);
                    resultSet.add(retVal);
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return resultSet;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + mapFunc.getClass().getName());
    }

    /**
     * Keeps the elements for which the callback is true, in a new set of the source's kind; the
     * source set itself is not changed.
     */
    public static CFSet filter(Set<Object> set, Object filterFunc) {
        if (set == null) throw new SetTypeException(set);
        if (filterFunc == null) throw new NullPointerException("filterFunc is null");
        final CFSet resultSet = newCfSetLikeSource(set);
        if (set.isEmpty()) return resultSet;
        if (filterFunc instanceof Predicate<?>) {
            @SuppressWarnings("unchecked")
            final Predicate<Object> predicate = (Predicate<Object>) filterFunc;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    if (predicate.test(item)) {
                        resultSet.add(item);
                    }
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return resultSet;
        }
        if ((filterFunc instanceof UDFMethod) || (filterFunc instanceof CFPageMethod)) {
            final boolean isUDF = (filterFunc instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(filterFunc, isUDF);
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    Object retVal = CFPage._invokeUDF(filterFunc, callbackName, cfpage, args);
                    // A null result is treated as an invalid return type before any boolean
                    // conversion is attempted.
                    if (retVal == null) {
                        throw new InvalidReturnTypeForSetFilterException();
                    }
                    if (Cast._boolean(retVal)) {
                        resultSet.add(item);
                    }
                } catch (Cast.BooleanConversionException ex) {
                    throw new InvalidReturnTypeForSetFilterException();
                } catch (Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForSetFilterException();
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return resultSet;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + filterFunc.getClass().getName());
    }

    /**
     * Folds the elements in iteration order into an accumulator that starts at initialValue.
     * Summing {1,2,3} from 0 goes 0+1=1, 1+2=3, 3+3=6. An empty set returns initialValue without
     * calling the callback.
     */
    public static Object reduce(Set<Object> set, Object reduceFunc, Object initialValue) {
        if (set == null) throw new SetTypeException(set);
        if (reduceFunc == null) throw new NullPointerException("reduceFunc is null");
        Object result = initialValue;
        if (set.isEmpty()) return result;
        // A BiFunction receives (accumulator, element) and its return value replaces the
        // accumulator.
        if (reduceFunc instanceof BiFunction<?, ?, ?>) {
            @SuppressWarnings("unchecked")
            final BiFunction<Object, Object, Object> reducer = (BiFunction<Object, Object, Object>) reduceFunc;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    result = reducer.apply(result, item);
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return result;
        }
        if ((reduceFunc instanceof UDFMethod) || (reduceFunc instanceof CFPageMethod)) {
            final boolean isUDF = (reduceFunc instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(reduceFunc, isUDF);
            // Slot 0 holds the running result and slot 1 the element, so the CFML callback
            // receives (accumulator, element). Its return value becomes the next accumulator, even
            // when that value is null.
            final Object[] args = new Object[2];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = result;
                    args[1] = item;
                    result = CFPage._invokeUDF(reduceFunc, callbackName, cfpage, args);
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return result;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + reduceFunc.getClass().getName());
    }

    /**
     * Short-circuits on the first element whose callback is true; an empty set yields false
     * without calling the callback.
     */
    public static boolean some(Set<Object> set, Object someClosure) {
        if (set == null) throw new SetTypeException(set);
        if (someClosure == null) throw new NullPointerException("someClosure is null");
        if (set.isEmpty()) return false;
        if (someClosure instanceof Predicate<?>) {
            @SuppressWarnings("unchecked")
            final Predicate<Object> predicate = (Predicate<Object>) someClosure;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    if (predicate.test(item)) {
                        return true;
                    }
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return false;
        }
        if ((someClosure instanceof UDFMethod) || (someClosure instanceof CFPageMethod)) {
            final boolean isUDF = (someClosure instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(someClosure, isUDF);
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    Object retVal = CFPage._invokeUDF(someClosure, callbackName, cfpage, args);
                    // A null result, or one that Cast._boolean cannot convert, becomes
                    // InvalidReturnTypeForSetSomeException.
                    if (retVal == null) {
                        throw new InvalidReturnTypeForSetSomeException();
                    }
                    if (Cast._boolean(retVal)) {
                        return true;
                    }
                } catch (Cast.BooleanConversionException ex) {
                    throw new InvalidReturnTypeForSetSomeException();
                } catch (Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForSetSomeException();
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return false;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + someClosure.getClass().getName());
    }

    /**
     * Stops at the first false result; an empty set yields true without calling the callback.
     */
    public static boolean every(Set<Object> set, Object everyClosure) {
        if (set == null) throw new SetTypeException(set);
        if (everyClosure == null) throw new NullPointerException("everyClosure is null");
        if (set.isEmpty()) return true;
        if (everyClosure instanceof Predicate<?>) {
            @SuppressWarnings("unchecked")
            final Predicate<Object> predicate = (Predicate<Object>) everyClosure;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    if (!predicate.test(item)) {
                        return false;
                    }
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return true;
        }
        if ((everyClosure instanceof UDFMethod) || (everyClosure instanceof CFPageMethod)) {
            final boolean isUDF = (everyClosure instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(everyClosure, isUDF);
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    Object retVal = CFPage._invokeUDF(everyClosure, callbackName, cfpage, args);
                    // A null result, or one that Cast._boolean cannot convert, becomes
                    // InvalidReturnTypeForSetEveryException.
                    if (retVal == null) {
                        throw new InvalidReturnTypeForSetEveryException();
                    }
                    if (!Cast._boolean(retVal)) {
                        return false;
                    }
                } catch (Cast.BooleanConversionException ex) {
                    throw new InvalidReturnTypeForSetEveryException();
                } catch (Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForSetEveryException();
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return true;
        }
        throw new IllegalArgumentException("Unsupported callback type: " + everyClosure.getClass().getName());
    }

    /**
     * Each of these is raised when a CFML callback given to the matching helper (filter, some,
     * every or SetRemoveIf) returns null or a value that Cast._boolean cannot convert.
     */
    public static class InvalidReturnTypeForSetFilterException extends coldfusion.runtime.ApplicationException {}
    public static class InvalidReturnTypeForSetSomeException extends coldfusion.runtime.ApplicationException {}
    public static class InvalidReturnTypeForSetEveryException extends coldfusion.runtime.ApplicationException {}
    public static class InvalidReturnTypeForSetRemoveIfException extends coldfusion.runtime.ApplicationException {}

    // -- Set management functions: native CFML Set objects --

    public static CFSet SetNew() {
        return new CFSet();
    }

    /**
     * The flag goes straight to the CFSet constructor; the no-argument forms here and setNew build
     * a default CFSet.
     */
    public static CFSet SetNew(boolean threadSafe) {
        return new CFSet(threadSafe);
    }

    public static CFSet SetNewOrdered() {
        return new CFSetOrdered();
    }

    public static CFSet SetNewOrdered(boolean threadSafe) {
        return new CFSetOrdered(threadSafe);
    }

    /**
     * Empties the set in place and returns the same instance, so calls can be chained.
     */
    public static Set<Object> SetClear(Set<Object> s) {
        if (s == null) {
            throw new SetTypeException(s);
        }
        s.clear();
        return s;
    }

    /**
     * A CFSet copies itself through duplicate with a fresh IdentityHashMap per call. Any other
     * Cloneable set goes through Cloner.clone, and a set that is neither raises
     * UnsupportedOperationException.
     */
    public static Set<Object> SetCopy(Set<Object> set) throws Throwable {
        if (set instanceof CFSet) {
            return ((CFSet) set).duplicate(new IdentityHashMap<>());
        } else if (set instanceof java.lang.Cloneable) {
            try {
                return (Set<Object>) Cloner.clone((Cloneable) set);
            } catch (CloneNotSupportedException e) {
                throw new UnsupportedOperationException("The provided set of type " + set.getClass().getName() + " is not copyable.", e);
            }
        }
        throw new UnsupportedOperationException("The provided set of type " + set.getClass().getName() + " is not copyable.");
    }

    public static int SetCount(Set<Object> s) {
        if (s == null) {
            throw new SetTypeException(s);
        }
        return s.size();
    }

    /**
     * Removing an absent value is not an error; the same set is returned either way.
     */
    public static Set<Object> SetDelete(Set<Object> s, Object value) {
        if (s == null) {
            throw new SetTypeException(s);
        }
        s.remove(value);
        return s;
    }

    /**
     * A null set counts as empty rather than raising SetTypeException.
     */
    public static boolean SetIsEmpty(Set<Object> s) {
        return (s == null || s.isEmpty());
    }

    /**
     * A null set gives an empty Array instead of an exception.
     */
    public static Array SetToArray(Set<Object> set) {
        Array array = new Array();
        if (set != null) {
            array.addAll(set);
        }
        return array;
    }

    public static String SetToList(Set<Object> set, String delimiter) {
        // A null set yields the empty string; otherwise the joining is done by
        // ArrayUtil.ArrayToList with the given delimiter.
        if (set == null) return "";
        return ArrayUtil.ArrayToList(set, delimiter);
    }

    // -- Element operations --

    public static boolean SetContains(Set<Object> set, Object value) {
        // A null set reports false instead of raising an exception.
        return set != null && set.contains(value);
    }

    public static boolean SetAdd(Set<Object> set, Object value) {
        if (set == null) throw new SetTypeException(set);
        // Returns the result of Set.add, which is false when the value was already present.
        return set.add(value);
    }

    public static boolean SetRemove(Set<Object> set, Object value) {
        if (set == null) throw new SetTypeException(set);
        return set.remove(value);
    }

    /**
     * values may be a Collection or an object array. For case-insensitive sets, membership is
     * checked through the set's own contains for each value.
     */
    public static boolean SetContainsAll(Set<Object> set, Object values) {
        if (set == null) throw new SetTypeException(set);
        if (values == null) throw new NullPointerException("values is null");
        return containsAllElements(set, toCollection(values));
    }

    public static boolean SetAddAll(Set<Object> set, Object values) {
        if (set == null) throw new SetTypeException(set);
        if (values == null) throw new NullPointerException("values is null");
        // Returns true if at least one value was actually added.
        return set.addAll(toCollection(values));
    }

    public static boolean SetRetainAll(Set<Object> set, Object values) {
        if (set == null) throw new SetTypeException(set);
        if (values == null) throw new NullPointerException("values is null");
        Collection<?> collection = toCollection(values);

        // Case-insensitive sets go through retainAllCaseInsensitive rather than Set.retainAll,
        // because the Collection contract has retainAll keep the elements that the given
        // collection reports as contained.
        if (isCaseInsensitive(set)) {
            return retainAllCaseInsensitive(set, collection);
        }

        return set.retainAll(collection);
    }

    private static boolean retainAllCaseInsensitive(Set<Object> set, Collection<?> collection) {
        // The initial capacity keeps the lookup under the default 0.75 load factor: 30 values give
        // 30*4/3+1 = 41, while 11 or fewer values fall back to 16.
        Set<Object> keepLookup = new HashSet<>(Math.max(16, collection.size() * 4 / 3 + 1));
        for (Object v : collection) {
            // Both the kept values and the set's elements are wrapped with CaseInsensitiveWrapper,
            // so matching relies on the wrapper's equals and hashCode rather than the raw values'.
            keepLookup.add(CaseInsensitiveWrapper.wrap(v));
        }

        boolean modified = false;
        Iterator<Object> it = set.iterator();
        while (it.hasNext()) {
            if (!keepLookup.contains(CaseInsensitiveWrapper.wrap(it.next()))) {
                // Removal goes through the iterator, which the Iterator contract permits during
                // iteration; modified becomes true on the first removal.
                it.remove();
                modified = true;
            }
        }
        return modified;
    }

    public static boolean SetRemoveAll(Set<Object> set, Object values) {
        if (set == null) throw new SetTypeException(set);
        if (values == null) throw new NullPointerException("values is null");
        // Returns true if any value was removed; the comparison uses the set's own removeAll.
        return set.removeAll(toCollection(values));
    }

    /**
     * Removes each element for which the predicate is true and reports whether anything was
     * removed. The predicate walks a snapshot, so the removals do not disturb the loop.
     */
    public static boolean SetRemoveIf(Set<Object> set, Object predicate) {
        if (set == null) throw new SetTypeException(set);
        if (predicate == null) throw new NullPointerException("predicate is null");
        if (set.isEmpty()) return false;

        boolean modified = false;
        if (predicate instanceof Predicate<?>) {
            @SuppressWarnings("unchecked")
            final Predicate<Object> pred = (Predicate<Object>) predicate;
            for (final Object item : new ArrayList<>(set)) {
                try {
                    // modified is set only when remove actually removed the item, which matters if
                    // the predicate already deleted that item from the set.
                    if (pred.test(item) && set.remove(item)) {
                        modified = true;
                    }
                } catch (NeoException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeWrapper(e);
                }
            }
            return modified;
        }

        if ((predicate instanceof UDFMethod) || (predicate instanceof CFPageMethod)) {
            final boolean isUDF = (predicate instanceof UDFMethod);
            final FusionContext fusionContext = FusionContext.getCurrent();
            final CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
            final String callbackName = Utils.getCallbackName(predicate, isUDF);
            final Object[] args = new Object[1];
            for (final Object item : new ArrayList<>(set)) {
                try {
                    args[0] = item;
                    Object retVal = CFPage._invokeUDF(predicate, callbackName, cfpage, args);
                    // A null result, or one that Cast._boolean cannot convert, ends the call with
                    // InvalidReturnTypeForSetRemoveIfException; elements removed before that point
                    // stay removed.
                    if (retVal == null) {
                        throw new InvalidReturnTypeForSetRemoveIfException();
                    }
                    if (Cast._boolean(retVal)) {
                        if (set.remove(item)) {
                            modified = true;
                        }
                    }
                } catch (Cast.BooleanConversionException ex) {
                    throw new InvalidReturnTypeForSetRemoveIfException();
                } catch (Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForSetRemoveIfException();
                } catch (Error e) {
                    throw e;
                } catch (NeoException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeWrapper(t);
                }
            }
            return modified;
        }

        throw new IllegalArgumentException("Unsupported callback type: " + predicate.getClass().getName());
    }

    // -- CFSet metadata / iteration --

    public static Iterator<Object> SetValuesIterator(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        // A CFSet supplies its own valuesIterator; any other set falls back to its plain iterator.
        if (set instanceof CFSet) {
            return ((CFSet) set).valuesIterator();
        }
        return set.iterator();
    }

    public static Map<String, Object> SetGetMetaData(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        // Only a CFSet carries metadata; other sets yield null rather than an error.
        if (set instanceof CFSet) {
            return ((CFSet) set).getMetaData();
        }
        return null;
    }

    public static Map<String, Object> SetSetMetaData(Set<Object> set, Object metadata) {
        if (set == null) throw new SetTypeException(set);
        // A set that is not a CFSet returns null before the metadata argument is examined.
        if (!(set instanceof CFSet)) {
            return null;
        }

        // A null metadata value is passed through as a null map, and any value that is not a Map
        // is rejected.
        Map<String, Object> metadataMap = null;
        if (metadata instanceof Map) {
            metadataMap = (Map<String, Object>) metadata;
        } else if (metadata != null) {
            throw new IllegalArgumentException("Metadata must be a Map, got: " + metadata.getClass().getName());
        }
        return ((CFSet) set).setMetaData(metadataMap);
    }

    public static boolean SetHas(Set<Object> set, Object value) {
        if (set == null) throw new SetTypeException(set);
        // A CFSet answers through its has method; other sets answer through contains.
        if (set instanceof CFSet) {
            return ((CFSet) set).has(value);
        }
        return set.contains(value);
    }

    public static Iterator<Object> SetValues(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        if (set instanceof CFSet) {
            return ((CFSet) set).values();
        }
        return set.iterator();
    }

    public static Iterator<Object> SetKeys(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        // For a set that is not a CFSet, both SetValues and SetKeys fall back to the plain
        // iterator, so they give the same sequence.
        if (set instanceof CFSet) {
            return ((CFSet) set).keys();
        }
        return set.iterator();
    }

    /**
     * A CFSet is cloned through its own clone method and other Cloneable sets through
     * Cloner.clone. Any failure becomes UnsupportedOperationException carrying the cause.
     */
    public static Set<Object> SetClone(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        if (set instanceof CFSet) {
            return (Set<Object>) ((CFSet) set).clone();
        }
        if (set instanceof java.lang.Cloneable) {
            try {
                return (Set<Object>) Cloner.clone((Cloneable) set);
            } catch (Throwable e) {
                throw new UnsupportedOperationException("The provided set of type " + set.getClass().getName() + " is not cloneable.", e);
            }
        }
        throw new UnsupportedOperationException("The provided set of type " + set.getClass().getName() + " is not cloneable.");
    }

    /**
     * Works like SetCopy but declares no checked exception: a CFSet's IllegalAccessException and
     * any failure from SetCopy are wrapped in RuntimeWrapper.
     */
    public static Set<Object> SetDuplicate(Set<Object> set) {
        if (set == null) throw new SetTypeException(set);
        if (set instanceof CFSet) {
            try {
                return ((CFSet) set).duplicate(new IdentityHashMap<>());
            } catch (IllegalAccessException e) {
                throw new RuntimeWrapper(e);
            }
        }
        try {
            return SetUtils.SetCopy(set);
        } catch (java.lang.Throwable e) {
            throw new RuntimeWrapper(e);
        }
    }

}
