/*
 * Snapshot of a request, taken by populate from its RequestMonitorData. An optional Throwable
 * given at construction overrides the data's error state. getResponseTime derives the duration
 * from the copied times.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * The end (or failure) of a request, as the in-memory timing and error monitors record it.
 */
public class RequestEvent {

    private final Throwable throwable;
    private String templatePath;
    private String applicationName;
    private String url;
    private long startTime;
    private long endTime;
    private boolean error;
    private String errorMessage;

    public RequestEvent() {
        this(null);
    }

    public RequestEvent(Throwable t) {
        this.throwable = t;
    }

    public void populate(RequestMonitorData rmd) {
        templatePath = rmd.getTemplatePath();
        applicationName = rmd.getApplicationName();
        url = rmd.getUrl();
        startTime = rmd.getRequestStartTime();
        // With no recorded end time (0 or less), the current time is taken as the end.
        endTime = rmd.getRequestEndTime() > 0 ? rmd.getRequestEndTime() : System.currentTimeMillis();
        // A throwable marks the event as an error even when the data does not.
        error = rmd.isError() || throwable != null;
        // The throwable's message wins; with no throwable the data's own message is used, which
        // may be null.
        errorMessage = throwable != null ? throwable.getMessage() : rmd.getErrorMessage();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Zero when the start time was never recorded. */
    public long getResponseTime() {
        // An end at or before the start also gives 0; a start of 1000 and an end of 1250 give 250.
        return startTime > 0 && endTime > startTime ? endTime - startTime : 0;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
