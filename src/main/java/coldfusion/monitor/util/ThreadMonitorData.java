/*
 * Sets the start time in the constructor, copies the parent's application name, profile flag and
 * request scope, and passes itself to attachToCurrentThread. getThreadInfoMap builds the entry
 * from the common keys plus what the subclass's addThreadInfo adds. destroy sets a missing end
 * time, removes the object from its parent and detaches it.
 */
package coldfusion.monitor.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Monitoring data of a thread started by a monitored request (cfthread, runAsync, a parallel
 * call). It is the thread's current RequestMonitorData while the thread runs, so the thread's
 * tags, functions and queries are recorded on it, and is joined to its parent request's data at
 * the end.
 */
public abstract class ThreadMonitorData extends RequestMonitorData {

    private final RequestMonitorData parentRequestMonitorData;
    private final String threadName;

    protected ThreadMonitorData(RequestMonitorData parent, String threadName) {
        this.parentRequestMonitorData = parent;
        this.threadName = threadName;
        // This start time is replaced when onThreadStart calls setRequestStartTime with the event
        // time.
        setRequestStartTime(System.currentTimeMillis());
        // Without a parent, nothing is inherited.
        if (parent != null) {
            setApplicationName(parent.getApplicationName());
            setProfileUrl(parent.shouldProfile());
            setRequestScope(parent.getRequestScope());
        }
        attachToCurrentThread(this);
    }

    public RequestMonitorData getParentRequestMonitorData() {
        return parentRequestMonitorData;
    }

    public String getThreadName() {
        return threadName;
    }

    /** What the thread kind adds to the thread's entry in its parent's record. */
    protected abstract void addThreadInfo(Map<String, Object> info);

    /** The thread's entry in its parent's record (cf_thread_list). */
    public Map<String, Object> getThreadInfoMap() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("thread_name", threadName);
        info.put("template_path", getTemplatePath());
        info.put("start_time", getRequestStartTime());
        info.put("end_time", getRequestEndTime());
        info.put("response_time", getResponseTime());
        info.put("is_error", isError());
        if (getErrorMessage() != null) {
            info.put("error_message", getErrorMessage());
        }
        // The subclass runs last, so its keys follow the common ones in the map's insertion order.
        addThreadInfo(info);
        return info;
    }

    /** Ends the thread's monitoring: its end time is kept and it leaves the thread. */
    public void destroy() {
        // Zero means no end time yet, so an end time already set by the thread end event is kept.
        if (getRequestEndTime() == 0) {
            setRequestEndTime(System.currentTimeMillis());
        }
        if (parentRequestMonitorData != null) {
            parentRequestMonitorData.removeThreadMonitorData(this);
        }
        // Only when current still holds this object is it detached, so data that has since
        // replaced it on the thread is left alone.
        if (current.get() == this) {
            detachFromCurrentThread();
        }
    }
}
