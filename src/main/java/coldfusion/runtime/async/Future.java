package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSrcImpl;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Future class that wraps CompletableFuture
 */
public class Future extends CompletableFuture {


    private volatile boolean hasCustomErrorHandler;
    private volatile Exception exception;
    private volatile CallableUDFMethod udfMethodRef;

    private volatile Function typeCast;
    private volatile boolean isEmptyFuture = false;
    /**
     * Read once when the class loads. It defaults to true, so empty futures block in get() unless
     * the property is set to false.
     */
    private static final boolean EMPTY_FUTURE_BLOCKING_ENABLED = Boolean.parseBoolean(System.getProperty("coldfusion.async.emptyfuture.blocking", "true"));

    
    // Default constructor
    public Future() {
        super();
    }

    private Future(boolean isEmpty){
        this.isEmptyFuture = isEmpty;
    }
    
    // Wrap CompletableFuture
    public Future(CompletableFuture<?> completable) {
        super();
        // The source's throwable is forwarded unchanged, so it may still be a CompletionException
        // wrapper.
        completable.whenComplete((result, throwable) -> {
            if (throwable != null) {
                this.completeExceptionally(throwable);
            } else {
                this.complete(result);
            }
        });
    }

    public Future(CompletableFuture<?> completable, Function typeCast) {
        this(completable);
        this.typeCast = typeCast; 
    }
    
    // Wrap Future (java.util.concurrent.Future)
    public Future(java.util.concurrent.Future<?> jucFuture) {
        super();
        // A source that is already done completes this future synchronously. Otherwise a pool
        // thread blocks in get() until the source finishes.
        if (jucFuture.isDone()) {
            try {
                this.complete(jucFuture.get());
            } catch (Throwable ex) {
                // The source's ExecutionException is stored as-is, with the real failure as its
                // cause.
                this.completeExceptionally(ex);
            }
        } else {
            // If not done, we need to complete asynchronously
            CompletableFuture.runAsync(() -> {
                try {
                    this.complete(jucFuture.get());
                } catch (Throwable ex) {
                    this.completeExceptionally(ex);
                }
            }, Executor.getInstance());
        }
    }

     public Future(java.util.concurrent.Future<?> jucFuture, Function typeCast) {
        this(jucFuture);
        this.typeCast = typeCast; 
    }

    /**
     * Chains another async call to this Future
     */
    public Future then(UDFMethod method) throws Exception {
        // If exception from previous task, short-circuit and return this future which contains exception
        if (this.isCompletedExceptionally()) {
            return this;
        }
        
        // Capture the original context at CALL TIME (before async execution starts)
        final FusionContext capturedContext = FusionContext.getCurrent();
        final NeoPageContext capturedPage = capturedContext != null ? (NeoPageContext) capturedContext.pageContext.clone() : null;
        // The flag is copied so that the returned future keeps this future's error-handler
        // setting.
        final boolean errorHandler = this.hasCustomErrorHandler;

        // This is this class's thenApplyAsync override, so the callback is also wrapped in a
        // ContextWrapper. That wrapper throws IllegalStateException at once when then() is called
        // outside a request.
        CompletableFuture<Object> cf = this.thenApplyAsync((prevResult) -> {
            try {
                // Type cast input when a type cast is configured
                Object convertedResult = Objects.nonNull(this.typeCast) ? validateAndCast(prevResult) : prevResult;
                
                // Create NEW cloned context for each then() call
                // This ensures context isolation even in chained operations
                return invokeUDFWithContext(method, new Object[] { convertedResult }, capturedContext, capturedPage, null, false);
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are wrapped and fail the
                // stage.
                throw new CompletionException(e);
            }
        }, Executor.getInstance());
        final Future result = new Future(cf);
        result.setHasCustomErrorHandler(errorHandler);
        return result;
    }

