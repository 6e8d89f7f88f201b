/*
 * Adds the cfthread tag's line and its Task to the common thread data, and fills the
 * cfthread-specific keys of the thread's entry.
 */
package coldfusion.monitor.util;

import coldfusion.thread.Task;

import java.util.Map;

/**
 * Monitoring data of a cfthread: the thread's name, the line of its cfthread tag and its task.
 */
public class CFThreadMonitorData extends ThreadMonitorData {

    private final int lineNo;
    private final Task task;

    public CFThreadMonitorData(RequestMonitorData parentRmd, String threadName, int lineNo, Task task) {
        super(parentRmd, threadName);
        this.lineNo = lineNo;
        this.task = task;
    }

    public int getLineNo() {
        return lineNo;
    }

    public Task getTask() {
        return task;
    }

    protected void addThreadInfo(Map<String, Object> info) {
        info.put("type", "cfthread");
        info.put("line_no", lineNo);
        // status is written only when there is a Task, so an entry without one carries only type
        // and line_no here.
        if (task != null) {
            info.put("status", task.getStatus());
        }
    }
}
