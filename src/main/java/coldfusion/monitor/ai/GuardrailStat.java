/*
 * Records one guardrail check: its name and direction are fixed, and setResult stores the outcome,
 * sets the status to "passed" or "failed" and completes the timing in one call.
 */
package coldfusion.monitor.ai;

/**
 * Record of one guardrail check of an AI service operation: the guardrail, whether it checked
 * the input or the output, and whether the text passed (with the reason when it did not).
 */
public class GuardrailStat extends AICallStat {
    private static final long serialVersionUID = 1L;

    private final String guardrailName;
    private final String guardrailDirection;
    private boolean passed;
    private String failureReason;

    public GuardrailStat(String guardrailName, String guardrailDirection) {
        this.guardrailName = guardrailName;
        this.guardrailDirection = guardrailDirection;
    }

    /**
     * The guardrail id is the inherited call id, so a check has no separate identifier.
     */
    public String getGuardrailId() { return getCallId(); }
    public String getGuardrailName() { return guardrailName; }
    public String getGuardrailDirection() { return guardrailDirection; }
    public boolean isPassed() { return passed; }
    public String getFailureReason() { return failureReason; }

    /** Records the outcome and completes the check. */
    public void setResult(boolean passed, String failureReason) {
        this.passed = passed;
        // A failure reason is kept only for a failed check; a pass stores null even when a reason
        // is given.
        this.failureReason = passed ? null : failureReason;
        setStatus(passed ? "passed" : "failed");
        setCompleted();
    }
}