    public Future then(UDFMethod method, long timeout) throws Exception {
        // If exception from previous task, short-circuit and return this future which contains exception
        if (this.isCompletedExceptionally()) {
            return this;
        }
        
        // Capture the original context at CALL TIME (before async execution starts)
        final FusionContext capturedContext = FusionContext.getCurrent();
        final NeoPageContext capturedPage = capturedContext != null ? (NeoPageContext) capturedContext.pageContext.clone() : null;
        final boolean errorHandler = this.hasCustomErrorHandler;
        
        // The timeout is attached to callbackFuture, which is only created once this stage
        // completes. Waiting for the previous stage is therefore not timed; only the UDF run is.
        CompletableFuture<Object> cf = this.thenComposeAsync((prevResult) -> {

            // This sits outside the try, so a ClassCastException from the cast fails the composed
            // stage directly instead of being wrapped here.
            Object convertedResult = Objects.nonNull(this.typeCast) ? validateAndCast(prevResult) : prevResult;

            CompletableFuture<Object> callbackFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    // Create NEW cloned context for each then() call
                    // This ensures context isolation even in chained operations
                    return invokeUDFWithContext(method, new Object[] { convertedResult }, capturedContext, capturedPage, null, false);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, Executor.getInstance());
            
            // orTimeout only completes the future with a TimeoutException. It does not stop the
            // UDF, which keeps running on its pool thread.
            return callbackFuture.orTimeout(timeout, TimeUnit.MILLISECONDS);
    
        }, Executor.getInstance());
        
