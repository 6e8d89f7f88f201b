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

	private static final ExecutorService INSTANCE = Executors.newCachedThreadPool(daemonThreads("cfasync"));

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
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}
}
