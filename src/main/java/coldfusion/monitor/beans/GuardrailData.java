/*
 * Converts a GuardrailStat into a JSON-ready record of one input or output guardrail check, and
 * AIServiceData builds one of these for each guardrail in its list. There is no class-level
 * NON_NULL rule, so null strings such as failureReason follow the mapper's default inclusion,
 * unlike the sibling classes. Only tagAttributes carries its own NON_EMPTY rule.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.ai.GuardrailStat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Guardrail execution data for AI Service operations.
 * Represents input/output guardrail validation checks.
 */
public class GuardrailData {

    @JsonProperty("guardrail_id")
    private String guardrailId;

    @JsonProperty("guardrail_direction")
    private String guardrailDirection;

    @JsonProperty("guardrail_name")
    private String guardrailName;

    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("duration_ms")
    private long durationMs;

    /**
     * Always serialized. The failure reason is copied separately and is not checked against this
     * flag here.
     */
    @JsonProperty("passed")
    private boolean passed;

    @JsonProperty("failure_reason")
    private String failureReason;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("tag_attributes")
    private List<TagAttribute> tagAttributes;

    /**
     * Every field is copied without a condition, so this record has no persist gating, and the
     * stat must be non-null.
     */
    public void populate(GuardrailStat stat) {
        this.guardrailId = stat.getGuardrailId();
        this.guardrailDirection = stat.getGuardrailDirection();
        this.guardrailName = stat.getGuardrailName();
        this.startTime = stat.getStartTime();
        this.endTime = stat.getEndTime();
        this.durationMs = stat.getDurationMs();
        this.passed = stat.isPassed();
        this.failureReason = stat.getFailureReason();

        // A null container leaves tagAttributes unchanged. An empty list is still omitted by
        // NON_EMPTY.
        if (stat.getTagAttributes() != null) {
            this.tagAttributes = stat.getTagAttributes().getTagAttributes();
        }
    }

    // Getters
    public String getGuardrailId() { return guardrailId; }
    public String getGuardrailDirection() { return guardrailDirection; }
    public String getGuardrailName() { return guardrailName; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getDurationMs() { return durationMs; }
    public boolean isPassed() { return passed; }
    public String getFailureReason() { return failureReason; }
    public List<TagAttribute> getTagAttributes() { return tagAttributes; }
}
