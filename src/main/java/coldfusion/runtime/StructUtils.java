/*
 * Implements the runtime side of the CFML struct functions over plain java.util.Map instances:
 * appending, copying, clearing, deleting, inserting, updating, key tests, recursive key and value
 * searches, sorting keys by value, and the callback-driven each, map, reduce, filter, find, some
 * and every operations. A callback is either a UDFMethod, invoked through CFPage._invokeUDF with
 * the page from FusionContext.getCurrent(), or a Java functional interface applied directly.
 * Overloads that take maxThreads spread the entries over a pool from ParallelCallUtil and collect
 * results from a completion service, so results arrive in completion order, and they shut the pool
 * down with shutdownNow in a finally block. Callback failures reach the caller unchanged when they
 * are NeoException and are otherwise wrapped in RuntimeWrapper. Map and filter results go into a
 * fresh map whose kind follows the source's struct class.
 */
package coldfusion.runtime;

import coldfusion.compiler.CFMLParserBase;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.async.CallableCompletionService;
import coldfusion.runtime.async.CallableResult;
import coldfusion.runtime.async.ColdfusionFuture;
import coldfusion.runtime.parallel.ParallelCallUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

/**
 * Has no fields, so every method works only on its arguments and, where it invokes UDFs or reads
 * null-handling settings, on FusionContext.
 */
public class StructUtils {

    /**
     * Chooses the empty target map for map and filter results so the output keeps the source's
     * struct kind. The checks run in order and the first match wins: a Struct supplies its own
     * instance through getNewStructObject, the two case-sensitive kinds get a new instance of
     * their own class, and any other Map, for example a java.util.HashMap, falls back to a plain
     * Struct. initialCapacity is passed unchanged to whichever factory or constructor is chosen.
     */
    private static Map newResultMapForStructTransform(Map source, int initialCapacity) {
        if (source instanceof Struct s) {
            return s.getNewStructObject(initialCapacity);
        }
        if (source instanceof OrderedCaseSensitiveStruct) {
            return new OrderedCaseSensitiveStruct(initialCapacity);
        }
        if (source instanceof CaseSensitiveStruct) {
            return new CaseSensitiveStruct(initialCapacity);
        }
        return new Struct(initialCapacity);
    }

    /**
     * Any Map counts as a struct, including scopes and plain Java maps; null does not, because
     * instanceof is false for null.
     */
    public static boolean IsStruct(Object variable) {
        return (variable instanceof Map);
    }

    /**
     * Merges every entry of n into m with putAll, so keys present in both take n's values. A null
     * m is returned as null and n is not read.
     */
    public static Map StructAppend(Map m, Map n) {
        if (m != null) {
            m.putAll(n);
        }
        return m;
    }

    /**
     * Copies entries of struct2 into struct1 in place and returns struct1. With overWriteFlag true
     * every key is written; with false only keys struct1 lacks are added. Example: struct1 {a:1}
     * and struct2 {a:9, b:2} give {a:9, b:2} with true and {a:1, b:2} with false. A null struct1
     * skips all work and is returned as null.
     */
    public static Map StructAppend(Map struct1, Map struct2, boolean overWriteFlag) {
        if (struct1 != null) {
            Iterator i = struct2.entrySet().iterator();
            while (i.hasNext()) {
                Entry entry = (Entry)i.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // The condition reduces to overWriteFlag or not containsKey(key), checked per
                // entry against struct1's current contents, so keys added earlier in this loop are
                // visible to later checks.
                if ((overWriteFlag == false && struct1.containsKey(key) == false) || overWriteFlag == true) {
                    struct1.put(key,value);
                }
            }
        }

        return struct1;
    }
    
    /**
     * Empties the map in place and returns it. A LocalScope is emptied through clearVariables
     * instead of Map.clear, and the CGI scope is returned untouched.
     */
    public static Map StructClear(Map m){

    	if(m instanceof LocalScope) {
    		((LocalScope) m).clearVariables();
        } else if(m instanceof CgiScope) {
            // StructClear(cgi) is disallowed
            return m;
        } else {
    		m.clear();
    	}

    	return m;
    }

    /**
     * Returns a copy made by Cloner for any Cloneable map. A Cloneable map whose clone fails is
     * reported as UnsupportedStructFunctionException naming StructCopy and the map's class; a map
     * that is not Cloneable at all gets NoSuchMethodException for clone.
     */
    public static Map StructCopy(Map struct) throws Throwable
    {
        if (struct instanceof Cloneable)
        {
            try
            {
                return (Map) Cloner.clone((Cloneable) struct);
            }
            catch (CloneNotSupportedException e)
            {
                String className = struct.getClass().getName();
                throw new UnsupportedStructFunctionException("StructCopy", className);
            }
        }
        // Struct has to implement Cloneable. So throwing exception as "NoSuchMethodException"
        throw new NoSuchMethodException("clone");
    }

    /**
     * Delegates to size(), so the count is whatever the map reports, scopes included.
     */
    public static int StructCount(Map m) {
        return m.size();
    }

    /**
     * Removes key and reports the outcome. A non-null return from remove means a value was
     * deleted, giving true; otherwise the result is true only when indicateNotExisting is false.
     * Example: an absent key gives false with indicateNotExisting true and true with it false. A
     * key mapped to null is removed but counted like an absent one.
     */
    public static boolean StructDelete(Map s, String key, boolean indicateNotExisting) {
        return s.remove(key) != null || !indicateNotExisting;
    }

    /**
     * Removes key if present and returns the same map for chaining; an absent key leaves it
     * unchanged.
     */
    public static Map StructDelete(Map struct, String key) {
	    struct.remove(key);
	    return struct;
    }

