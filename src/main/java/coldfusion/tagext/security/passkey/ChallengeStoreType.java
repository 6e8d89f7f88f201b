package coldfusion.tagext.security.passkey;

/**
 * Enumeration for challenge store backend types.
 */
public enum ChallengeStoreType {
    MEMORY("memory"),
    EHCACHE("ehcache"),
    SERVER_CACHE("servercache");

    private final String value;

    ChallengeStoreType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Get enum from string value (case-insensitive)
     */
    public static ChallengeStoreType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return MEMORY; // Default
        }

        // Matching uses the lowercase value, not the constant name, so "SERVER_CACHE" becomes
        // "server_cache", matches nothing and falls back to MEMORY.
        String lower = value.toLowerCase().trim();

        // Accept "redis" as alias for server cache
        if ("redis".equals(lower)) {
            return SERVER_CACHE;
        }

        for (ChallengeStoreType type : values()) {
            if (type.value.equals(lower)) {
                return type;
            }
        }

        // Unknown value - default to memory
        return MEMORY;
    }

    /**
     * Check if value is valid
     */
    public static boolean isValid(String value) {
        // Unlike fromString, blank or unknown input gives false here, so check this to tell a typo
        // from a real MEMORY choice.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        String lower = value.toLowerCase().trim();
        if ("redis".equals(lower)) {
            return true;
        }

        for (ChallengeStoreType type : values()) {
            if (type.value.equals(lower)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // The "redis" alias is not kept; SERVER_CACHE prints as "servercache".
        return value;
    }
}
