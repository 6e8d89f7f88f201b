package coldfusion.securityanalyzer;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.io.ByteArrayOutputStream;

/**
 * Class which contains utility functions that can be used by other functions
 */

public class SecurityAnalyzerUtils {
	
	/**
	 * Cached FusionContext to reuse instead of creating new ones repeatedly.
	 */
	private static final ThreadLocal<FusionContext> cachedFusionContext = new ThreadLocal<FusionContext>();

	/**
	 * Function which logs the exception message to the application log,
	 * at error level for type "error" and at debug level otherwise
	 * 
	 */
	
	public static void logException(Exception e, String type){
		// With the constant on the left, a null type logs at debug level instead of throwing. Only
		// the message is logged, not the stack trace.
		if(SecurityAnalyzerConstants.ERROR.equals(type)) {
			CFLogs.APPLICATION_LOG.error(e.getMessage());
		}
		else {
			CFLogs.APPLICATION_LOG.debug(e.getMessage());
		}			
	}
	
	/**
	 * A caller passing an Exception binds to the more specific overload above. This one receives
	 * other Throwables, such as Errors.
	 */
	public static void logException(Throwable e, String type){
		if(SecurityAnalyzerConstants.ERROR.equals(type)) {
			CFLogs.APPLICATION_LOG.error(e.getMessage());
		}
		else {
			CFLogs.APPLICATION_LOG.debug(e.getMessage());
		}			
	}

	/**
	 * One context per thread, for one path. A later call for the path the cached context was built
	 * for sets its page path back to that path and returns the same object; a call for another
	 * path builds a new servlet request and response from its cfcPath and caches that context
	 * instead.
	 */
	public static FusionContext getDummyFusionContext(String cfcPath) {
		
		// Get from cache if available
		FusionContext fusionContext = cachedFusionContext.get();
		DummyHttpServletRequest request = new DummyHttpServletRequest(cfcPath);
		if (fusionContext != null && fusionContext.getRequest().getRequestURI().equals(request.getRequestURI())) { // Built for this path: set its pagePath back and use same object
			fusionContext.setPagePath(cfcPath);
			return fusionContext;
		}
		
		fusionContext = new FusionContext();
		fusionContext.setUseMappings(true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DummyHttpServletResponse response = new DummyHttpServletResponse(baos);
		fusionContext.setServletObjects(SecurityAnalyzerServlet.securityAnalyzerServlet, request, response);

		fusionContext.setPagePath(cfcPath);
		try {
			// If initialization fails, the context is returned but not cached, so the next call
			// on this thread builds and initializes a new one.
			fusionContext.SymTab_initForRequest(true);
			// Cache the fusionContext for reuse (for this thread)
			cachedFusionContext.set(fusionContext);
		} catch(Throwable e) {
			SecurityAnalyzerUtils.logException(e,SecurityAnalyzerConstants.ERROR);
		}
		return fusionContext;
	}
	
	/**
	 * Clears the cached FusionContext for the current thread.
	 */
	public static void clearCachedFusionContext() {
		// The next call on this thread then builds a new context. Pooled threads keep the old one
		// until this is called.
		cachedFusionContext.remove();
	}
}