    /**
     * Runs callback once per entry in the map's iteration order on the calling thread. A
     * BiConsumer receives (key, value); a UDFMethod receives (key, value, struct). A null struct
     * or callback is rejected before anything runs, and an empty struct returns before the
     * callback's type is checked, so an unsupported callback only fails when there is an entry to
     * visit.
     */
    public static void StructEach(Map s, Object callback) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        if (s.isEmpty()) {
            return;
        }

        if (callback instanceof java.util.function.BiConsumer) {
            @SuppressWarnings("unchecked")
            BiConsumer<Object, Object> biConsumer = (BiConsumer<Object, Object>) callback;
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                try {
                    // The first failing call ends the loop: a NeoException propagates as is,
                    // anything else is wrapped in RuntimeWrapper, and later entries are not
                    // visited.
                    biConsumer.accept(e.getKey(), e.getValue());
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
        } else if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            // The UDF runs against the page held by FusionContext.getCurrent(), so this branch
            // needs a current context with a page.
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            // One argument array serves every call: slots 0 and 1 are overwritten per entry and
            // slot 2 always holds the struct itself.
            Object[] args = {null, null, s};
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                try {
                    args[0] = e.getKey();
                    args[1] = e.getValue();
                    CFPage._invokeUDF(udf, callbackName, cfpage, args);
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Callback must be a UDFMethod or BiConsumer, got: " + callback.getClass().getName());
        }
    }

    /**
     * Parallel form: each entry becomes one task on a pool built by ParallelCallUtil from
     * maxThreads, so callbacks may run concurrently and in any order. The method blocks until
     * every task has been collected or one fails; on a failure it stops waiting and the finally
     * block calls shutdownNow, which interrupts tasks still running.
     */
    public static void StructEach(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        if (s.isEmpty()) {
            return;
        }

        if (callback instanceof BiConsumer) {
            @SuppressWarnings("unchecked")
            BiConsumer<Object, Object> biConsumer = (BiConsumer<Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    // Key and value are read here on the calling thread and captured by the task,
                    // so workers do not touch the entry objects.
                    Object key = e.getKey();
                    Object value = e.getValue();
                    completionService.submit((Callable<Void>) () -> {
                        biConsumer.accept(key, value);
                        return null;
                    });
                }
                // Takes one future per submitted task; get rethrows a task's exception inside
                // ExecutionException, which ends the loop at the first failure in completion
                // order.
                for (int i = 0; i < s.size(); i++) {
                    Future<Void> f = completionService.take();
                    f.get();
                }
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                // Only a NeoException thrown directly in this block is rethrown as is; one raised
                // inside a task arrives inside ExecutionException, and its cause is what
                // RuntimeWrapper receives.
                throw new coldfusion.util.RuntimeWrapper(t instanceof ExecutionException ? t.getCause() : t);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        } else if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                // CallableCompletionService together with submitCallablesForStruct creates one
                // task per entry; each future yields a CallableResult that carries the UDF's
                // captured output and, as the other methods read it, the key, value and return
                // value.
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                for (int index = 0; index < s.size(); index++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult result = (CallableResult) res;
                    // Output is printed as each task is collected, so it appears in completion
                    // order, not in the struct's key order.
                    ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                // Here an ExecutionException from resFut.get is wrapped whole rather than
                // unwrapped to its cause.
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
        }
    }

