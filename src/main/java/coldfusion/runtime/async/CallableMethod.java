/*
 * Adds to CallableUDFMethod the key and value one call was made for. call runs the inherited call,
 * then packs its return value, the buffered text from getOutput and the stored key and value into
 * a CallableResult; the short constructor leaves key and value null.
 */
package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

/**
 * One call of a callback by a parallel member function (each, map, filter... with parallel=true):
 * the UDF runs on a pooled thread with its own copy of the page, its output is buffered, and the
 * result comes back as a CallableResult together with the struct key and value it was called for.
 */
public class CallableMethod extends CallableUDFMethod {

	private final Object key;
	private final Object value;

	public CallableMethod(UDFMethod method, Future prevExecutionFuture, Object[] arguments, FusionContext fcontext,
			NeoPageContext pageContext, RequestMonitorData parentRmd) {
		this(method, prevExecutionFuture, arguments, fcontext, pageContext, parentRmd, null, null);
	}

	public CallableMethod(UDFMethod method, Future prevExecutionFuture, Object[] arguments, FusionContext fcontext,
			NeoPageContext pageContext, RequestMonitorData parentRmd, Object key, Object value) {
		super(method, prevExecutionFuture, arguments, fcontext, pageContext, parentRmd, true);
		this.key = key;
		this.value = value;
	}

	@Override
	public Object call() throws Exception {
		// getOutput is read only after super.call has returned, so the buffer holds everything the
		// call wrote; if super.call throws, no CallableResult is made and the exception
		// propagates.
		Object result = super.call();
		return new CallableResult(result, getOutput(), key, value);
	}
}
