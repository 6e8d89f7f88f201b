/*
 * Hands each end event's times, line and stack to the request data's addPageElement. Thread start
 * and end events set the thread data's times and, for cfthreads only, add or update its entry on
 * the parent request.
 */
package coldfusion.monitor.timing;

import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.util.CFThreadMonitorData;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ThreadMonitorData;

/**
 * Times the page elements and threads of monitored requests: an ended tag or function becomes a
 * page element of its request (or thread), and a cfthread is listed on its parent request with
 * its start, end and outcome.
 */
public class TimingRequestEventHandler {

    public void onTagEnd(TagEvent e) {
        RequestMonitorData rmd = e.getRequestMonitorData();
        // Events without request data, outside any monitored request, are dropped.
        if (rmd != null) {
            rmd.addPageElement(e, e.getStartTime(), e.getEndTime(), e.getLineNo(), e.getStackTrace());
        }
    }

    public void onFunctionEnd(FunctionEvent e) {
        RequestMonitorData rmd = e.getRequestMonitorData();
        if (rmd != null) {
            rmd.addPageElement(e, e.getStartTime(), e.getEndTime(), e.getLineNo(), e.getStackTrace());
        }
    }

    public void onThreadStart(ThreadEvent e) {
        ThreadMonitorData tmd = e.getThreadMonitorData();
        // The event time replaces the start time the thread data took when it was made. tmd is not
        // checked for null, so the event must carry thread data.
        tmd.setRequestStartTime(e.getTime());
        RequestMonitorData parent = tmd.getParentRequestMonitorData();
        // Other thread kinds, such as CallableThreadMonitorData, keep their times but are not
        // listed on the parent.
        if (parent != null && tmd instanceof CFThreadMonitorData) {
            parent.addThreadMonitorData(tmd);
        }
    }

    public void onThreadEnd(ThreadEvent e) {
        ThreadMonitorData tmd = e.getThreadMonitorData();
        tmd.setRequestEndTime(e.getTime());
        RequestMonitorData parent = tmd.getParentRequestMonitorData();
        // The update runs only once the parent has a thread list, and only under the parent's
        // lock.
        if (parent != null && tmd instanceof CFThreadMonitorData && parent.getThreadDataList() != null) {
            synchronized (parent) {
                parent.updateThreadData(tmd);
            }
        }
    }
}
