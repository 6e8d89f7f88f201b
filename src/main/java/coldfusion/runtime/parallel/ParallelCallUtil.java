/*
 * Runs a user-defined function once per list element, struct entry or query row, with each call
 * executed on a thread pool. Every submitting method marks the current FusionContext as a parallel
 * call and gives each task its own clone of that context and of its page context. The mark is
 * cleared once all tasks are submitted, not when they finish. Results come back either as a list
 * of Future wrappers over CompletableFuture or through a caller-supplied CompletionService. The
 * same class also bounds and builds the thread pool and prints values to the current page output.
 */
package coldfusion.runtime.parallel;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.CallableMethod;
import coldfusion.runtime.async.CallableUDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.Table;

import jakarta.servlet.jsp.JspWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All members are static, and the only value the class holds is the thread limit constant.
 */
public class ParallelCallUtil {

    /**
     * Upper bound accepted by createThreadPool, whose lower bound is 1.
     */
    public static final int MAX_THREAD_LIMIT = 50;

    /**
     * Reads the configured parallel thread count from the runtime service on each call, and this
     * method does not compare it against MAX_THREAD_LIMIT.
     */
    public static int getMaxThreadCountForParallelCalls() {
        return ServiceFactory.getRuntimeService().getMaxThreadCountForParallelCalls();
    }

