/*
 * getInstance returns one static ThreadPoolExecutor whose execute override wraps each task: the
 * submitter's request monitoring data is captured, attached on the pool thread for the task's run,
 * and detached afterwards. daemonThreads supplies this pool's numbered daemon threads.
 */
package coldfusion.runtime.async;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pool on which runAsync tasks and their then/error stages run. Its threads are
 * daemons, so they never keep the server from stopping, and idle threads end after a minute. A
 * task runs with the request monitoring data of the thread that handed it in, as its own.
 */
public final class Executor {

	/**
	 * With a core size of zero and a SynchronousQueue, no task waits in a queue: each one is
	 * handed to an idle thread, or else a new thread is started.
	 */
	private static final ExecutorService INSTANCE = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>(), daemonThreads("cfasync")) {
		public void execute(Runnable task) {
			// Read on the submitting thread before the hand-off, so the task runs with the
			// submitter's data, not the pool thread's.
			RequestMonitorData rmd = RequestMonitorData.getCurrent(true);
			super.execute(() -> {
				RequestMonitorData.attachToCurrentThread(rmd);
				try {
					task.run();
				} finally {
					// Detaching in finally keeps a reused pool thread from carrying this task's
					// data into the next one, even when run throws.
					RequestMonitorData.detachFromCurrentThread();
				}
			});
		}
	};

	private Executor() {
	}

	public static ExecutorService getInstance() {
		return INSTANCE;
	}

	/**
	 * Threads named prefix-1, prefix-2, ..., daemons: the engine's pools use them, so that they
	 * never keep a Java caller's program from ending.
	 */
	public static ThreadFactory daemonThreads(String prefix) {
		// Each call makes its own counter, so two pools given the same prefix both start numbering
		// at 1.
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
