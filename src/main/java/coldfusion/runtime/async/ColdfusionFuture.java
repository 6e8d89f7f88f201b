/*
 * FutureTask calls done exactly once, when the task reaches any end state, and this override puts
 * the future on the queue it was given.
 */
package coldfusion.runtime.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task of a CallableCompletionService: when it ends (normally, by an error or cancelled) it
 * puts itself on the service's queue of completed tasks.
 */
public class ColdfusionFuture<V> extends FutureTask<V> {

	private final BlockingQueue<ColdfusionFuture<V>> completed;

	ColdfusionFuture(Callable<V> callable, BlockingQueue<ColdfusionFuture<V>> completed) {
		super(callable);
		this.completed = completed;
	}

	@Override
	protected void done() {
		// done runs on the thread that completed or cancelled the task; the LinkedBlockingQueue
		// from CallableCompletionService is unbounded, so add does not block.
		completed.add(this);
	}
}