    /**
     * Returns one Future per list item in list order, each already handed to the executor, and an
     * empty list gives an empty result. The callback gets the item and its 1-based position, plus
     * the whole list when passArray is true, so the third item gets (item, 3, list) or (item, 3).
     * CloneNotSupportedException comes from cloning the two contexts.
     */
    public static List<Future> submitParallelTaskForList(List list, UDFMethod func, boolean passArray, ExecutorService executor) throws CloneNotSupportedException {
        FusionContext originalFusContext = FusionContext.getCurrent();
        originalFusContext.setParallelCall(true);
        List<Future> futures = new ArrayList<>();
        Object item = null;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            // Each task gets fresh clones taken from the original context, so no task is handed
            // the request's own FusionContext or page context.
            FusionContext newFusContext = (FusionContext) originalFusContext.clone();
            NeoPageContext newPageContext = (NeoPageContext) originalFusContext.pageContext.clone();
            Object[] args = null;
            if (passArray) {
                args = new Object[] {item, (i + 1), list};
            } else {
                args = new Object[] {item, (i + 1)};
            }
            CallableUDFMethod callableUDFMethod = new CallableUDFMethod(func, null, args, newFusContext, newPageContext, RequestMonitorData.getCurrent(), true);
            // supplyAsync takes a Supplier, which cannot throw checked exceptions, so any
            // exception from call() is wrapped in CompletionException and the future completes
            // exceptionally with it.
            CompletableFuture<Object> cf = CompletableFuture.supplyAsync(() -> {
                try {
                    return callableUDFMethod.call();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, executor);
            Future futureObj = new Future(cf);
            // The wrapper keeps a reference to the callable as well as to the CompletableFuture.
            futureObj.setUdfMethodRef(callableUDFMethod);
            futures.add(futureObj);
        }
        // Cleared right after submission while tasks may still be running, since supplyAsync
        // returns without waiting.
        originalFusContext.setParallelCall(false);
        return futures;
    }

    /**
     * Follows the same pattern as the list version for query rows 1 through getRowCount, and each
     * callback gets the row as a Struct, its row number and the whole query. A query with no rows
     * submits nothing and returns an empty list. queryObj must be a Table, or the cast throws
     * ClassCastException.
     */
    public static List<Future> submitParallelTaskForQuery(Object queryObj, UDFMethod func, ExecutorService executor) throws CloneNotSupportedException {
        FusionContext originalFusContext = FusionContext.getCurrent();
        originalFusContext.setParallelCall(true);
        Table query = (Table) queryObj;
        List<Future> futures = new ArrayList<>();
        for (int i = 1; i <= query.getRowCount(); i++) {
            Struct rowData = QueryFunction.QueryGetRow(query, i);
            FusionContext newFusContext = (FusionContext) originalFusContext.clone();
            NeoPageContext newPageContext = (NeoPageContext) originalFusContext.pageContext.clone();
            CallableUDFMethod callableUDFMethod = new CallableUDFMethod(func, null, new Object[] {rowData, i, query}, newFusContext, newPageContext, RequestMonitorData.getCurrent(), true);
            CompletableFuture<Object> cf = CompletableFuture.supplyAsync(() -> {
                try {
                    return callableUDFMethod.call();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, executor);
            Future futureObj = new Future(cf);
            futureObj.setUdfMethodRef(callableUDFMethod);
            futures.add(futureObj);
        }
        originalFusContext.setParallelCall(false);
        return futures;
    }

    /**
     * Submits CallableMethod tasks to the caller's CompletionService and returns nothing. The
     * caller takes results from that service, which returns them in completion order rather than
     * list order. The callback always gets three arguments: the item, its 1-based index and the
     * list.
     */
    public static void submitCallablesForList(final List list, final UDFMethod udfMethod, final CompletionService completionService) throws CloneNotSupportedException {
        FusionContext originalFusContext = FusionContext.getCurrent();
        originalFusContext.setParallelCall(true);
        Object item = null;
        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            FusionContext newFusContext = (FusionContext) originalFusContext.clone();
            NeoPageContext newPageContext = (NeoPageContext) originalFusContext.pageContext.clone();
            CallableMethod method = new CallableMethod(udfMethod, null, new Object[] {item, i + 1, list}, newFusContext, newPageContext, RequestMonitorData.getCurrent());
            completionService.submit(method);
        }
        originalFusContext.setParallelCall(false);
    }

    /**
     * Submits one task per map entry in the map's iteration order, with the key name, the value
     * and the whole map as arguments; the key and value are also passed separately to
     * CallableMethod. Every key must be a String, because a key of any other type makes the cast
     * throw ClassCastException.
     */
    public static void submitCallablesForStruct(final Map s, final UDFMethod udfMethod, final CompletionService completionService) throws CloneNotSupportedException {
        Iterator i = s.entrySet().iterator();
        FusionContext originalFusContext = FusionContext.getCurrent();
        originalFusContext.setParallelCall(true);
        while (i.hasNext()) {
            final Map.Entry e = (Map.Entry) i.next();
            Object key = e.getKey();
            String keyname = (String) key;
            Object value = e.getValue();
            FusionContext newFusContext = (FusionContext) originalFusContext.clone();
            NeoPageContext newPageContext = (NeoPageContext) originalFusContext.pageContext.clone();
            CallableMethod method = new CallableMethod(udfMethod, null, new Object[] {keyname, value, s}, newFusContext, newPageContext, RequestMonitorData.getCurrent(), key, value);
            completionService.submit(method);
        }
        originalFusContext.setParallelCall(false);
    }

    /**
     * This is the query counterpart of submitCallablesForList, and rows are numbered from 1 to
     * match QueryGetRow, so a three-row query submits rows 1, 2 and 3.
     */
    public static void submitCallablesForQuery(Object queryObj, final UDFMethod udfMethod, final CompletionService completionService) throws CloneNotSupportedException {
        FusionContext originalFusContext = FusionContext.getCurrent();
        originalFusContext.setParallelCall(true);
        Table query = (Table) queryObj;
        for (int i = 1; i <= query.getRowCount(); i++) {
            Struct rowData = QueryFunction.QueryGetRow(query, i);
            FusionContext newFusContext = (FusionContext) originalFusContext.clone();
            NeoPageContext newPageContext = (NeoPageContext) originalFusContext.pageContext.clone();
            CallableMethod method = new CallableMethod(udfMethod, null, new Object[] {rowData, i, query}, newFusContext, newPageContext, RequestMonitorData.getCurrent());
            completionService.submit(method);
        }
        originalFusContext.setParallelCall(false);
    }

    /**
     * Submits a Callable to the given ExecutorService
     */
    public static java.util.concurrent.Future submitMetricCalculatorTask(Callable callable, ExecutorService executor) {
        // Returns the standard java.util.concurrent.Future from the executor, not the runtime
        // Future wrapper that the parallel submit methods return.
        return executor.submit(callable);
    }

    /**
     * Passes no output setting, so any non-null value is printed.
     */
    public static void printOutput(Object printMe) throws IOException {
        printOutput(printMe, null);
    }

    /**
     * Prints nothing when printMe is null, or when outputSetting is given and Cast._boolean
     * converts it to false; a null outputSetting means the value is printed.
     */
    public static void printOutput(Object printMe, String outputSetting) throws IOException {
        if (printMe == null) {
            return;
        }
        if (outputSetting != null && !Cast._boolean(outputSetting)) {
            return;
        }
        JspWriter outWriter = FusionContext.getCurrent().pageContext.getOut();
        // cfoutput mode is switched on for this print and off again after it only when the writer
        // is a CFOutput, and any other JspWriter is printed to directly.
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(true);
        }
        outWriter.print(printMe);
        if (outWriter instanceof CFOutput) {
            ((CFOutput) outWriter).cfoutput(false);
        }
    }

    /**
     * Accepts 1 to MAX_THREAD_LIMIT inclusive, so 50 is allowed while 0 or 51 throws
     * RuntimeException. The pool has exactly that many threads, made by the factory that
     * Executor.daemonThreads returns for the label cfparallel.
     */
    public static ExecutorService createThreadPool(final int maxThreadCount) throws IOException {
        if (maxThreadCount < 1 || maxThreadCount > MAX_THREAD_LIMIT) {
            throw new RuntimeException("The value of maxThreadCount must be between 1-" + MAX_THREAD_LIMIT + ".");
        }

        return Executors.newFixedThreadPool(maxThreadCount, coldfusion.runtime.async.Executor.daemonThreads("cfparallel"));
    }

}
