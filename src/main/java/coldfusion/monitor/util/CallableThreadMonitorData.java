/*
 * Takes its parent request data and thread name from the CallableUDFMethod, so the task must not
 * be null, and marks the thread's entry as async.
 */
package coldfusion.monitor.util;

import coldfusion.runtime.async.CallableUDFMethod;

import java.util.Map;

/**
 * Monitoring data of a runAsync or parallel call: a function run on a pool thread for its
 * parent request.
 */
public class CallableThreadMonitorData extends ThreadMonitorData {

    private final CallableUDFMethod callable;

    public CallableThreadMonitorData(CallableUDFMethod task) {
        super(task.getParentRmd(), task.getJavaThreadName());
        this.callable = task;
    }

    protected void addThreadInfo(Map<String, Object> info) {
        info.put("type", "async");
        // function_name is left out when the task has no method.
        if (callable.getMethod() != null) {
            info.put("function_name", callable.getMethod().getName());
        }
    }
}
