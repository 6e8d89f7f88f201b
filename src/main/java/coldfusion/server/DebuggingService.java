/*
 * Gates debug recording with an on switch and a category mask, and hands each thread its own
 * Debugger through a ThreadLocal, so threads never share records. A caller asks check or
 * getDebugger, then records exceptions and queries on the Debugger. A call to reset drops the
 * thread's old records before the next request. The flag and the mask are volatile, so every
 * thread sees a change on its next check.
 */
package coldfusion.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Debugging output: which kinds of events are recorded (a bit mask, see the constants), and the
 * Debugger that records the events of the current request. Debugging is off until enabled; while
 * it is on, each thread has its own Debugger, which starts empty with each request (reset).
 */
public class DebuggingService
{
    /**
     * Each category is its own bit so they can be combined; TEMPLATE | DATABASE is 5.
     */
    public static final int TEMPLATE = 1;
    public static final int TIMER = 2;
    public static final int DATABASE = 4;
    public static final int EXCEPTION = 8;
    public static final int TRACE = 16;
    public static final int VARIABLES = 32;

    private volatile boolean enabled;
    /**
     * All six bits are set, giving 63, so every category is recorded once debugging is enabled.
     */
    private volatile int categories = TEMPLATE | TIMER | DATABASE | EXCEPTION | TRACE | VARIABLES;
    /**
     * A thread gets a fresh Debugger on its first get, and again on the first get after reset.
     */
    private final ThreadLocal<Debugger> debuggers = ThreadLocal.withInitial(Debugger::new);

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Sets which kinds of events are recorded (a mask of the constants). */
    public void setCategories(int categories)
    {
        this.categories = categories;
    }

    /** True when debugging is on and events of this kind (a constant) are recorded. */
    public boolean check(int category)
    {
        // With the mask 5, check(DATABASE) is true and check(TIMER) is false; while disabled,
        // every check is false.
        return enabled && (categories & category) != 0;
    }

    /** The current thread's debugger while debugging is on; null when it is off. */
    public Debugger getDebugger()
    {
        // When disabled it returns null without creating a Debugger, so callers must check for
        // null before recording.
        return enabled ? debuggers.get() : null;
    }

    /** Starts the current thread's record afresh (at the start of a request). */
    public void reset()
    {
        // Removing the value makes the next getDebugger create an empty Debugger; the earlier
        // records are no longer reachable through this thread.
        debuggers.remove();
    }

    /**
     * The events recorded for one request: exceptions as they were caught or thrown, and queries
     * with their timing.
     */
    public static class Debugger
    {
        /**
         * Plain lists, not synchronized; each Debugger is handed out per thread through the
         * ThreadLocal.
         */
        private final List<Throwable> exceptions = new ArrayList<>();
        private final List<SqlEvent> queries = new ArrayList<>();

        public void exception(Throwable t)
        {
            exceptions.add(t);
        }

        /**
         * A query ran: its SQL, the name it is shown under, its data source, where it was called
         * from (a throwable whose stack trace is the call stack), and when it started and ended
         * (milliseconds).
         */
        public void sql(Object sql, String name, Object datasource, Throwable location, long startTime, long endTime)
        {
            // String.valueOf turns a null sql into the text null; a null data source stays null.
            queries.add(new SqlEvent(String.valueOf(sql), name, datasource == null ? null : datasource.toString(),
                    location, startTime, endTime));
        }

        public List<Throwable> getExceptions()
        {
            // Read-only views: they show later additions, but the caller can't change them.
            return Collections.unmodifiableList(exceptions);
        }

        public List<SqlEvent> getQueries()
        {
            return Collections.unmodifiableList(queries);
        }
    }

    /** One query that a Debugger recorded. */
    public static class SqlEvent
    {
        public final String sql;
        public final String name;
        public final String datasource;
        public final Throwable location;
        /**
         * Times are in milliseconds, so a query from 1200 to 1250 took 50 ms.
         */
        public final long startTime;
        public final long endTime;

        SqlEvent(String sql, String name, String datasource, Throwable location, long startTime, long endTime)
        {
            this.sql = sql;
            this.name = name;
            this.datasource = datasource;
            this.location = location;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
