/*
 * Holds the settings for one passkey registration request as a mutable bean, which a caller fills
 * through the five-argument constructor or the setters and reads back through the getters. Fields
 * left unset keep the defaults given at their declarations, or stay null or zero for the service
 * to fill. The public no-argument constructor and the get/set pairs follow the JavaBeans pattern,
 * so a JSON mapper can create the object empty and then fill it.
 */
package coldfusion.tagext.security.passkey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a relying party asks for when a user registers a passkey: the relying party (id, name and the
 * origin the browser reports), the user, the public key algorithms as COSE identifiers, the
 * authenticator selection and the credentials to exclude. A bean, so that it is kept with the
 * stored challenge as JSON. Unset values take the service's configuration or WebAuthn's defaults.
 */
public class PasskeyRegistrationOptions implements Serializable {
    /**
     * Fixed so that a serialized instance still matches after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String rpId;
    private String rpName;
    private String origin;
    private String username;
    private String displayName;
    private String userId;
    private String csrfToken;
    /**
     * Starts at 0, so an instance that never has its timeout set uses the challenge time-to-live.
     */
    private long timeout;
    /**
     * Attestation, resident key and user verification start with WebAuthn values; a setter
     * replaces them as given, without any check.
     */
    private String attestation = "none";
    /**
     * No default: the field stays null until it is set.
     */
    private String authenticatorAttachment;
    private String residentKey = "preferred";
    private String userVerification = "preferred";
    /**
     * The two default algorithm ids are copied into an ArrayList because List.of is immutable, so
     * that getAlgorithms().add(...) works on the default list.
     */
    private List<Integer> algorithms = new ArrayList<>(List.of(-7, -257));
    /**
     * Starts empty rather than null, so callers can add to it or loop over it without a null
     * check.
     */
    private List<String> excludeCredentials = new ArrayList<>();

    public PasskeyRegistrationOptions() {
    }

    /**
     * Sets only the relying party, origin and user names; userId and csrfToken stay null and every
     * other field keeps its default.
     */
    public PasskeyRegistrationOptions(String rpId, String rpName, String origin, String username, String displayName) {
        this.rpId = rpId;
        this.rpName = rpName;
        this.origin = origin;
        this.username = username;
        this.displayName = displayName;
    }

    public String getRpId() { return rpId; }
    public void setRpId(String rpId) { this.rpId = rpId; }
    public String getRpName() { return rpName; }
    public void setRpName(String rpName) { this.rpName = rpName; }
    public String getOrigin() { return origin; }
    public void setOrigin(String origin) { this.origin = origin; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    /** Base64URL user handle; the service makes a random one when it is unset. */
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    /** The token the challenge is stored under; the service makes one when it is unset. */
    public String getCsrfToken() { return csrfToken; }
    public void setCsrfToken(String csrfToken) { this.csrfToken = csrfToken; }
    /** Milliseconds; 0 takes the challenge time-to-live. */
    public long getTimeout() { return timeout; }
    public void setTimeout(long timeout) { this.timeout = timeout; }
    public String getAttestation() { return attestation; }
    public void setAttestation(String attestation) { this.attestation = attestation; }
    public String getAuthenticatorAttachment() { return authenticatorAttachment; }
    public void setAuthenticatorAttachment(String authenticatorAttachment) { this.authenticatorAttachment = authenticatorAttachment; }
    public String getResidentKey() { return residentKey; }
    public void setResidentKey(String residentKey) { this.residentKey = residentKey; }
    public String getUserVerification() { return userVerification; }
    public void setUserVerification(String userVerification) { this.userVerification = userVerification; }
    /**
     * Returns the stored list itself, so changes made through it change these options.
     */
    public List<Integer> getAlgorithms() { return algorithms; }
    /**
     * Stores the given list as it is; passing null makes getAlgorithms return null instead of the
     * default.
     */
    public void setAlgorithms(List<Integer> algorithms) { this.algorithms = algorithms; }
    /** Base64URL ids of credentials the user already has. */
    public List<String> getExcludeCredentials() { return excludeCredentials; }
    /**
     * Like setAlgorithms, this replaces the list reference, so null here is returned by the
     * getter.
     */
    public void setExcludeCredentials(List<String> excludeCredentials) { this.excludeCredentials = excludeCredentials; }
}
