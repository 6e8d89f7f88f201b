package coldfusion.runtime.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pool on which runAsync tasks and their then/error stages run. Its threads are
 * daemons, so they never keep the server from stopping, and idle threads end after a minute.
 */
public final class Executor {

	private static final ExecutorService INSTANCE = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cfasync-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private Executor() {
	}

	public static ExecutorService getInstance() {
		return INSTANCE;
	}
}
