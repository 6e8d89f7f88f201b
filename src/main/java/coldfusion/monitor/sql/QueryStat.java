/*
 * A QueryStat is created when its query is sent, which stamps the start time. end fills in the end
 * time, the duration and the error. The setters add the result size, the merge counters and the
 * request context afterwards. toMap copies everything into a Struct with snake_case keys. Nothing
 * is computed lazily, so toMap shows only what was set before it is called.
 */
package coldfusion.monitor.sql;

import coldfusion.runtime.Struct;

/**
 * One query run by a monitored request: where it ran, its SQL and datasource, how long it took,
 * the size of its result and whether it failed. Runs of the same SQL at the same line are merged
 * into one statistic whose execution time is their mean and whose hit count is their number.
 */
public class QueryStat {

    private final String templatePath;
    private final String functionName;
    private final int lineNo;
    private final String name;
    private final boolean cached;
    private final String dsn;
    private final String sql;
    private final String url;
    private final String method;
    private final boolean storedProc;
    /**
     * Taken in the constructor, so the measured time covers everything between construction and
     * end.
     */
    private final long startTime;
    /**
     * Zero until end is called; until then toMap reports an end_time of 0 and an execution_time of
     * 0.
     */
    private long endTime;
    private long executionTime;
    /**
     * Starts at 1 for the single run this statistic is created for.
     */
    private int qryHitCount = 1;
    private long size;
    private boolean error;
    /**
     * Null unless end received a throwable, so a failed run can have is_error true and no message.
     */
    private String errorMessage;
    /**
     * Not passed to the constructor; null until its setter is called, as are instanceId and
     * threadId.
     */
    private String applicationName;
    private String instanceId;
    private String threadId;

    public QueryStat(String templatePath, String functionName, int lineNo, String name, boolean cached, String dsn,
            String sql, String url, String method, boolean storedProc) {
        this.templatePath = templatePath;
        this.functionName = functionName;
        this.lineNo = lineNo;
        this.name = name;
        this.cached = cached;
        this.dsn = dsn;
        this.sql = sql;
        this.url = url;
        this.method = method;
        this.storedProc = storedProc;
        this.startTime = System.currentTimeMillis();
    }

    /** Ends the run: its time is taken, and a failure's message kept. */
    public void end(boolean isError, Throwable ex) {
        endTime = System.currentTimeMillis();
        // Example: a start of 1000 and an end of 1042 give 42 ms. Calling end again re-stamps the
        // end and overwrites the time.
        executionTime = endTime - startTime;
        error = isError;
        if (ex != null) {
            errorMessage = ex.getMessage();
        }
    }

    public String getSql() {
        return sql;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getName() {
        return name;
    }

    public String getDsn() {
        return dsn;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        // Replaces the time measured by end.
        this.executionTime = executionTime;
    }

    /** The number of runs the execution time is the mean of. */
    public int getExecutionCount() {
        // Same value as getQryHitCount under a second name.
        return qryHitCount;
    }

    public int getQryHitCount() {
        return qryHitCount;
    }

    public void setQryHitCount(int qryHitCount) {
        this.qryHitCount = qryHitCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isError() {
        return error;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /** The statistic as an entry of the request record's query list. */
    public Struct toMap() {
        Struct s = new Struct();
        s.put("name", name);
        s.put("sql", sql);
        s.put("dsn", dsn);
        s.put("template_path", templatePath);
        // Omitted when null, as is error_message below; every other key is written even when its
        // value was never set.
        if (functionName != null) {
            s.put("function_name", functionName);
        }
        s.put("line_no", lineNo);
        s.put("is_cached", cached);
        s.put("is_stored_proc", storedProc);
        s.put("start_time", startTime);
        s.put("end_time", endTime);
        s.put("execution_time", executionTime);
        s.put("hitcount", qryHitCount);
        s.put("size", size);
        s.put("is_error", error);
        if (errorMessage != null) {
            s.put("error_message", errorMessage);
        }
        s.put("url", url);
        s.put("method", method);
        s.put("application_name", applicationName);
        s.put("instance_id", instanceId);
        s.put("thread_id", threadId);
        return s;
    }
}
