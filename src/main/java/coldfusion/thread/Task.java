/*
 * Wraps a unit of work so its progress can be read from other threads: run records the start time,
 * calls execute, then stores the outcome and the end time.
 */
package coldfusion.thread;

/**
 * A named piece of work run on its own thread (the body of a cfthread). run() keeps its status:
 * NOT_STARTED, RUNNING, then COMPLETED, or TERMINATED when the work threw.
 */
public abstract class Task implements Runnable {

    public static final String NOT_STARTED = "NOT_STARTED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String TERMINATED = "TERMINATED";

    private final String name;
    /**
     * Volatile so a thread polling the status, times or error sees what the running thread last
     * wrote.
     */
    private volatile String status = NOT_STARTED;
    private volatile long startTime;
    private volatile long endTime;
    private volatile Throwable error;

    protected Task(String name) {
        this.name = name;
    }

    /** The work itself. */
    protected abstract void execute() throws Throwable;

    /**
     * Final so every subclass gets the same bookkeeping; any throwable, Errors included, is kept
     * rather than rethrown, so the thread ends normally and the failure shows only through
     * getError.
     */
    public final void run() {
        startTime = System.currentTimeMillis();
        status = RUNNING;
        try {
            execute();
            status = COMPLETED;
        } catch (Throwable t) {
            error = t;
            status = TERMINATED;
        } finally {
            endTime = System.currentTimeMillis();
        }
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    /** Milliseconds run so far, or in all once ended; 0 before the start. */
    public long getElapsedTime() {
        if (startTime == 0) {
            return 0;
        }
        // For example a task started at 1000 and still running at 1250 reports 250; once it has
        // ended, the stored end time fixes the result.
        return (endTime != 0 ? endTime : System.currentTimeMillis()) - startTime;
    }

    public Throwable getError() {
        return error;
    }
}
