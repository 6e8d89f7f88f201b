/*
 * Runs a user-defined function on a worker thread as a Callable. It binds the request's
 * FusionContext and page context to that thread, clones the current page, and invokes the function
 * either normally or as an error handler for an earlier Future. A normal task takes the earlier
 * Future's result as its sole argument when one is chained. An error-handler task first waits on
 * the earlier Future and runs its function only if that wait throws. call() nulls the context
 * fields in its finally block, so getFusContext() and getPageContext() return null once it
 * finishes.
 */
package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.MonitoringService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.DataSrcImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class CallableUDFMethod implements Callable<Object> {

	private UDFMethod method;
	private FusionContext fusContext;
	private Object[] arguments;
	private NeoPageContext pageContext;
	/**
	 * Set for chained stages: its value replaces the arguments of a normal task, and its failure
	 * triggers an error-handler task.
	 */
	private Future prevExecutionFuture;
	/**
	 * When true, call() invokes the method only if prevExecutionFuture.get() throws, passing the
	 * failure as the single argument.
	 */
	private boolean isErrorHandler;
	private RequestMonitorData parentRmd;
	/**
	 * Assigned at the start of call(), so it is zero before the task runs and getElapsedTime()
	 * then returns the full current epoch milliseconds.
	 */
	private long startTime;
	/**
	 * Stays null unless bufferOutput is true and the function returned normally.
	 */
	private String output;
	/**
	 * The worker thread running call(); null until the task starts.
	 */
	private Thread thread;
	private boolean bufferOutput;
	
	public CallableUDFMethod(UDFMethod method, Object[] arguments, FusionContext fcontext, NeoPageContext pageContext,RequestMonitorData parentRmd)
	{
		this.method = method;
		this.fusContext = fcontext;
		this.arguments = arguments;
		this.pageContext = pageContext;
		this.parentRmd=parentRmd;
	}
	
	// Constructor for runAsync calls chained together with then()
	public CallableUDFMethod(UDFMethod method, Future prevExecutionFuture, Object[] arguments, FusionContext fcontext, NeoPageContext pageContext,RequestMonitorData parentRmd)
	{
		this.method = method;
		this.fusContext = fcontext;
		this.arguments = arguments;
		this.pageContext = pageContext;
		this.prevExecutionFuture=prevExecutionFuture;
		this.parentRmd=parentRmd;  
		
	}

	/**
	 * Chained-stage constructor that also tells call() to capture the page output after a
	 * successful run.
	 */
	public CallableUDFMethod(UDFMethod method, Future prevExecutionFuture, Object[] arguments, FusionContext fcontext, NeoPageContext pageContext,RequestMonitorData parentRmd,boolean bufferOutput)
	{
		this(method,prevExecutionFuture,arguments,fcontext,pageContext,parentRmd);
		this.bufferOutput=bufferOutput; 
	}
	
	/**
	 * With isErrorHandler true, the supplied arguments are replaced by the caught exception before
	 * the handler runs.
	 */
	public CallableUDFMethod(UDFMethod method, Future prevExecutionFuture, Object[] arguments, FusionContext fcontext, NeoPageContext pageContext,RequestMonitorData parentRmd, boolean isErrorHandler,boolean bufferOutput)
	{
		this.method = method;
		this.fusContext = fcontext;
		this.arguments = arguments;
		this.pageContext = pageContext;
		this.prevExecutionFuture=prevExecutionFuture;
		this.isErrorHandler=isErrorHandler;
		this.bufferOutput=bufferOutput;
		this.parentRmd=parentRmd;

	}
	
	/**
	 * No arguments array here: arguments stays null until call() fills it from
	 * prevExecutionFuture.
	 */
	public CallableUDFMethod(UDFMethod method, Future prevExecutionFuture, FusionContext fcontext, NeoPageContext pageContext,RequestMonitorData parentRmd)
	{
		this.method = method;
		this.fusContext = fcontext;
		this.pageContext = pageContext;
		this.prevExecutionFuture=prevExecutionFuture;
		this.parentRmd=parentRmd;
	}
	
	/**
	 * Error-handler variant without buffering; the boolean comes before parentRmd here, unlike the
	 * constructor above.
	 */
	public CallableUDFMethod(UDFMethod method, Future prevExecutionFuture, FusionContext fcontext, NeoPageContext pageContext, boolean isErrorHandler,RequestMonitorData parentRmd)
	{
		this.method = method;
		this.fusContext = fcontext;
		this.pageContext = pageContext;
		this.prevExecutionFuture=prevExecutionFuture;
		this.isErrorHandler=isErrorHandler;
		this.parentRmd=parentRmd; 
	}
	
	@Override
	public Object call() throws Exception {
		// Recorded first so elapsed time counts from the moment the worker picks up the task.
		this.startTime=System.currentTimeMillis();
		try {
			MonitoringService monitoringService=(MonitoringService) ServiceFactory.getMonitoringService();
			thread=Thread.currentThread();
			// Registers this task under the worker thread's name, and the thread itself, in the
			// shared FusionContext.
			fusContext.putUserThreadTask(Thread.currentThread().getName(),this);
			fusContext.putUserThreadName(thread,Thread.currentThread().getName());
			// Thread-start events are raised only for tasks created with a parent
			// RequestMonitorData.
			if(monitoringService!=null && monitoringService.isMonitoringEnabled() && parentRmd!=null){
				 RequestMonitorEventProcessor.onCallableThreadStart(this);
			}
			if (isErrorHandler == false) {
				FusionContext.setCurrent(fusContext);
				fusContext.pageContext = this.pageContext;
				this.pageContext.setFusionContext(fusContext);
				// The function runs against a clone of the request's page; the clone and this page
				// context are then pointed at each other before the context is initialised with
				// the clone.
				CFPage page = (CFPage) ((CFPage)fusContext.pageContext.getPage())._clone();
				page.pageContext = this.pageContext;
				this.pageContext.setPage(page);
				this.pageContext.initializeWith(page, this.pageContext, this.pageContext.getVariableScope());
				fusContext.setAsyncThread(true);
				// In a then() chain this blocks until the previous stage finishes and uses its
				// result as the single argument; a failure there propagates out of call() through
				// the outer catch.
				if(prevExecutionFuture!=null){
					this.arguments=new Object[] {prevExecutionFuture.get()};
				}
				Object result=method.invoke(null,refactorAnonymousClosureName(method,monitoringService), page, this.arguments, fusContext);
				if(this.bufferOutput){
					// A missing output buffer yields an empty string instead of reading output.
					this.output = pageContext.getCFOutput().getBuffer()==null?"":pageContext.getOutput(true);	
				}
				return result;
			}

			else {
				Object result;
				try {
					// A successful previous stage passes straight through and the handler function
					// is never called.
					return this.prevExecutionFuture.get();
				} catch (Exception e) {
					try {
						FusionContext.setCurrent(fusContext);
						fusContext.pageContext = this.pageContext;
						this.pageContext.setFusionContext(fusContext);
						CFPage page = (CFPage) ((CFPage)fusContext.pageContext.getPage())._clone();
						page.pageContext = this.pageContext;
						this.pageContext.setPage(page);
						this.pageContext.initializeWith(page, this.pageContext, this.pageContext.getVariableScope());
						fusContext.setAsyncThread(true);
						// Catch the promise and execute error handler
						this.arguments=new Object[] {e instanceof ExecutionException ? e.getCause() : e};
						result = method.invoke(null,refactorAnonymousClosureName(method,monitoringService), page, this.arguments, fusContext);
						if(this.bufferOutput){
							this.output = pageContext.getOutput(true);	
						}	
					} catch (Throwable t) {
						CFLogs.APPLICATION_LOG.error(t);
						throw (Exception) t;
					}
				}
				return result;
			}
		} catch (Throwable e) {
			// On an interrupted worker the flag is cleared and the logged, rethrown exception is
			// replaced by an InterruptedException.
			if (Thread.currentThread().isInterrupted()) {
				Thread.interrupted(); // Clears interrupted status!
				e = new InterruptedException("Interrupted");
			}
			CFLogs.APPLICATION_LOG.error(e);
			throw (Exception) e;
		} finally {
			// Runs on success and failure alike; the thread-end event fires whenever monitoring is
			// on, even without a parent RequestMonitorData.
			MonitoringService monitoringService=(MonitoringService) ServiceFactory.getMonitoringService();
			if(monitoringService!=null && monitoringService.isMonitoringEnabled() ){
				 RequestMonitorEventProcessor.onThreadEnd(this.pageContext);
			}
			
			doResourceCleanup();
			// Clearing the context fields and the thread-local current context keeps this
			// request's state off the worker thread for whatever it runs next.
			fusContext.setAsyncThread(false);
			this.pageContext = null;
			this.fusContext = null;
			FusionContext.setCurrent(null);
		}
	}
	
	private void doResourceCleanup() {
		// Cleanup errors are logged by message only, so they never replace the task's own result
		// or exception.
		try { DataSrcImpl.clearSqlProxy();} catch(Throwable e) { CFLogs.APPLICATION_LOG.error(e.getMessage()); }
	}
	
	public UDFMethod getMethod() {
		return method;
	}

	public FusionContext getFusContext() {
		return fusContext;
	}

	public Object[] getArguments() {
		return arguments;
	}
	public NeoPageContext getPageContext() {
		return pageContext;
	}

	public Future getPrevExecutionFuture() {
		return prevExecutionFuture;
	}

	public boolean isErrorHandler() {
		return isErrorHandler;
	}
	
	public RequestMonitorData getParentRmd() {
		return parentRmd;
	}

	public Thread getOwnerThread(){
		return thread;
	}
	/**
	 * Empty string until call() has started on a thread.
	 */
	public String getJavaThreadName(){
		if (getOwnerThread()!=null) {
			return getOwnerThread().getName();
		}
		return "";
	}
	public long getElapsedTime(){
		return System.currentTimeMillis()-startTime;
	}
	public long getStartTime(){
		return startTime;
	}
	public boolean isActive(){
		return this!=null;
	}
	public String getOutput()
	{
		return this.output;
	}

	/**
	 * Only with monitoring on and a parent RequestMonitorData, a name whose third
	 * underscore-separated token is ANONYMOUSCLOSURE (any case) is wrapped: a_b_ANONYMOUSCLOSURE_c
	 * becomes runAsync(a_b_ANONYMOUSCLOSURE_c); other names pass unchanged.
	 */
	private String refactorAnonymousClosureName (UDFMethod method,MonitoringService monitoringService){
		String name=method.getName();
		if(monitoringService!=null && monitoringService.isMonitoringEnabled() && parentRmd!=null ){
			String[] arr=name.split("_");
			if(arr!=null && arr.length>2 && arr[2].equalsIgnoreCase("ANONYMOUSCLOSURE")){
				name="runAsync("+name+")";
			}
			   
		}
		return name;
	}
	
}
