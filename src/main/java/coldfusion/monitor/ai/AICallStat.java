/*
 * Base class of the AI call records: subclasses add their own fields, while this class supplies
 * the id and the timing and status lifecycle. A call goes through setStarted and then setCompleted
 * or setFailed. setFailed sets the error and status before completing, and GuardrailStat.setResult
 * completes in the same way.
 */
package coldfusion.monitor.ai;

import coldfusion.monitor.beans.TagAttributeList;

import java.io.Serializable;
import java.util.UUID;

/**
 * What the AI call records share: an id of their own, the timing (set by setStarted and
 * setCompleted, with the same sentinels as AIServiceStat: start 0 and end -1 while unset), a
 * status that starts as "pending", an error message and the call's attributes.
 */
public abstract class AICallStat implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An end still at -1 means the call hasn't completed.
     */
    private static final long NOT_STARTED = 0L;
    private static final long NOT_COMPLETED = -1L;

    private final String callId = UUID.randomUUID().toString();
    private volatile long startTime = NOT_STARTED;
    private volatile long endTime = NOT_COMPLETED;
    /**
     * Stays 0 unless setCompleted runs after a start was recorded: a start of 1000 and an end of
     * 1250 give 250.
     */
    private volatile long durationMs = 0;
    /**
     * A plain string, so subclasses can set their own values, such as GuardrailStat's "passed" and
     * "failed"; setFailed sets "error".
     */
    private String status = "pending";
    private String error;
    private TagAttributeList tagAttributes;

    public void setStarted() {
        this.startTime = System.currentTimeMillis();
    }

    /** The duration is set only when a start was recorded. */
    public void setCompleted() {
        this.endTime = System.currentTimeMillis();
        // Without a start, the duration keeps its previous value, normally 0, instead of becoming
        // the end time minus 0.
        if (startTime != NOT_STARTED) {
            this.durationMs = endTime - startTime;
        }
    }

    /** Completes the call as failed with the message. */
    public void setFailed(String error) {
        this.error = error;
        this.status = "error";
        setCompleted();
    }

    public String getCallId() { return callId; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public TagAttributeList getTagAttributes() { return tagAttributes; }
    public void setTagAttributes(TagAttributeList tagAttributes) { this.tagAttributes = tagAttributes; }

    /** Creates the attribute list on the first add. */
    public void addTagAttribute(String name, Object value) {
        // The first pair goes to TagAttributeList's constructor; later pairs are appended to that
        // list.
        if (tagAttributes == null) {
            tagAttributes = new TagAttributeList(name, value);
        } else {
            tagAttributes.addTagAttribute(name, value);
        }
    }
}
