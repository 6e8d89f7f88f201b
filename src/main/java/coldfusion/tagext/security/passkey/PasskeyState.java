/*
 * Tracks one passkey ceremony keyed by a CSRF token: its PasskeyStateType stage, the issued
 * challenge, the username, the credential ID and a Struct of options or results. A new instance
 * starts INITIATED. The start and complete methods move it forward through transitionTo and write
 * their fields only after that transition succeeds, so a rejected step changes nothing. Mutators
 * are synchronized on the instance; validators and getters are not. toJson and fromJson round-trip
 * the object through Jackson, with the stage written as its lowercase value.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;

public class PasskeyState implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so neither Java serialization nor Jackson includes it; both toJson and fromJson use
     * it.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    
    @JsonProperty("csrfToken")
    private final String csrfToken;
    private PasskeyStateType state;
    @JsonProperty("lastUpdated")
    private long lastUpdated;
    @JsonProperty("createdAt")
    private final long createdAt;
    
    @JsonProperty("data")
    private Struct data;
    @JsonProperty("challenge")
    private String challenge;
    @JsonProperty("username")
    private String username;
    @JsonProperty("credentialId")
    private String credentialId;
    
    /**
     * For a fresh ceremony, lastUpdated starts equal to createdAt, and data starts as an empty
     * Struct rather than null.
     */
    public PasskeyState(String csrfToken) {
        this.csrfToken = csrfToken;
        this.state = PasskeyStateType.INITIATED;
        this.createdAt = System.currentTimeMillis();
        this.lastUpdated = this.createdAt;
        this.data = new Struct();
    }
    
    /**
     * Rebuild constructor used by fromJson. It takes every value as given, except that a null data
     * becomes an empty Struct, and it does not check that the stage fits the other fields.
     */
    public PasskeyState(String csrfToken, PasskeyStateType state, long createdAt, 
                       long lastUpdated, Struct data, String challenge, 
                       String username, String credentialId) {
        this.csrfToken = csrfToken;
        this.state = state;
        this.createdAt = createdAt;
        this.lastUpdated = lastUpdated;
        this.data = data != null ? data : new Struct();
        this.challenge = challenge;
        this.username = username;
        this.credentialId = credentialId;
    }
    
    
    /**
     * Succeeds only along an edge PasskeyStateType allows, and stamps lastUpdated only on success.
     * For example, INITIATED to REGISTRATION_PENDING returns true, but a second call with
     * REGISTRATION_PENDING returns false. A null newState also returns false.
     */
    public synchronized boolean transitionTo(PasskeyStateType newState) {
        if (state.canTransitionTo(newState)) {
            state = newState;
            lastUpdated = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    /**
     * The nested synchronized call to transitionTo re-enters the same monitor, so the stage check
     * and the field writes form one atomic step. options replaces data as given, even if it is
     * null.
     */
    public synchronized boolean startRegistration(Struct options, String challenge, String username) {
        if (transitionTo(PasskeyStateType.REGISTRATION_PENDING)) {
            this.data = options;
            this.challenge = challenge;
            this.username = username;
            return true;
        }
        return false;
    }
    
    /**
     * Succeeds only from REGISTRATION_PENDING. The username set at registration start is kept, and
     * result replaces the options held in data.
     */
    public synchronized boolean completeRegistration(String credentialId, Struct result) {
        if (transitionTo(PasskeyStateType.REGISTRATION_COMPLETE)) {
            this.credentialId = credentialId;
            this.data = result;
            return true;
        }
        return false;
    }
    
    /**
     * Succeeds only from INITIATED. username is not touched here; completeAuthentication sets it.
     */
    public synchronized boolean startAuthentication(Struct options, String challenge) {
        if (transitionTo(PasskeyStateType.AUTHENTICATION_PENDING)) {
            this.data = options;
            this.challenge = challenge;
            return true;
        }
        return false;
    }
    
    /**
     * Succeeds only from AUTHENTICATION_PENDING. It then records the user and credential, and
     * result replaces data.
     */
    public synchronized boolean completeAuthentication(String username, String credentialId, Struct result) {
        if (transitionTo(PasskeyStateType.AUTHENTICATION_COMPLETE)) {
            this.username = username;
            this.credentialId = credentialId;
            this.data = result;
            return true;
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive match. Returns false whenever the stored token is null, even if token
     * is null too.
     */
    public boolean validateCsrfToken(String token) {
        return csrfToken != null && csrfToken.equals(token);
    }
    
    /**
     * Returns false until a start method, or fromJson, has set a challenge.
     */
    public boolean validateChallenge(String challengeToCheck) {
        return challenge != null && challenge.equals(challengeToCheck);
    }
    
    /**
     * Age counts from createdAt, not lastUpdated, and integer division truncates it to whole
     * seconds. With a 300-second timeout, a state 300.9 s old (age 300) is not expired, while one
     * 301 s old is.
     */
    public boolean isExpired(long timeoutSeconds) {
        long ageSeconds = (System.currentTimeMillis() - createdAt) / 1000;
        return ageSeconds > timeoutSeconds;
    }
    
    /**
     * Kept out of the JSON output, since the value changes with the current time.
     */
    @JsonIgnore
    public long getAgeSeconds() {
        return (System.currentTimeMillis() - createdAt) / 1000;
    }
    
    /**
     * True for either terminal stage; neither has any outgoing transition.
     */
    public boolean isComplete() {
        return state == PasskeyStateType.REGISTRATION_COMPLETE || 
               state == PasskeyStateType.AUTHENTICATION_COMPLETE;
    }
    
    public String getCsrfToken() {
        return csrfToken;
    }
    
    /**
     * Ignored by Jackson; the "state" property comes from getStateValue instead.
     */
    @JsonIgnore
    public PasskeyStateType getState() {
        return state;
    }
    
    public long getLastUpdated() {
        return lastUpdated;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Returns the live Struct rather than a copy, so changes made by callers affect this state.
     */
    public Struct getData() {
        return data;
    }
    
    public String getChallenge() {
        return challenge;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getCredentialId() {
        return credentialId;
    }
    
    /**
     * Jackson also auto-detects public getters, so the output carries a "complete" flag from
     * isComplete, which fromJson ignores. A Jackson failure is logged and rethrown as
     * PasskeyException.
     */
    public String toJson() {
        try {
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.SerializationError", e);
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.SerializationError"), e);
        }
    }
    
    /**
     * Returns null instead of throwing for null or empty input and for unparsable JSON. Missing
     * fields become null strings or 0 timestamps.
     */
    public static PasskeyState fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        
        try {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            
            String csrfToken = getJsonString(node, "csrfToken");
            String stateStr = getJsonString(node, "state");
            long createdAt = getJsonLong(node, "createdAt");
            long lastUpdated = getJsonLong(node, "lastUpdated");
            String challenge = getJsonString(node, "challenge");
            String username = getJsonString(node, "username");
            String credentialId = getJsonString(node, "credentialId");
            
            // A missing or unknown stage string falls back to INITIATED instead of failing the
            // load.
            PasskeyStateType state = PasskeyStateType.fromString(stateStr);
            if (state == null) {
                state = PasskeyStateType.INITIATED;
            }
            
            // A missing or non-object data field yields an empty Struct, never null.
            Struct data = getJsonStruct(node, "data");
            
            return new PasskeyState(csrfToken, state, createdAt, lastUpdated, data, 
                                   challenge, username, credentialId);
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.DeserializationError", e);
            return null;
        }
    }
    
    /**
     * A missing field and an explicit JSON null both give Java null. Any other node, including a
     * number, becomes its text form.
     */
    private static String getJsonString(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && !fieldNode.isNull()) {
            return fieldNode.asText();
        }
        return null;
    }
    
    /**
     * A missing or null field gives 0, and asLong(0L) also turns a non-numeric text value into 0
     * instead of throwing.
     */
    private static long getJsonLong(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && !fieldNode.isNull()) {
            return fieldNode.asLong(0L);
        }
        return 0L;
    }
    
    /**
     * Copies the object's entries into a fresh Struct, skipping null keys, and stores nested
     * values as convertValue produced them. Any conversion error is logged and yields an empty
     * Struct.
     */
    private static Struct getJsonStruct(JsonNode node, String fieldName) {
        JsonNode fieldNode = node.get(fieldName);
        if (fieldNode != null && fieldNode.isObject()) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = OBJECT_MAPPER.convertValue(fieldNode, Map.class);
                Struct data = new Struct();
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        Object k = e.getKey();
                        if (k == null) {
                            continue;
                        }
                        String keyStr = k.toString();
                        if (keyStr == null) {
                            continue;
                        }
                        data.put(keyStr, e.getValue());
                    }
                }
                return data;
            } catch (Exception e) {
                PasskeyLogger.error("Passkey.DeserializationError", e);
                return new Struct();
            }
        }
        return new Struct();
    }
    
    /**
     * Written as the "state" property: for example, REGISTRATION_PENDING becomes
     * "registration_pending", which fromString maps back ignoring case.
     */
    @JsonProperty("state")
    public String getStateValue() {
        return state != null ? state.getValue() : null;
    }
    
    /**
     * Shows only the first eight characters of the CSRF token followed by "...". A shorter token
     * is shown whole, still with "..." appended.
     */
    @Override
    public String toString() {
        return "PasskeyState{" +
                "csrfToken='" + (csrfToken != null ? csrfToken.substring(0, Math.min(8, csrfToken.length())) + "..." : "null") + '\'' +
                ", state=" + state +
                ", username='" + username + '\'' +
                ", age=" + getAgeSeconds() + "s" +
                '}';
    }
}
