/*
 * Lists the stages of a passkey ceremony, each with a lowercase string used for serialization and
 * display, and defines which moves between stages are allowed. The graph runs one way: INITIATED
 * branches to a registration or an authentication pending stage, each pending stage leads only to
 * its own complete stage, and complete stages are final.
 */
package coldfusion.tagext.security.passkey;

public enum PasskeyStateType {
    INITIATED("initiated"),
    REGISTRATION_PENDING("registration_pending"),
    REGISTRATION_COMPLETE("registration_complete"),
    AUTHENTICATION_PENDING("authentication_pending"),
    AUTHENTICATION_COMPLETE("authentication_complete");
    
    private final String value;
    
    PasskeyStateType(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
    /**
     * Matches against the string values, ignoring case, not the constant names. For example,
     * "Registration_Pending" matches but "REGISTRATIONPENDING" does not, and unknown or null text
     * returns null.
     */
    public static PasskeyStateType fromString(String text) {
        if (text != null) {
            for (PasskeyStateType state : values()) {
                if (state.value.equalsIgnoreCase(text)) {
                    return state;
                }
            }
        }
        return null;
    }
    
    /**
     * No stage may move to itself or skip from INITIATED straight to a complete stage, so a
     * repeated or out-of-order step is rejected.
     */
    public boolean canTransitionTo(PasskeyStateType targetState) {
        if (targetState == null) {
            return false;
        }
        switch (this) {
            case INITIATED:
                return targetState == REGISTRATION_PENDING || targetState == AUTHENTICATION_PENDING;
            case REGISTRATION_PENDING:
                return targetState == REGISTRATION_COMPLETE;
            case AUTHENTICATION_PENDING:
                return targetState == AUTHENTICATION_COMPLETE;
            case REGISTRATION_COMPLETE:
            case AUTHENTICATION_COMPLETE:
                return false;
            default:
                return false;
        }
    }
    
    /**
     * Returns the lowercase value, so string concatenation such as PasskeyState.toString shows
     * "initiated" rather than INITIATED.
     */
    @Override
    public String toString() {
        return value;
    }
}
