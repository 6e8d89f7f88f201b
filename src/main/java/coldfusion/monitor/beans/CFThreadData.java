/*
 * populate copies one snapshot of a thread's monitor data into plain fields. These are the parent
 * request's id, the thread's name, template and application, this instance's id, its timing, its
 * error state and counts of its queries and page elements. An end time not yet recorded is taken
 * as the moment populate runs.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadMonitorData;
import coldfusion.runtime.NeoPageContext;

import java.util.Map;

/**
 * The monitoring record of a finished thread of a request (cfthread, runAsync, a parallel call),
 * written to the thread index: its parent request, its timing and outcome.
 */
public class CFThreadData {

    private String requestId;
    private String threadName;
    private String templatePath;
    private String applicationName;
    private String instanceId;
    private long startTime;
    private long endTime;
    private long responseTime;
    private boolean isError;
    private String errorMessage;
    private int queryCount;
    private int pageElementCount;
    private Map<String, Object> threadInfo;
    private long timeStamp;

    public void populate(ThreadMonitorData tmd, NeoPageContext pageContext) {
        RequestMonitorData parent = tmd.getParentRequestMonitorData();
        // A thread with no parent monitor data gets a null request id.
        requestId = parent != null ? parent.getRequestId() : null;
        threadName = tmd.getThreadName();
        templatePath = tmd.getTemplatePath();
        applicationName = tmd.getApplicationName();
        instanceId = Configuration.INSTANCE.getInstanceId();
        startTime = tmd.getRequestStartTime();
        // An end time of 0 means the thread has not recorded its end, so the current time is used
        // instead. Math.max then keeps the response time from going negative; for example, a start
        // of 2000 and an end of 1990 give 0.
        endTime = tmd.getRequestEndTime() > 0 ? tmd.getRequestEndTime() : System.currentTimeMillis();
        responseTime = Math.max(0, endTime - startTime);
        isError = tmd.isError();
        errorMessage = tmd.getErrorMessage();
        queryCount = tmd.getQueryStatList() != null ? tmd.getQueryStatList().size() : 0;
        pageElementCount = tmd.getPageElementList() != null ? tmd.getPageElementList().size() : 0;
        threadInfo = tmd.getThreadInfoMap();
        timeStamp = System.currentTimeMillis();
    }

    public String getRequestId() {
        return requestId;
    }

    public String getThreadName() {
        return threadName;
    }

    public String toString() {
        return "thread " + threadName + " of request " + requestId + " (" + responseTime + " ms)";
    }
}
