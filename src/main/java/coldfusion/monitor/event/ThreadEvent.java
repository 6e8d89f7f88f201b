/*
 * Marks a thread start or end. populate stamps the thread's monitor data and the current time,
 * while the page context is set separately and stays null until setPageContext is called.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.util.ThreadMonitorData;
import coldfusion.runtime.NeoPageContext;

/**
 * The start or end of a thread (cfthread, runAsync, a parallel call) of a monitored request.
 */
public class ThreadEvent {

    private ThreadMonitorData threadMonitorData;
    private NeoPageContext pageContext;
    /**
     * Milliseconds since the epoch at the time of populate; 0 before it.
     */
    private long time;

    public void populate(ThreadMonitorData tmd) {
        this.threadMonitorData = tmd;
        this.time = System.currentTimeMillis();
    }

    public ThreadMonitorData getThreadMonitorData() {
        return threadMonitorData;
    }

    public NeoPageContext getPageContext() {
        return pageContext;
    }

    public void setPageContext(NeoPageContext pageContext) {
        this.pageContext = pageContext;
    }

    public long getTime() {
        return time;
    }
}
