/*
 * Links each submitted task to one completed queue: submit wraps the task in a ColdfusionFuture
 * and runs it on the executor, the future adds itself to the queue when it ends, and take and poll
 * drain that queue in finishing order.
 */
package coldfusion.runtime.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs callables on an executor and hands back their ColdfusionFutures in the order in which they
 * complete.
 */
public class CallableCompletionService implements CompletionService<Object> {

	private final Executor executor;
	private final BlockingQueue<ColdfusionFuture<Object>> completed = new LinkedBlockingQueue<>();

	public CallableCompletionService(Executor executor) {
		// A null executor fails here, at construction, rather than at the first submit.
		if (executor == null) {
			throw new NullPointerException("executor");
		}
		this.executor = executor;
	}

	@Override
	public ColdfusionFuture<Object> submit(Callable<Object> task) {
		// Passing completed is what ties this future to take and poll; the same future is also
		// returned, so the caller can get or cancel it directly.
		ColdfusionFuture<Object> future = new ColdfusionFuture<>(task, completed);
		executor.execute(future);
		return future;
	}

	@Override
	public ColdfusionFuture<Object> submit(Runnable task, Object result) {
		// Executors.callable adapts the runnable, so that once run returns, the future's get
		// yields result.
		return submit(java.util.concurrent.Executors.callable(task, result));
	}

	@Override
	public ColdfusionFuture<Object> take() throws InterruptedException {
		return completed.take();
	}

	@Override
	public ColdfusionFuture<Object> poll() {
		return completed.poll();
	}

	@Override
	public ColdfusionFuture<Object> poll(long timeout, TimeUnit unit) throws InterruptedException {
		return completed.poll(timeout, unit);
	}
}