        final Future result = new Future(cf);
        result.setHasCustomErrorHandler(errorHandler);
        return result;
    }

    // Helper method to execute error handler - delegates to runAsync with existing method
    private Future executeErrorHandler(UDFMethod method, Throwable exc) throws Exception {
        return runAsync(method, new Object[] {exc}, hasCustomErrorHandler);
    }
    
    // Helper method to execute error handler with timeout - delegates to runAsync
    private Future executeErrorHandler(UDFMethod method, long timeout, Throwable exc) throws Exception {
        return runAsync(method, new Object[] {exc}, Long.valueOf(timeout), null, null, null, hasCustomErrorHandler);
    }
    
    // Handle errors in the chain
    public Future error(UDFMethod method) throws Exception {

        // If this future has already failed, the handler runs now with the stored exception as its
        // only argument.
        if(isCompletedExceptionally()){
            return executeErrorHandler(method, getRootException(resolveException()));
        }
        
        // Otherwise this future is passed as previousFuture, with isErrorHandler set to true.
        return runErrorHandler(method, this, hasCustomErrorHandler);
    }
    
    public Future error(UDFMethod method, long timeout) throws Exception {

        if(isCompletedExceptionally()){
            return executeErrorHandler(method, timeout, getRootException(resolveException()));
        }
        
        return runErrorHandler(method, this, timeout, hasCustomErrorHandler);
    }

    
    /**
     * Returns the innermost cause, for example X from ExecutionException(CompletionException(X)),
     * so callers see the UDF's own exception. A TimeoutException of orTimeout is made on its timer
     * thread, whose stack holds no page, so it takes the caller's stack (the page's line).
     */
    private Throwable getRootException(Exception ex){
        Throwable excObj = ex;
        while(excObj.getCause() != null){
            excObj = excObj.getCause();
        }
        if (excObj instanceof TimeoutException) {
            excObj.fillInStackTrace();
        }
        return excObj;
    }

    private Exception resolveException(){
        Exception ex = this.exception;
        if (ex != null) {
            return ex;
        }
        try {
            super.join();
        } catch (CancellationException | CompletionException e) {
            return e;
        }
        return null;
    }

    private Object validateAndCast(Object obj){
        try{
            return this.typeCast.apply(obj);  // Force cast to validate type
        } catch (ClassCastException ex) {
            // The failure is logged and the same ClassCastException is rethrown.
            CFLogs.APPLICATION_LOG.error(ex);
            throw ex;
        }
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // With blocking disabled, get() on an unfinished empty future throws at once instead of
        // waiting for someone to complete it.
        if(!EMPTY_FUTURE_BLOCKING_ENABLED && this.isEmptyFuture && !isDone()){
            throw new Future.TaskNotCompletedException();
        }
        try {
            Object obj =  super.get();
            return Objects.nonNull(typeCast) ? validateAndCast(obj) : obj;    
        } catch(InterruptedException ex){
            // An interruption or cancellation in the cause returns the string "Interrupted"
            // instead of throwing, and cancels this future if it is still pending.
            if(checkIfInterrupted(ex)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(ex);
            throw ex;
        } catch(ExecutionException ex){
            if(checkIfInterrupted(ex)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(ex);
            // The logged wrapper is replaced with its root cause, so the outer ExecutionException
            // wraps the UDF's exception directly.
            throw new ExecutionException(getRootException(ex));
        } catch (CancellationException cEx) {
             if(checkIfInterrupted(cEx)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(cEx);
            // Cancellation reaches callers as TaskCancelledException, an ApplicationException.
            throw new TaskCancelledException();
        }
    }

    /**
     * The timeout is in milliseconds. A TimeoutException is not caught and reaches the caller.
     */
    public Object get(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        if(!EMPTY_FUTURE_BLOCKING_ENABLED && this.isEmptyFuture && !isDone()){
            throw new Future.TaskNotCompletedException();
        }
        try { 
            Object obj = super.get(timeout, TimeUnit.MILLISECONDS);
            return Objects.nonNull(typeCast) ? validateAndCast(obj) : obj;    
        } catch(InterruptedException ex){
            if(checkIfInterrupted(ex)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(ex);
            throw ex;
        } catch(ExecutionException ex){
            if(checkIfInterrupted(ex)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(ex);
            throw new ExecutionException(getRootException(ex));
       } catch (CancellationException cEx) {
            if(checkIfInterrupted(cEx)){
                return "Interrupted";
            }
            CFLogs.APPLICATION_LOG.error(cEx);
            throw new TaskCancelledException();
        }
    }

    private boolean checkIfInterrupted(Exception ex){
         // Unwrap the cause, looking through a CompletionException
        Throwable cause = ex.getCause();
        // Only one CompletionException layer is unwrapped before checking for an interruption or
        // cancellation.
        if (cause instanceof CompletionException) {
            cause = cause.getCause();
        }
        
        // If it was interrupted or cancelled, cancel this Future (unless already finished) and report it
        if (cause instanceof InterruptedException || cause instanceof CancellationException) {
            CFLogs.APPLICATION_LOG.error("Task cancelled");
            if(this.isDone() ){
                return true;
            }
            if(this.isCancelled()){
                return true;
            }
            // Cancelling completes the future exceptionally, which fires the dependents'
            // callbacks.
            this.cancel(); // Cancel the CompletableFuture to trigger cancellation callbacks
            return true;
        }
        return false;
    }

    public boolean cancel() {
        // For CompletableFuture the interrupt flag has no effect, so a running UDF is not
        // interrupted.
        return super.cancel(true);
    }

	public Future orTimeout(long timeoutMs) {
        // This changes this future in place and returns the same instance for chaining.
        super.orTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        return this;
    }

	public Future completeOnTimeout(Object value, long timeoutMs) {
        super.completeOnTimeout(value, timeoutMs, TimeUnit.MILLISECONDS);
        return this;
    }

    // ============================================
    // ASYNC VARIANTS - Async callback methods
    // ============================================
    
    @Override
    public Future thenApplyAsync(Function fn) {
        // Async callbacks always run on Executor.getInstance(), never on the common pool. The
        // ContextWrapper captures the calling thread's context now.
        return (Future) super.thenApplyAsync(new ContextWrapper().wrap(fn), Executor.getInstance());
    }
    
    @Override
    public Future thenAcceptAsync(Consumer action) {
        return (Future) super.thenAcceptAsync(new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future thenRunAsync(Runnable action) {
        return (Future) super.thenRunAsync(new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future thenCombineAsync(CompletionStage other, BiFunction fn) {
        return (Future) super.thenCombineAsync(other, new ContextWrapper().wrap(fn), Executor.getInstance());
    }
    
    @Override
    public Future thenAcceptBothAsync(CompletionStage other, BiConsumer action) {
        return (Future) super.thenAcceptBothAsync(other, new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future runAfterBothAsync(CompletionStage other, Runnable action) {
        return (Future) super.runAfterBothAsync(other, new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future applyToEitherAsync(CompletionStage other, Function fn) {
        return (Future) super.applyToEitherAsync(other, new ContextWrapper().wrap(fn), Executor.getInstance());
    }
    
    @Override
    public Future acceptEitherAsync(CompletionStage other, Consumer action) {
        return (Future) super.acceptEitherAsync(other, new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future runAfterEitherAsync(CompletionStage other, Runnable action) {
        return (Future) super.runAfterEitherAsync(other, new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future thenComposeAsync(Function fn) {
        return (Future) super.thenComposeAsync(new ContextWrapper().wrap(fn), Executor.getInstance());
    }
    
    @Override
    public Future whenCompleteAsync(BiConsumer action) {
        return (Future) super.whenCompleteAsync(new ContextWrapper().wrap(action), Executor.getInstance());
    }
    
    @Override
    public Future handleAsync(BiFunction fn) {
        return (Future) super.handleAsync(new ContextWrapper().wrap(fn), Executor.getInstance());
    }

    @Override
    public Future exceptionallyAsync(Function fn) {
        return (Future) super.exceptionallyAsync(new ContextWrapper().wrap(fn), Executor.getInstance());
    }

    @Override
    public Future exceptionallyComposeAsync(Function fn) {
        return (Future) super.exceptionallyComposeAsync(new ContextWrapper().wrap(fn), Executor.getInstance());
    }

    // ============================================
    // NON-ASYNC VARIANTS - Same thread callbacks
    // ============================================
    
    @Override
    public Future thenApply(Function fn) {
        // Non-async callbacks run on the thread that completes the stage, or on the caller if it
        // is already complete. The wrapper clones a context only when that thread has none.
        return (Future) super.thenApply(new ContextWrapper().wrap(fn));
    }
    
    @Override
    public Future thenAccept(Consumer action) {
        return (Future) super.thenAccept(new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future thenRun(Runnable action) {
        return (Future) super.thenRun(new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future thenCompose(Function fn) {
        return (Future) super.thenCompose(new ContextWrapper().wrap(fn));
    }
    
    @Override
    public Future thenCombine(CompletionStage other, BiFunction fn) {
        return (Future) super.thenCombine(other, new ContextWrapper().wrap(fn));
    }
    
    @Override
    public Future thenAcceptBoth(CompletionStage other, BiConsumer action) {
        return (Future) super.thenAcceptBoth(other, new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future runAfterBoth(CompletionStage other, Runnable action) {
        return (Future) super.runAfterBoth(other, new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future applyToEither(CompletionStage other, Function fn) {
        return (Future) super.applyToEither(other, new ContextWrapper().wrap(fn));
    }
    
    @Override
    public Future acceptEither(CompletionStage other, Consumer action) {
        return (Future) super.acceptEither(other, new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future runAfterEither(CompletionStage other, Runnable action) {
        return (Future) super.runAfterEither(other, new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future whenComplete(BiConsumer action) {
        return (Future) super.whenComplete(new ContextWrapper().wrap(action));
    }
    
    @Override
    public Future handle(BiFunction fn) {
        return (Future) super.handle(new ContextWrapper().wrap(fn));
    }

    @Override
    public Future exceptionally(Function fn) {
        return (Future) super.exceptionally(new ContextWrapper().wrap(fn));
    }

    @Override
    public Future exceptionallyCompose(Function fn) {
        return (Future) super.exceptionallyCompose(new ContextWrapper().wrap(fn));
    }

    boolean hasCustomErrorHandler(){
        return this.hasCustomErrorHandler;
    }

    void setHasCustomErrorHandler(boolean hasCustomErrorHandler){
        this.hasCustomErrorHandler = hasCustomErrorHandler;
    }

    Exception getException(){
        return exception;
    }
    void setException(Exception exception){
        this.exception = exception;
    }

    /**
     * Initialize PageContext for async execution
     * This centralizes all code that needs to run whenever a cloned PageContext is used
     * in an async thread.
     * 
     * @param clonedContext The cloned FusionContext for the async thread
     * @param clonedPage The cloned PageContext for the async thread
     * @param originalPage The original PageContext
     * @throws CloneNotSupportedException declared for callers that clone contexts
     */
    private static void initializePageContextForAsync(FusionContext clonedContext, NeoPageContext clonedPage, NeoPageContext originalPage) throws CloneNotSupportedException
    {
        // Attach the new context and page to each other
        clonedContext.pageContext = clonedPage;
        clonedPage.setFusionContext(clonedContext);
        // Marks the clone as running on an async thread. cleanup() resets this flag.
        clonedContext.setAsyncThread(true);
        
    }

    /**
     * Creates an incomplete Future for completion by the caller.
     */
    @Override
    public Future newIncompleteFuture() {
        // CompletableFuture builds every dependent stage through this method, so the (Future)
        // casts in the overrides below depend on it returning a Future. Dependent stages start
        // with no typeCast and with hasCustomErrorHandler false.
        return new Future();
    }

    @Override
    public boolean completeExceptionally(Throwable ex){
        // Record the exception before the super call makes isCompletedExceptionally() true, so a
        // concurrent error() that sees the failed state also finds the exception to pass to its
        // handler. A Throwable that is not an Exception is wrapped in a RuntimeException.
        exception = (ex instanceof Exception) ? (Exception)(ex) : new RuntimeException(ex);
        return super.completeExceptionally(ex);
    }
    
    /**
     * Exception thrown when get() is called on a task without blocking enabled and the task is not completed
     */
    public static class TaskNotCompletedException extends ApplicationException {
        TaskNotCompletedException() {
        }
    }
    
    /**
     * Exception thrown when get() is called on a cancelled task
     */
    public static class TaskCancelledException extends ApplicationException {
        TaskCancelledException() {
        }
    }

    public CallableUDFMethod getUdfMethodRef() {
        return this.udfMethodRef;
    }

    public void setUdfMethodRef(final CallableUDFMethod udfMethodRef) {
        this.udfMethodRef = udfMethodRef;
    }

    private static Future[] listToFutureArray(final List<?> futures, String methodName) {
        
        // A null or empty list gives an empty array, and the callers turn that into a future
        // already completed with null.
        if (futures == null || futures.isEmpty()) {
            return new Future[0];
        }
        
        final Future[] futuresArray = new Future[futures.size()];
        
        for (int i = 0; i < futures.size(); i++) {
            Object element = futures.get(i);
            
            // Validate that the element is a Future
            if (element == null) {
                // Positions in the message count from 1.
                throw new IllegalArgumentException(methodName + " requires an array of Future objects. Element at position " + (i + 1) + " is null.");
            }
            
            if (!(element instanceof Future)) {
                throw new IllegalArgumentException(methodName + " requires an array of Future objects. Element at position " + (i + 1) + " is of type " + element.getClass().getName() + " instead of coldfusion.runtime.async.Future.");
            }
            
            futuresArray[i] = (Future) element;
        }
        
        return futuresArray;
    }
    
    /**
     * Returns a Future that completes when all of the given futures complete.
     * 
     * @param futures List of futures to wait for
     * @return Future that completes once all given futures have completed
     * @throws IllegalArgumentException if any element in the array is not a Future
     */
    public static Future allOf(final List<?> futures) {
        
        final Future[] futureArray = listToFutureArray(futures, "asyncAllOf");
        
        // Handle empty array case - return a completed future immediately
        if (futureArray == null || futureArray.length == 0) {
            // CompletableFuture.allOf with no arguments would complete anyway. This branch makes
            // the empty case explicit and keeps both methods the same.
            return new Future(CompletableFuture.completedFuture(null));
        }
        
        // The result value is null. Callers read each input future for its own value.
        return new Future(CompletableFuture.allOf(futureArray));
    }
    
    /**
     * Returns a Future that completes when any one of the given futures completes.
     * The Future completes with the result of the first future that completes.
     * 
     * @param futures List of futures to wait for
     * @return Future containing the result of the first completed future
     * @throws IllegalArgumentException if any element in the array is not a Future
     */
    public static Future anyOf(final List<?> futures) {
        
        final Future[] futureArray = listToFutureArray(futures, "asyncAnyOf");
        
        // Handle empty array case - return a completed future immediately
        if (futureArray == null || futureArray.length == 0) {
            // CompletableFuture.anyOf with no arguments never completes, so an empty list returns
            // a future already completed with null.
            return new Future(CompletableFuture.completedFuture(null));
        }
        
        // The first input to finish decides the result. If that input failed, this future fails
        // too.
        return new Future(CompletableFuture.anyOf(futureArray));
    }

    public static Future runAsync(final UDFMethod method, final Object[] arguments, Long timeout, FusionContext capturedContext, NeoPageContext capturedPage, Future previousFuture, final boolean hasCustomErrorHandler) throws Exception {
        return executeAsync(method, arguments, timeout, capturedContext, capturedPage, previousFuture, hasCustomErrorHandler, false);
    }

    // =========================================
    // PUBLIC API METHODS
    // =========================================

    // Simple runAsync(method, args)
    public static Future runAsync(final UDFMethod method, final Object[] arguments, final boolean hasCustomErrorHandler) throws Exception {
        return runAsync(method, arguments, null, null, null, null, hasCustomErrorHandler);
    }

    // runAsync(method, timeout)
    public static Future runAsync(final UDFMethod method, final long timeout, final boolean hasCustomErrorHandler) throws Exception {
        return runAsync(method, new Object[0], Long.valueOf(timeout), null, null, null, hasCustomErrorHandler);
    }

    // runAsync(method, prevExecutionFuture)
    public static Future runAsync(final UDFMethod method, final Future prevExecutionFuture, final boolean hasCustomErrorHandler) throws Exception {
        return runAsync(method, new Object[0], null, null, null, prevExecutionFuture, hasCustomErrorHandler);
    }

    public static Future runAsync(){
        // An empty future has no task. It completes only when a caller completes it, and get() on
        // it follows EMPTY_FUTURE_BLOCKING_ENABLED.
        return new Future(true);
    }

    public static <T> Future runAsyncCallable(Callable<T> callable, ExecutorService executor) {
        CompletableFuture<Object> cf = CompletableFuture.supplyAsync(() -> {
            try {
                return callable.call();
            } catch (Throwable ex) {
                // Any Throwable, checked or not, is wrapped so that it fails the returned future.
                throw new CompletionException(ex);
            }
        }, executor);
        return new Future(cf);
    }

    public static <T> Future runAsyncCallable(Callable<T> callable) {
        return runAsyncCallable(callable, Executor.getInstance());
    }

    public static Future runErrorHandler(final UDFMethod errorHandler, final Future previousFuture, final boolean hasCustomErrorHandler) throws Exception {
        return executeAsync(errorHandler, new Object[0], null, null, null, previousFuture, hasCustomErrorHandler, true);
    }

    public static Future runErrorHandler(final UDFMethod errorHandler,final Future previousFuture, long timeout, final boolean hasCustomErrorHandler) throws Exception {
        return executeAsync(errorHandler, new Object[0], timeout, null, null, previousFuture, hasCustomErrorHandler, true);
    }

    // ===========================================
    // STATIC HELPER METHODS
    // ===========================================

    /**
     * Inner class that wraps callbacks to ensure FusionContext is properly set.
     * This encapsulates all the context propagation logic.
     * Handles cleanup for threads from thread pools.
     */
    private static class ContextWrapper {
        private final FusionContext capturedFusionContext;
        private final NeoPageContext capturedPageContext;
        private FusionContext clonedFusionContext;
        private NeoPageContext clonedPageContext;
        private volatile boolean wasCloned = false;
        
        /**
         * The context is captured on the thread that registers the callback, not the one that
         * later runs it, because pool threads carry no request context.
         */
        private ContextWrapper() {
            FusionContext originalContext = FusionContext.getCurrent();
            if (originalContext != null && originalContext.pageContext != null) {
                this.capturedFusionContext = originalContext;
                this.capturedPageContext = originalContext.pageContext;
            } else {
                throw new IllegalStateException("Cannot capture context outside of a request.");
            }
            
        }
        
        /**
         * Wraps a Runnable callback
         */
        Runnable wrap(Runnable fn) {
            return (() -> {
                boolean contextWasSet = setupAsyncContext();
                try {
                    fn.run();
                } finally {
                    // cleanup runs only when this invocation installed the context itself, so a
                    // caller's own context is never cleared.
                    if (contextWasSet && wasCloned) {
                        cleanup();
                    }
                }
            });
        }
        
        /**
         * Wraps a Function callback
         */
        <T, R> Function<T, R> wrap(Function<T, R> fn) {
            return ((t) -> {
                boolean contextWasSet = setupAsyncContext();
                try {
                    return fn.apply(t);
                } finally {
                    if (contextWasSet && wasCloned) {
                        cleanup();
                    }
                }
            });
        }
        
        /**
         * Wraps a BiFunction callback
         */
        <T, U, R> BiFunction<T, U, R> wrap(BiFunction<T, U, R> fn) {
            return ((t, u) -> {
                boolean contextWasSet = setupAsyncContext();
                try {
                    return fn.apply(t, u);
                } finally {
                    if (contextWasSet && wasCloned) {
                        cleanup();
                    }
                }
            });
        }
        
        /**
         * Wraps a Consumer callback
         */
        <T> Consumer<T> wrap(Consumer<T> fn) {
            return ((t) -> {
                boolean contextWasSet = setupAsyncContext();
                try {
                    fn.accept(t);
                } finally {
                    if (contextWasSet && wasCloned) {
                        cleanup();
                    }
                }
            });
        }
        
        /**
         * Wraps a BiConsumer callback
         */
        <T, U> BiConsumer<T, U> wrap(BiConsumer<T, U> fn) {
            return ((t, u) -> {
                boolean contextWasSet = setupAsyncContext();
                try {
                    fn.accept(t, u);
                } finally {
                    if (contextWasSet && wasCloned) {
                        cleanup();
                    }
                }
            });
        }
        
        /**
         * Sets up async context by cloning captured context
         * Creates a clone per CALLBACK EXECUTION to ensure thread safety.
         * 
         * @return true if context was newly set, false if it was already set
         */
        private boolean setupAsyncContext() {
            FusionContext currentContext = FusionContext.getCurrent();
            // The context is cloned only when this thread has none. On a request thread, or where
            // the callback runs inline, the existing context is reused and cleanup is skipped.
            if (currentContext == null) {
                try {
                    // Clone the captured context per callback execution for thread safety
                    clonedFusionContext = (FusionContext) capturedFusionContext.clone();
                    clonedPageContext = (NeoPageContext) capturedPageContext.clone();
                    
                    // Mark that we cloned, so we need to clean up
                    wasCloned = true;
                    
                    // Bind the cloned context to this thread
                    FusionContext.setCurrent(clonedFusionContext);
                    
                    // Initialize PageContext for async execution
                    Future.initializePageContextForAsync(clonedFusionContext, clonedPageContext, capturedPageContext);
                    return true;
                } catch (CloneNotSupportedException e) {
                    // Try to clear context even if cloning failed
                    try {
                        FusionContext.setCurrent(null);
                    } catch (Throwable t) {
                        CFLogs.APPLICATION_LOG.error(t.getMessage());
                    }
                    // The thread-local is cleared before throwing, so a pool thread is not left
                    // holding a half-set context. The CompletionException fails the dependent
                    // stage.
                    throw new CompletionException("Failed to initialize context", e);
                }
            }
            return false; // Already set
        }
        
        /**
         * Cleans up thread resources for the cloned context
         */
        private void cleanup() {
            // Each step has its own try, so one failure cannot skip clearing the thread-local. If
            // a context were left on a reused pool thread, setupAsyncContext would find it and
            // skip cloning for the next callback.
            if (!wasCloned) {
                return; // Nothing to clean up if we didn't clone
            }
            
            // Try to end monitoring if enabled
            try {
                MonitoringService monitoringService = ServiceFactory.getMonitoringService();
                if (monitoringService != null && monitoringService.isMonitoringEnabled()) {
                    RequestMonitorEventProcessor.onThreadEnd(clonedPageContext);
                }
            } catch (Throwable e) {
                CFLogs.APPLICATION_LOG.error(e.getMessage());
            }
            
            // Clear SQL proxy if any
            try {
                DataSrcImpl.clearSqlProxy();
            } catch (Throwable e) {
                CFLogs.APPLICATION_LOG.error(e.getMessage());
            }
            
            // Clear the async thread flag on the cloned context
            try {
                if (clonedFusionContext != null) {
                    clonedFusionContext.setAsyncThread(false);
                }
            } catch (Throwable e) {
                CFLogs.APPLICATION_LOG.error(e.getMessage());
            }
            
            // Clear context from thread local
            try {
                FusionContext.setCurrent(null);
            } catch (Throwable e) {
                CFLogs.APPLICATION_LOG.error(e.getMessage());
            }
            
            // Clear references to help GC
            clonedFusionContext = null;
            clonedPageContext = null;
        }
    }

    /**
     * Invokes a UDF with context setup - delegates to CallableUDFMethod for proper flag handling
     * Context capture and cloning happens HERE, at async execution time.
     * 
     * @param method The UDF to execute
     * @param arguments The arguments for the UDF
     * @param capturedContext The previously captured context (can be null - will capture if needed)
     * @param capturedPage The previously captured page context (can be null - will capture if needed)
     * @param previousFuture The previous Future in the chain (for accessing previous results)
     * @param isErrorHandler Whether this is an error handler execution
     * @return The result of the UDF execution
     */
    private static Object invokeUDFWithContext(final UDFMethod method, final Object[] arguments,
            FusionContext capturedContext, NeoPageContext capturedPage, 
            Future previousFuture, final boolean isErrorHandler) throws Exception {
        
        // A context is needed here, either passed in or current on the executing thread. Without
        // one this throws a NullPointerException.
        final FusionContext originalContext = capturedContext != null ? capturedContext : FusionContext.getCurrent(); 
        final NeoPageContext originalPage = capturedPage != null ? capturedPage : originalContext.pageContext;

        // Both contexts are cloned again for each UDF call, so concurrent tasks never share a
        // FusionContext or page context.
        final FusionContext newContext = (FusionContext) originalContext.clone();
        final NeoPageContext newPage = (NeoPageContext) originalPage.clone();
        // This is read on the executing thread, not the thread that scheduled the task.
        final RequestMonitorData rmd = RequestMonitorData.getCurrent();

        final CallableUDFMethod callable = new CallableUDFMethod(
                method, previousFuture, arguments != null ? arguments : new Object[0], 
                newContext, newPage, rmd, isErrorHandler, false);
        return callable.call();

    }

    private static Future executeAsync(final UDFMethod method, final Object[] arguments, Long timeout,  FusionContext capturedContext, 
                                    NeoPageContext capturedPage, Future previousFuture, final boolean hasCustomErrorHandler, final boolean isErrorHandler) throws Exception {
        Future futureObj = null;
        try {
            // The context is resolved on the calling thread before supplyAsync, because the pool
            // thread that runs the task has no current context.
            final FusionContext finalContext = capturedContext != null ? capturedContext : FusionContext.getCurrent();
            final NeoPageContext finalPage = capturedPage != null ? capturedPage : (NeoPageContext) finalContext.pageContext.clone();

            CompletableFuture<Object> cf = CompletableFuture.supplyAsync(() -> {
                try {
                    return invokeUDFWithContext(method, arguments, finalContext, finalPage, previousFuture, isErrorHandler);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }, Executor.getInstance());
                
            if(timeout != null){
                // The timeout clock starts at submission, so it covers time spent queued on the
                // executor as well as the run.
                cf = cf.orTimeout(timeout, TimeUnit.MILLISECONDS);
            }
            
            futureObj =  new Future(cf);
            futureObj.setHasCustomErrorHandler(hasCustomErrorHandler);
            return futureObj;           
        } catch (Exception e) {
            if(futureObj != null){
                futureObj.cancel();
            }
            CFLogs.APPLICATION_LOG.error(e);
            return buildErrorFuture(e.getMessage(), hasCustomErrorHandler, e);
        }
    }

    private static Future buildErrorFuture(String errorMessage, boolean hasCustomErrorHandler, Exception exception) throws Exception{

        // Without a custom error handler, scheduling failures are rethrown to the caller. With
        // one, a failed Future is returned so that error() sees isCompletedExceptionally() and the
        // stored exception.
        if (!hasCustomErrorHandler) {
            throw exception;
         }
        CFLogs.APPLICATION_LOG.debug("Async error with custom handler: " + errorMessage, exception);
        Future errorFuture = new Future();
        errorFuture.setHasCustomErrorHandler(hasCustomErrorHandler);
        errorFuture.completeExceptionally(exception);
        return errorFuture;
    }
}
