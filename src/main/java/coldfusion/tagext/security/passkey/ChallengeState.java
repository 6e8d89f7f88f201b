package coldfusion.tagext.security.passkey;

/**
 * Enumeration representing the different states a WebAuthn challenge can be in.
 */
public enum ChallengeState {
    
    /**
     * Challenge has been generated.
     */
    INITIATED,
    
    /**
     * Challenge has been validated.
     */
    VALIDATED,
    
    /**
     * Challenge has expired.
     */
    EXPIRED
}
