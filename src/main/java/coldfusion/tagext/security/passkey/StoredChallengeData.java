/*
 * Holds one passkey challenge: the WebAuthn options sent to the client, the registration options
 * that produced them, a creation time in epoch milliseconds and a lifecycle state. The state
 * starts at INITIATED and can leave it only once, through markValidated or markExpired, so a
 * challenge is consumed at most once. Expiry is computed from the timestamp on each call rather
 * than stored. toJson and fromJson round-trip all four values through Jackson, with fromJson
 * falling back to defaults for missing or unreadable parts.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores challenge data with timestamp, state tracking, and originating registration options for passkey operations.
 * 
 * This class provides functionality to:
 * <ul>
 * <li>Store WebAuthn options (credential creation or retrieval options)</li>
 * <li>Store state tracking (INITIATED, VALIDATED, EXPIRED)</li>
 * <li>Store the original PasskeyRegistrationOptions</li>
 * <li>Check expiration based on timestamp and configurable TTL</li>
 * <li>Mark state transitions in a thread-safe manner</li>
 * <li>Serialize to/from JSON</li>
 * </ul>
 * 
 * @see PasskeyRegistrationOptions
 * @see Struct
 */
public class StoredChallengeData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public final Struct options;
    
    public final PasskeyRegistrationOptions originalRegistrationOptions;
    
    public final long timestamp;
    
    /**
     * Volatile so that getState sees the latest transition without taking the lock that the mark
     * methods hold.
     */
    private volatile ChallengeState state;

    private transient static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public StoredChallengeData(Struct options, PasskeyRegistrationOptions originalRegistrationOptions, long timestamp) {
        this.options = options;
        this.originalRegistrationOptions = originalRegistrationOptions;
        this.timestamp = timestamp;
        this.state = ChallengeState.INITIATED;
    }
    
    /**
     * Used by fromJson to restore a saved state; a null state falls back to INITIATED so the
     * object is never left without one.
     */
    StoredChallengeData(Struct options, PasskeyRegistrationOptions originalRegistrationOptions, long timestamp, ChallengeState state) {
        this.options = options;
        this.originalRegistrationOptions = originalRegistrationOptions;
        this.timestamp = timestamp;
        this.state = state != null ? state : ChallengeState.INITIATED;
    }

    
    public Struct getOptions() {
        return options;
    }
    
    public ChallengeState getState() {
        return state;
    }
    

    /**
     * Synchronized so the check and the set happen as one step: of two concurrent callers only one
     * gets true, and a challenge already EXPIRED can no longer be validated.
     */
    public synchronized boolean markValidated() {
        if (state == ChallengeState.INITIATED) {
            state = ChallengeState.VALIDATED;
            return true;
        }
        return false;
    }
    
    /**
     * Mirrors markValidated: returns false once the challenge is VALIDATED or already EXPIRED, so
     * a late expiry cannot undo a successful validation.
     */
    public synchronized boolean markExpired() {
        if (state == ChallengeState.INITIATED) {
            state = ChallengeState.EXPIRED;
            return true;
        }
        return false;
    }
    
    /**
     * Checks if this challenge has expired based on the given TTL.
     * 
     * @param expirySeconds The time-to-live in seconds
     * @return true if the challenge has expired, false otherwise
     */
    public boolean isExpired(long expirySeconds) {
        // Integer division truncates the age, so with a TTL of 60 a challenge 60.9 s old gives age
        // 60 and is not expired, while one 61.2 s old gives 61 and is.
        long currentTime = System.currentTimeMillis();
        long ageSeconds = (currentTime - this.timestamp) / 1000;
        return ageSeconds > expirySeconds;
    }
    
    /**
     * Gets the age of this challenge in seconds.
     * 
     * @return The age of the challenge in seconds
     */
    public long getAgeSeconds() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - this.timestamp) / 1000;
    }
    

    /**
     * Options are copied into a LinkedHashMap so Jackson writes them as a plain map; the
     * registrationOptions key is omitted entirely when there are none, which fromJson treats as
     * null.
     */
    public String toJson() {
        try {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("timestamp", timestamp);
            map.put("state", state.name());
            map.put("options", options != null ? new LinkedHashMap<>(options) : null);
            if (originalRegistrationOptions != null) {
                map.put("registrationOptions", originalRegistrationOptions);
            }
            return OBJECT_MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.SerializationError", e);
            // Serialization failure is logged and rethrown instead of returning a partial string.
            throw new PasskeyException(PasskeyLogger.getMessage("Passkey.SerializationError"), e);
        }
    }
    
    /**
     * Returns null for blank input or unparseable JSON; otherwise every missing piece is
     * defaulted: no timestamp means now, an unknown state name means INITIATED, absent options
     * give an empty Struct.
     */
    public static StoredChallengeData fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        
        try {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            
            long timestamp = node.has("timestamp") ? node.get("timestamp").asLong() : System.currentTimeMillis();
            
            ChallengeState state = ChallengeState.INITIATED;
            if (node.has("state") && !node.get("state").isNull()) {
                try {
                    state = ChallengeState.valueOf(node.get("state").asText());
                } catch (IllegalArgumentException e) {
                    // ignore, use default
                }
            }
            
            Struct options = jsonNodeToStruct(node.get("options"));
            
            PasskeyRegistrationOptions registrationOptions = null;
            JsonNode regOptsNode = node.get("registrationOptions");
            if (regOptsNode != null && regOptsNode.isObject()) {
                // Only an object node is bound; a null or scalar value leaves registrationOptions
                // null rather than failing the whole read.
                registrationOptions = OBJECT_MAPPER.treeToValue(regOptsNode, PasskeyRegistrationOptions.class);
            }
            
            return new StoredChallengeData(options, registrationOptions, timestamp, state);
            
        } catch (JsonProcessingException e) {
            PasskeyLogger.error("Passkey.DeserializationError", e);
            return null;
        }
    }
    
    /**
     * Always returns a Struct, never null: a missing or non-object node gives an empty one, and
     * any conversion error is swallowed, keeping whatever entries were copied before it.
     */
    private static Struct jsonNodeToStruct(JsonNode node) {
        Struct result = new Struct();
        
        if (node == null || !node.isObject()) {
            return result;
        }
        
        try {
            Map<String, Object> map = OBJECT_MAPPER.convertValue(node, Map.class);
            if (map != null) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    Object k = entry.getKey();
                    if (k == null) {
                        continue;
                    }
                    String keyStr = k.toString();
                    if (keyStr != null) {
                        result.put(keyStr, entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        return result;
    }
}