    /**
     * Builds a new map holding each key of struct with the callback's return for that entry;
     * struct itself is not changed. The target comes from newResultMapForStructTransform sized at
     * twice max(16, size): 5 entries give 32, 100 entries give 200. An empty struct yields the
     * empty target before the callback's type is checked.
     */
    public static Map StructMap(Map struct, Object callback) {

        if (struct == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        Map result = newResultMapForStructTransform(struct,
                Math.max(16, struct.size()) * 2);

        if (struct.isEmpty()) {
            return result;
        }

        if (callback instanceof java.util.function.BiFunction) {
            @SuppressWarnings("unchecked")
            BiFunction<Object, Object, Object> biFunction = (BiFunction<Object, Object, Object>) callback;
            for (Object entryObj : struct.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                Object key = e.getKey();
                try {
                    // Keys are copied as they are; the stored value is whatever apply returns for
                    // that entry.
                    result.put(key, biFunction.apply(key, e.getValue()));
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return result;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            // UDF arguments are (key, value, struct); the array is reused for every entry.
            Object[] args = {null, null, struct};
            for (Object entryObj : struct.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                // Keys are cast to String on the UDF path, so a map with non-String keys fails
                // here and the ClassCastException is wrapped in RuntimeWrapper below.
                String key = (String) e.getKey();
                try {
                    args[0] = key;
                    args[1] = e.getValue();
                    result.put(key, CFPage._invokeUDF(udf, callbackName, cfpage, args));
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Callback must be a UDFMethod or BiFunction, got: " + callback.getClass().getName());
        }

        return result;
    }

    /**
     * Parallel map: one task per entry, and each finished task's key and result are put into the
     * target as it completes, so insertion order follows completion order; whether that order is
     * visible depends on the target map kind. Any failure stops collection, shuts the pool down
     * and propagates, and the partly filled result is not returned.
     */
    public static Map StructMap(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        Map result = newResultMapForStructTransform(s,
                Math.max(16, s.size()) * 2);

        if (s.isEmpty()) {
            return result;
        }

        // The UDFMethod case is tested before the BiFunction case here, the reverse of the
        // sequential form; the order matters only for a callback that is both.
        if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                for (int index = 0; index < s.size(); index++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult cResult = (CallableResult) res;
                    ParallelCallUtil.printOutput(cResult.getOutput(), udfMethod.getOutput());
                    // CallableResult carries the key with the result, so a task that completes out
                    // of order still lands under its own key.
                    result.put(cResult.getKey(), cResult.getResult());
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return result;
        }

        if (callback instanceof BiFunction) {
            @SuppressWarnings("unchecked")
            BiFunction<Object, Object, Object> biFunction = (BiFunction<Object, Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Object[]> completionService = new ExecutorCompletionService<>(executor);
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    Object key = e.getKey();
                    Object value = e.getValue();
                    // Each task returns a two-slot array of key and mapped value, so the collector
                    // can store the pair without knowing which entry finished.
                    completionService.submit((Callable<Object[]>) () -> new Object[] { key, biFunction.apply(key, value) });
                }
                // The count is taken once after submission and bounds the number of take calls.
                int taskCount = s.size();
                for (int i = 0; i < taskCount; i++) {
                    Future<Object[]> future = completionService.take();
                    Object[] kv = future.get();
                    result.put(kv[0], kv[1]);
                }
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                // Task failures arrive as ExecutionException; its cause is what gets wrapped.
                Throwable cause = t instanceof ExecutionException ? t.getCause() : t;
                throw new coldfusion.util.RuntimeWrapper(cause);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported callback type: " + callback.getClass().getName());
        }

        return result;
    }

    /**
     * Folds the entries into one value starting from initialValue, in iteration order on the
     * calling thread. An empty struct returns initialValue without checking the callback's type.
     * Example: a summing UDF over {a:1, b:2} with initial 0 turns 0 into 1 after a, then 3 after
     * b.
     */
    public static Object StructReduce(Map struct, Object callback, Object initialValue) {
        if (struct == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        Object result = initialValue;
        if (struct.isEmpty()) {
            return result;
        }

        if (callback instanceof java.util.function.BiFunction) {
            @SuppressWarnings("unchecked")
            BiFunction<Object, Object, Object> reducer = (BiFunction<Object, Object, Object>) callback;
            for (Object entryObj : struct.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                try {
                    // The BiFunction receives the accumulator and the whole Map.Entry, not
                    // separate key and value; its return becomes the next accumulator.
                    result = reducer.apply(result, entry);
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return result;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            // UDF arguments are (accumulator, key, value, struct); slot 3 stays fixed and the
            // others are refreshed for each entry.
            Object[] args = {null, null, null, struct};
            for (Object entryObj : struct.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                try {
                    args[0] = result;
                    args[1] = entry.getKey();
                    args[2] = entry.getValue();
                    // The UDF's return, null included, becomes the accumulator for the next call
                    // and finally the method's result.
                    result = CFPage._invokeUDF(udf, callbackName, cfpage, args);
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Callback must be a UDFMethod or BiFunction, got: " + callback.getClass().getName());
        }

        return result;
    }

    /**
     * Returns a new map of the entries for which the callback answers true, storing the same value
     * references as s and leaving s unchanged. The target is sized max(16, size), not doubled as
     * in StructMap: 5 entries give 16, 40 give 40. Entries are tested in the iteration order of s,
     * and an empty s returns the empty target.
     */
    public static Map StructFilter(Map s, Object callback) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        Map result = newResultMapForStructTransform(s, Math.max(16, s.size()));
        if (s.isEmpty()) {
            return result;
        }

        if (callback instanceof java.util.function.BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                Object key = e.getKey();
                Object value = e.getValue();
                try {
                    if (biPredicate.test(key, value)) {
                        result.put(key, value);
                    }
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return result;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            Object[] args = {null, null, s};
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                String key = (String) e.getKey();
                Object value = e.getValue();
                try {
                    args[0] = key;
                    args[1] = value;
                    // A UDF must return something Cast._boolean can convert; a null return is
                    // rejected with InvalidReturnTypeForStructFilterException. That exception
                    // passes through the Throwable handler below, reaching the caller directly if
                    // it is a NeoException and wrapped otherwise.
                    Object retVal = CFPage._invokeUDF(udf, callbackName, cfpage, args);
                    if (retVal == null) {
                        throw new Struct.InvalidReturnTypeForStructFilterException();
                    }
                    if (Cast._boolean(retVal)) {
                        result.put(key, value);
                    }
                } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                    throw new Struct.InvalidReturnTypeForStructFilterException();
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Callback must be a UDFMethod or BiPredicate, got: " + callback.getClass().getName());
        }

        return result;
    }

    /**
     * Parallel filter: every entry is tested in its own task and kept entries are put into the
     * target as their tasks complete. A boolean conversion failure on any result ends the call
     * with InvalidReturnTypeForStructFilterException; other failures propagate as in the other
     * parallel methods, and the pool is shut down either way.
     */
    public static Map StructFilter(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        Map result = newResultMapForStructTransform(s, Math.max(16, s.size()));
        if (s.isEmpty()) {
            return result;
        }

        if (callback instanceof BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Object[]> completionService = new ExecutorCompletionService<>(executor);
                int taskCount = s.size();
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    Object key = e.getKey();
                    Object value = e.getValue();
                    // Each task returns key, value and verdict together, so the collector can keep
                    // the entry without reading s again.
                    completionService.submit((Callable<Object[]>) () -> new Object[] {
                            key, value, biPredicate.test(key, value) });
                }
                for (int i = 0; i < taskCount; i++) {
                    Future<Object[]> fut = completionService.take();
                    Object[] triple = fut.get();
                    // The verdict is the boxed result of test, which Cast._boolean reads back as a
                    // boolean.
                    if (Cast._boolean(triple[2])) {
                        result.put(triple[0], triple[1]);
                    }
                }
            } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                throw new Struct.InvalidReturnTypeForStructFilterException();
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                Throwable cause = t instanceof ExecutionException ? t.getCause() : t;
                throw new coldfusion.util.RuntimeWrapper(cause);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        } else if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                for (int index = 0; index < s.size(); index++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult callableResult = (CallableResult) res;
                    try {
                    // A null result is rejected before printOutput runs, so that task's captured
                    // output is not printed.
                    if (callableResult.getResult() == null) {
                        throw new Struct.InvalidReturnTypeForStructFilterException();
                    }
                    ParallelCallUtil.printOutput(callableResult.getOutput(), udfMethod.getOutput());
                    if (Cast._boolean(callableResult.getResult())) {
                        // Key and value are taken from the CallableResult, not read again from s.
                        result.put(callableResult.getKey(), callableResult.getValue());
                    }
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw new Struct.InvalidReturnTypeForStructFilterException();
                    }
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported callback type: " + callback.getClass().getName());
        }

        return result;
    }

    /**
     * Direct lookup by key. A missing key and a key mapped to null look the same here and both
     * throw IllegalStructAccessException naming key.
     */
    public static Object StructFind(Map s, String key) {
        Object val = s.get(key);
        if (val == null) {
            throw new coldfusion.runtime.IllegalStructAccessException(key);
        }
        return val;
    }

    /**
     * Overloaded find: a String callback is a key lookup; a BiPredicate or UDFMethod returns the
     * value of the first entry, in iteration order, that passes, and null when none passes or s is
     * empty. Any other callback is converted with Cast._String and looked up as a key.
     */
    public static Object StructFind(Map s, Object callback) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        if (callback instanceof String) {
            // The String case comes before the empty check, so looking up a key in an empty struct
            // still throws instead of returning null.
            return StructFind(s, (String) callback);
        }

        if (s.isEmpty()) {
            return null;
        }

        if (callback instanceof java.util.function.BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                try {
                    if (biPredicate.test(e.getKey(), e.getValue())) {
                        // Returns on the first match, so later entries are never tested.
                        return e.getValue();
                    }
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return null;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            Object[] args = {null, null, s};
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                String key = (String) e.getKey();
                Object value = e.getValue();
                try {
                    args[0] = key;
                    args[1] = value;
                    // A null UDF return is rejected with InvalidReturnTypeForStructFindException
                    // rather than read as false.
                    Object retVal = CFPage._invokeUDF(udf, callbackName, cfpage, args);
                    if (retVal == null) {
                        throw new InvalidReturnTypeForStructFindException();
                    }
                    if (Cast._boolean(retVal)) {
                        return value;
                    }
                } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForStructFindException();
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return null;
        }

        try {
            // Fallback for every other callback type: its string form is looked up as a key, and
            // any Exception from the conversion or the lookup surfaces as an
            // unsupported-callback-type error.
            return StructFind(s, Cast._String(callback));
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    "Unsupported callback type: " + callback.getClass().getName());
        }
    }

    /**
     * Parallel find: returns the value from the first task to complete with a match, which need
     * not be the first matching entry in iteration order, so with several matches the answer can
     * vary between runs. Returning early leaves the finally block to shut the pool down and
     * interrupt tasks still running.
     */
    public static Object StructFind(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        if (callback instanceof String) {
            return StructFind(s, (String) callback);
        }
        if (s.isEmpty()) {
            return null;
        }

        if (callback instanceof java.util.function.BiPredicate) {
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Object> completionService = new ExecutorCompletionService<>(executor);
                int taskCount = s.size();
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    Object key = e.getKey();
                    Object value = e.getValue();
                    // A task yields the entry's value on a match and null otherwise, so an entry
                    // whose value is null cannot be reported as found here.
                    completionService
                            .submit((Callable<Object>) () -> (biPredicate.test(key, value) ? value : null));
                }
                for (int i = 0; i < taskCount; i++) {
                    Future<Object> f = completionService.take();
                    Object val = f.get();
                    if (val != null) {
                        return val;
                    }
                }
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                Throwable cause = t instanceof ExecutionException ? t.getCause() : t;
                throw new coldfusion.util.RuntimeWrapper(cause);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return null;
        }

        if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                for (int index = 0; index < s.size(); index++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult result = (CallableResult) res;
                    try {
                    // A null UDF result ends the call with the find-specific error before that
                    // task's output is printed.
                    if (result.getResult() == null) {
                        throw new InvalidReturnTypeForStructFindException();
                    }
                    ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
                    if (Cast._boolean(result.getResult())) {
                        // Returns the value carried in the CallableResult of the first completed
                        // match.
                        return result.getValue();
                    }
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw new InvalidReturnTypeForStructFindException();
                    }
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return null;
        }

        throw new IllegalArgumentException("Unsupported callback type: " + callback.getClass().getName());
    }

    /**
     * Answers true as soon as one entry passes, testing in iteration order and skipping the rest;
     * an empty struct or no passing entry gives false.
     */
    public static boolean StructSome(Map s, Object callback) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        if (s.isEmpty()) {
            return false;
        }

        if (callback instanceof java.util.function.BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                try {
                    if (biPredicate.test(e.getKey(), e.getValue())) {
                        return true;
                    }
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return false;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            Object[] args = {null, null, s};
            for (Object entryObj : s.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                try {
                    args[0] = entry.getKey();
                    args[1] = entry.getValue();
                    Object retVal = CFPage._invokeUDF(udf, callbackName, cfpage, args);
                    if (retVal == null) {
                        // A null UDF return ends the call with
                        // InvalidReturnTypeForStructSomeException instead of counting as false.
                        throw new InvalidReturnTypeForStructSomeException();
                    }
                    if (Cast._boolean(retVal)) {
                        return true;
                    }
                } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForStructSomeException();
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return false;
        }

        throw new IllegalArgumentException(
                "Callback must be a UDFMethod or BiPredicate, got: " + callback.getClass().getName());
    }

    /**
     * Parallel some: every entry is submitted before any result is read, and the first completed
     * true result ends the wait, after which shutdownNow interrupts the remaining tasks. False is
     * returned only after every task has finished with false.
     */
    public static boolean StructSome(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        if (s.isEmpty()) {
            return false;
        }

        if (callback instanceof BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executor);
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    // This task captures the entry object and reads key and value on the worker
                    // thread.
                    completionService.submit(() -> biPredicate.test(e.getKey(), e.getValue()));
                }
                for (int i = 0; i < s.size(); i++) {
                    Future<Boolean> f = completionService.take();
                    if (Boolean.TRUE.equals(f.get())) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                throw new coldfusion.util.RuntimeWrapper(t instanceof ExecutionException ? t.getCause() : t);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return false;
        }

        if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                for (int index = 0; index < s.size(); index++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult result = (CallableResult) res;
                    try {
                    // A null UDF result ends the call with the some-specific error before that
                    // task's output is printed.
                    if (result.getResult() == null) {
                        throw new InvalidReturnTypeForStructSomeException();
                    }
                    ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
                    if (Cast._boolean(result.getResult())) {
                        return true;
                    }
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw new InvalidReturnTypeForStructSomeException();
                    }
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return false;
        }

        throw new IllegalArgumentException(
                "Unsupported callback type: " + callback.getClass().getName());
    }

    /**
     * Answers true when every entry passes and stops at the first entry that fails; an empty
     * struct gives true without checking the callback's type.
     */
    public static boolean StructEvery(Map s, Object callback) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        if (s.isEmpty()) {
            return true;
        }

        if (callback instanceof java.util.function.BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            for (Object entryObj : s.entrySet()) {
                Map.Entry e = (Map.Entry) entryObj;
                try {
                    if (!biPredicate.test(e.getKey(), e.getValue())) {
                        return false;
                    }
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return true;
        }

        if (callback instanceof UDFMethod) {
            UDFMethod udf = (UDFMethod) callback;
            CFPage cfpage = (CFPage) FusionContext.getCurrent().pageContext.getPage();
            String callbackName = udf.getName();
            Object[] args = {null, null, s};
            for (Object entryObj : s.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                try {
                    args[0] = entry.getKey();
                    args[1] = entry.getValue();
                    Object retVal = CFPage._invokeUDF(udf, callbackName, cfpage, args);
                    // A null UDF return is an invalid-return-type error, not a failed test.
                    if (retVal == null) {
                        throw new InvalidReturnTypeForStructEveryException();
                    }
                    if (!Cast._boolean(retVal)) {
                        return false;
                    }
                } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                    throw new InvalidReturnTypeForStructEveryException();
                } catch (Throwable t) {
                    if (t instanceof NeoException) {
                        throw (NeoException) t;
                    }
                    throw new coldfusion.util.RuntimeWrapper(t);
                }
            }
            return true;
        }

        throw new IllegalArgumentException(
                "Callback must be a UDFMethod or BiPredicate, got: " + callback.getClass().getName());
    }

    /**
     * Parallel every: the first completed false result returns false at once and the pool is shut
     * down; true needs every task to finish with true.
     */
    public static boolean StructEvery(Map s, Object callback, int maxThreads) {
        if (s == null) {
            throw new IllegalArgumentException("struct must not be null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }

        if (s.isEmpty()) {
            return true;
        }

        if (callback instanceof BiPredicate) {
            @SuppressWarnings("unchecked")
            BiPredicate<Object, Object> biPredicate = (BiPredicate<Object, Object>) callback;
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CompletionService<Boolean> completionService = new ExecutorCompletionService<>(executor);
                for (Object entryObj : s.entrySet()) {
                    Map.Entry e = (Map.Entry) entryObj;
                    completionService.submit(() -> biPredicate.test(e.getKey(), e.getValue()));
                }
                for (int i = 0; i < s.size(); i++) {
                    Future<Boolean> f = completionService.take();
                    Boolean res = f.get();
                    if (res == null) {
                        throw new InvalidReturnTypeForStructEveryException();
                    }
                    if (!res) {
                        return false;
                    }
                }
            } catch (Throwable t) {
                if (t instanceof NeoException) {
                    throw (NeoException) t;
                }
                throw new coldfusion.util.RuntimeWrapper(t instanceof ExecutionException ? t.getCause() : t);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return true;
        }

        if (callback instanceof UDFMethod) {
            ExecutorService executor = null;
            try {
                executor = ParallelCallUtil.createThreadPool(maxThreads);
                CallableCompletionService completionService = new CallableCompletionService(executor);
                UDFMethod udfMethod = (UDFMethod) callback;
                ParallelCallUtil.submitCallablesForStruct(s, udfMethod, completionService);
                // The count fixed after submission bounds the take loop.
                int taskCount = s.size();
                for (int i = 0; i < taskCount; i++) {
                    @SuppressWarnings("unchecked")
                    ColdfusionFuture<Object> resFut = (ColdfusionFuture) completionService.take();
                    Object res = resFut.get();
                    CallableResult result = (CallableResult) res;
                    try {
                    if (result.getResult() == null) {
                        throw new InvalidReturnTypeForStructEveryException();
                    }
                    ParallelCallUtil.printOutput(result.getOutput(), udfMethod.getOutput());
                    if (!Cast._boolean(result.getResult())) {
                        return false;
                    }
                    } catch (Cast.BooleanConversionException | Cast.BooleanStringConversionException ex) {
                        throw new InvalidReturnTypeForStructEveryException();
                    }
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                }
                throw new coldfusion.util.RuntimeWrapper(throwable);
            } finally {
                if (executor != null) {
                    executor.shutdownNow();
                }
            }
            return true;
        }

        throw new IllegalArgumentException(
                "Unsupported callback type: " + callback.getClass().getName());
    }

    /**
     * Searches s and every struct nested in it, through struct values and through structs held in
     * arrays, for entries named key. Each hit is a new struct holding value, path and owner, where
     * owner is the map that holds the key. Scope ONE stops at the first hit and ALL collects every
     * hit, both matched ignoring case; any other scope throws InvalidSearchScopeException.
     */
    public static Array StructFindKey(Map s, String key, String scope)
    {
        return StructFindKeyRecursive(s, key, scope, "");
    }

    /**
     * path is the access path from the root so far and starts empty. A direct hit in s is recorded
     * before its entries are walked, so the holder's own match comes ahead of hits nested below
     * it.
     */
    private static Array StructFindKeyRecursive(Map s, String key, String scope, String path)
    {
        Array array = new Array();
        Object tvalue;
        int aLen, size, x;
        Map m;
        boolean stopAtFirstFind = false;
        // Scope is checked again at every level of recursion; as it never changes, only the top
        // call can fail on it.
        if (scope.equalsIgnoreCase("ONE"))
        {
            stopAtFirstFind = true;
        }
        else if (!scope.equalsIgnoreCase("ALL"))
        {
            throw new InvalidSearchScopeException(scope);
        }
        tvalue = s.get(key);
        if (tvalue != null)
        {
            m = StructNew();
            m.put("value", tvalue);
            // A name the parser accepts as a simple identifier is appended in dot notation, any
            // other in brackets with double quotes. Example: key b inside a at the root gives
            // .a.b, while a rejected name k gives ["k"].
            if (!CFMLParserBase.isValidSimpleIdentifier(key))
            {
                m.put("path", path + "[\"" + key + "\"]");
            }
            else
            {
                m.put("path", path + "." + key);
            }
            m.put("owner", s);
            array.addElement(m);
            // With scope ONE a direct hit is returned without searching nested structs.
            if (stopAtFirstFind)
            {
                return array;
            }
        }

        for (Iterator i = s.entrySet().iterator(); i.hasNext();)
        {
            Entry e = (Entry) i.next();
            String keyname = String.valueOf(e.getKey());
            Object value = e.getValue();
            // An array value, List or native Java array, is walked element by element, and each
            // struct element is searched with a 1-based index in its path: the first element of
            // items at the root gives .items[1].
            if (CFPage.IsArray(value))
            {
                aLen = CFPage.ArrayLen(value);
                for (x = 0; x < aLen; x++)
                {
                    Object aVal;
                    // Lists are read by index; any other value CFPage reports as an array is read
                    // reflectively.
                    if (value instanceof List<?>)
                    {
                        aVal = ((List<?>) value).get(x);
                    }
                    else
                    {
                        aVal = java.lang.reflect.Array.get(value, x);
                    }
                    if (IsStruct(aVal))
                    {
                        String recursePath;
                        if (!CFMLParserBase.isValidSimpleIdentifier(keyname))
                        {
                            recursePath = path + "[\"" + keyname + "\"][" + (x + 1) + "]";
                        }
                        else
                        {
                            recursePath = path + "." + keyname + "[" + (x + 1) + "]";
                        }
                        // Hits from deeper levels already carry their full path, so they are
                        // appended unchanged.
                        Array deeper = StructFindKeyRecursive((Map) aVal, key, scope, recursePath);
                        size = deeper.size();
                        for (int xx = 0; xx < size; xx++)
                        {
                            array.addElement(deeper.get(xx));
                            // Deeper calls with ONE also stop at their first hit, so here deeper
                            // holds at most one entry and the first one returns.
                            if (stopAtFirstFind)
                            {
                                return array;
                            }
                        }
                    }
                }
            }
            // Tested independently of the array case, so a value is searched as a struct whenever
            // IsStruct accepts it, whether or not it was also walked as an array.
            if (IsStruct(value))
            {
                String recursePath;
                if (!CFMLParserBase.isValidSimpleIdentifier(keyname))
                {
                    recursePath = path + "[\"" + keyname + "\"]";
                }
                else
                {
                    recursePath = path + "." + keyname;
                }
                Array deeper = StructFindKeyRecursive((Map) value, key, scope, recursePath);
                size = deeper.size();
                for (x = 0; x < size; x++)
                {
                    array.addElement(deeper.get(x));
                    if (stopAtFirstFind)
                    {
                        return array;
                    }
                }
            }
        }
        return array;
    }

    /**
     * Searches s and nested structs, including structs inside arrays, for simple values whose text
     * equals val ignoring case. Each hit records key, path and owner; ONE and ALL behave as in
     * StructFindKey.
     */
    public static Array StructFindValue(Map s, String val, String scope)
    {
        return StructFindValueRecursive(s, val, scope, "");
    }

    /**
     * Unlike the key search, names always join the path with a dot, whatever characters they
     * contain: a value under b inside a gives .a.b.
     */
    private static Array StructFindValueRecursive (Map s, String val, String scope, String path)
    {
        Array array = new Array();
        boolean stopAtFirstFind = false;
        if (scope.equalsIgnoreCase ("ONE"))
        {
            stopAtFirstFind = true;
        }

        else if (!scope.equalsIgnoreCase ("ALL"))
        {
            throw new InvalidSearchScopeException(scope);
        }

        for (Iterator i = s.entrySet().iterator(); i.hasNext();)
        {
            Entry e = (Entry) i.next();
            String keyname = String.valueOf(e.getKey());
            Object value = e.getValue();
            // Only values CFPage treats as simple are compared, by their toString text ignoring
            // case, so ABC matches val abc. A simple match does not stop the array and struct
            // checks that follow.
            if (CFPage.IsSimpleValue(value) && value.toString().equalsIgnoreCase (val))
            {
                Map m = StructNew();
                m.put ("key", keyname);
                m.put ("path", path + "." + keyname);
                m.put ("owner", s);
                array.addElement (m);
                if (stopAtFirstFind)
                {
                    return array;
                }
            }
            if (CFPage.IsArray(value))
            {
                int aLen = 0;
                if (value.getClass().isArray())
                {
                    // Native arrays, primitive ones too, are read through reflection.
                    aLen = java.lang.reflect.Array.getLength(value);
                }
                else
                {
                    // Any other array value is read as a List below, with its length from
                    // CFPage.ArrayLen.
                    aLen = CFPage.ArrayLen(value);
                }
                for (int x = 0; x < aLen; x++)
                {
                    Object aVal = null;
                    if (value.getClass().isArray())
                    {
                        aVal = java.lang.reflect.Array.get(value, x);
                    }
                    else
                    {
                        aVal = ((List) value).get(x);
                    }
                    if (IsStruct(aVal))
                    {
                        // Array elements get 1-based indexes in the path: the first element of
                        // items under the root gives .items[1].
                        Array deeper = StructFindValueRecursive((Map) aVal, val, scope, (path + "."+keyname+"["+(x+1)+"]"));
                        int size = deeper.size();
                        for (int xx=0;xx<size;xx++)
                        {
                           array.addElement( deeper.get(xx) );
                           if (stopAtFirstFind) return array;
                        }
                    }
                }
            }
            if (IsStruct(value))
            {
                Array deeper = StructFindValueRecursive((Map) value, val, scope, (path + "."+keyname));
                int size = deeper.size();
                for (int x=0;x<size;x++)
                {
                   array.addElement( deeper.get(x) );
                   if (stopAtFirstFind) return array;
                }
            }
        }
        return array;
    }

    /**
     * Puts key unless it already exists and overwriting is off, in which case
     * StructInsertException is thrown and s is unchanged. Returns s for chaining.
     */
    public static Map StructInsert (Map s, String key, Object value, boolean allowOverwrite)
    {
        if (!allowOverwrite)
        {
                if (s.containsKey (key) == true)
                {
                        throw new StructInsertException(key);
                }
        }
        s.put (key, value);
        return s;
	}

    /**
     * A null map counts as empty.
     */
    public static boolean StructIsEmpty (Map s)
    {
        if (s != null)
        {
            return s.isEmpty();
        }
        else
        {
            return true;
        }
    }

    /**
     * Keys appear in the map's own key iteration order.
     */
    public static Array StructKeyArray (Map struct)
    {
        Iterator i = struct.keySet().iterator();
        Array array = new Array(1, struct.size());

        while (i.hasNext())
            array.addElement(i.next());
        return array;
    }

    /**
     * Values appear in values() iteration order, duplicates kept.
     */
    public static Array StructValueArray (Map struct)
    {
        Iterator i = struct.values().iterator();
        Array array = new Array(1, struct.size());

        while (i.hasNext())
            array.addElement(i.next());
        return array;
    }

    /**
     * Package-private existence test that treats null and empty-string values according to runtime
     * settings rather than trusting get alone. A null struct reports false.
     */
    static boolean StructKeyExists (Map struct, String key)
    {
        if (struct == null)
        {
            return false;
        }
        // get alone cannot tell an absent key from one mapped to null, so a null result is
        // examined further below.
        Object o = struct.get (key);
        if (o == null)
        {
            // With null preservation on, a key stored with null still counts as existing; a
            // LocalScope is asked for its Variable instead, and that variable's defined flag
            // decides.
            if (FusionContext.isPreserveNullValues())
            {
                boolean hasKey = struct.containsKey(key);
                if(hasKey && struct instanceof LocalScope) {
                    Variable v = (Variable)((LocalScope)struct).getVar(key);
                    return v.defined;
                }
                else {
                    return hasKey;
                }
            }

            // With null preservation off, a null value reads as a missing key.
            return false;
        }
        else if ("".equals(o))
        {
            return struct.containsKey (key);
        }
        else
        {
            return true;
        }
    }

    /**
     * Joins the keys with commas in key-set order.
     */
    public static String StructKeyList(Map struct)
    {
        return ArrayUtil.ArrayToList(struct.keySet(), ",");
    }

    public static String StructKeyList(Map struct, String delimiter)
    {
        return ArrayUtil.ArrayToList(struct.keySet(), delimiter);
    }

    /**
     * Plain Struct, also used by the search helpers for their hit records.
     */
    public static Map StructNew()
    {
        return new Struct();
    }

    public static Map OrderedCaseSensitiveStructNew()
    {
        return new OrderedCaseSensitiveStruct();
    }

    public static Map CaseSensitiveStructNew()
    {
        return new CaseSensitiveStruct();
    }

    public static Map StructNewOrdered()
    {
        return new StructOrdered();
    }

    public static Map StructNewSorted()
    {
        return new StructSorted();
    }

    public static Map StructNewSorted(UDFMethod method)
    {
        return new StructSorted(method);
    }

    /**
     * Validates and defaults the sort options before building a StructSorted. A null or empty
     * sortType becomes text and a null or empty sortOrder becomes asc; otherwise both are matched
     * ignoring case, so NUMERIC and Desc pass while date throws InvalidStructSortTypeException and
     * up throws InvalidOrderTypeException.
     */
    public static Map StructNewSorted(String sortType, String sortOrder, boolean localeSensitive)
    {
        if (sortType == null || sortType.length() == 0)
        {
            sortType = "text";
        }
        if (!"text".equalsIgnoreCase(sortType) && !"numeric".equalsIgnoreCase(sortType))
        {
            throw new InvalidStructSortTypeException(sortType);
        }
        if (sortOrder == null || sortOrder.length() == 0)
        {
            sortOrder = "asc";
        }
        if (!"asc".equalsIgnoreCase(sortOrder) && !"desc".equalsIgnoreCase(sortOrder))
        {
            throw new InvalidOrderTypeException(sortOrder);
        }
        return new StructSorted(sortType, sortOrder, localeSensitive);
    }

    /**
     * Returns the keys of struct ordered by their values, or by a value reached through a dotted
     * path inside each value. Keys with equal sort values are grouped: value_arr lists each
     * distinct value once and value_map maps it to its keys in iteration order; after sorting
     * value_arr the groups are emitted in that order. Example: {a:2, b:1, c:2} numeric asc gives
     * b, then a and c in the struct's iteration order.
     */
    public static Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive)
    {
        // An empty struct returns an empty Array before the path or sort type is examined.
        if (struct.isEmpty ())  return new Array();
        Array value_arr = new Array();
        Map value_map = new HashMap();
        // An empty path sorts by the values themselves, which must be simple; otherwise each value
        // must be a struct that the path is walked through.
        boolean blankPath = (path.length() == 0);
        StringTokenizer tPath = null;   //Only set if blankPath = false
        for (Iterator i = struct.entrySet().iterator(); i.hasNext();)
        {
            Entry e = (Entry) i.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            if (blankPath)
            {
                if(CFPage.IsSimpleValue(value) == false)
                {
                    throw new StructSortValueNotSimpleException(keyname);
                }
            }
            else
            {
                // With a path, each top-level value is cast to Map, so a value that is not one
                // fails with ClassCastException.
                Map pointer = (Map) value;

                /*
                 * Drill down to the value.
                 * pointer is the struct which contains newValue.
                 */
                tPath = new StringTokenizer(path, ".");
                // Tokens are split on dots; every token but the last must lead to another Map, and
                // a missing or null one throws IllegalStructAccessException naming it. Example:
                // path x.y reads value.get("x").get("y").
                while (tPath.hasMoreTokens())
                {
                    String token = tPath.nextToken();
                    Object newValue = pointer.get(token);

                    if (newValue == null) {
                        throw new IllegalStructAccessException(token);
                    }
        
                    if (tPath.hasMoreTokens()) {
                        pointer = (Map) newValue;
                    }
                    else
                    {
                        if(CFPage.IsSimpleValue(newValue) == false)
                        {
                            throw new StructSortValueNotSimpleException(keyname);
                        }
                        // Values reached through a path are grouped and sorted by their toString
                        // text.
                        value = newValue.toString();
                    }
                }
            }

            // Verify the value is numeric.
            if (sortType.equalsIgnoreCase("numeric")) //$NON-NLS-1$
            {
                // Called only to throw on a non-numeric value; the converted number is dropped and
                // the original value is what gets grouped and sorted.
                Cast._double( value );
            }

            // Grouping through a HashMap relies on the values' equals and hashCode; equal values
            // share one Array of keys.
            Array arr = (Array)value_map.get(value);
            if (arr == null)
            {
                arr = new Array(1, 1);
                value_arr.addElement(value);
                value_map.put(value, arr);
            }
            arr.addElement(keyname);
        }
        // ArraySort orders the distinct values by the requested type and order; keys then follow
        // the position of their value.
        ArrayUtil.ArraySort(value_arr, sortType, sortOrder, localeSensitive);
        Array result_arr = new Array();

        int size = value_arr.size();
        for (int x = 0; x < size; x++)
        {
            Array m = (Array)value_map.get(value_arr.get(x));
            int msize = m.size();
            for(int j = 0; j < msize; j++)
            {
                result_arr.addElement( m.get(j) );
            }
        }

        return result_arr;
    }

    /**
     * Same grouping and expansion as the typed sort, but the distinct values are ordered by
     * sortFunc and no simple-value check is made. An empty struct passes through the loops and
     * yields an empty Array.
     */
    public static Array StructSort(Map struct, UDFMethod sortFunc)
    {
        Array value_arr = new Array();
        Map value_map = new HashMap();

        for (Iterator i = struct.entrySet().iterator(); i.hasNext();)
        {
            Entry e = (Entry) i.next();
            // Keys are cast to String, so a non-String key fails here.
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            Array arr = (Array)value_map.get(value);
            if (arr == null)
            {
                arr = new Array(1, 1);
                value_arr.addElement(value);
                value_map.put(value, arr);
            }
            arr.addElement(keyname);
        }

        ArrayUtil.ArraySort(value_arr, sortFunc);

        Array result_arr = new Array();
        int size = value_arr.size();
        for (int x = 0; x < size; x++)
        {
            Array m = (Array)value_map.get(value_arr.get(x));
            int msize = m.size();
            for(int j = 0; j < msize; j++)
            {
                result_arr.addElement( m.get(j) );
            }
        }

        return result_arr;
    }
    /**
     * Replaces the value of an existing key only; an absent key throws
     * IllegalStructAccessException and nothing is added.
     */
    static Map StructUpdate (Map struct, String key, Object value)
    {
        if (struct.containsKey(key) == false)
        {
            throw new IllegalStructAccessException(key);
        }
        else
        {
            struct.put (key, value);
        }
        return struct;
    }

    /**
     * Returns one new Struct per entry holding key and value, in iteration order; a null struct
     * gives an empty Array.
     */
    public static Array StructGetEntries(Map struct) {
        Array entries = new Array();

        if (struct != null) {
            for (Iterator i = struct.entrySet().iterator(); i.hasNext();) {
                Entry entry = (Entry) i.next();

                Map pair = new Struct();
                pair.put("key", entry.getKey());
                pair.put("value", entry.getValue());

                entries.addElement(pair);
            }
        }

        return entries;
    }

    /**
     * Raised when a StructSome callback returns null or a value Cast._boolean cannot convert.
     */
    public static class InvalidReturnTypeForStructSomeException extends ApplicationException {
    }

    /**
     * Raised when a UDF callback to StructFind returns null or a value Cast._boolean cannot
     * convert.
     */
    public static class InvalidReturnTypeForStructFindException extends ApplicationException {
    }

    /**
     * Raised when a StructEvery callback returns null or a value Cast._boolean cannot convert.
     */
    public static class InvalidReturnTypeForStructEveryException extends ApplicationException {
    }
}
