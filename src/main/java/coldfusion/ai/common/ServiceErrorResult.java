/*
 * Describes how a failed AI service call was classified: a flag saying whether the cached entry
 * should be evicted, plus either resource-bundle keys or a literal message and detail. Shared
 * constants cover the known cases, and UNKNOWN is the unclassified result, which does not evict.
 * Two static helpers support classification: one pulls a "message" value out of a raw JSON error
 * body, and one searches an exception's cause chain for a given type.
 */
package coldfusion.ai.common;

import java.util.Optional;

public class ServiceErrorResult {

    /**
     * SERVER_UNAVAILABLE, COLLECTION_NOT_FOUND, TIMEOUT and AUTH_FAILURE evict; RATE_LIMITED keeps
     * the cache, since it is created with false.
     */
    public static final ServiceErrorResult SERVER_UNAVAILABLE = new ServiceErrorResult(
            true, "SERVER_UNAVAILABLE_MESSAGE", "SERVER_UNAVAILABLE_DETAIL");

    public static final ServiceErrorResult COLLECTION_NOT_FOUND = new ServiceErrorResult(
            true, "COLLECTION_NOT_FOUND_MESSAGE", "COLLECTION_NOT_FOUND_DETAIL");


    public static final ServiceErrorResult TIMEOUT = new ServiceErrorResult(
            true, "TIMEOUT_MESSAGE", "TIMEOUT_DETAIL");


    public static final ServiceErrorResult AUTH_FAILURE = new ServiceErrorResult(
            true, "AUTH_FAILURE_MESSAGE", "AUTH_FAILURE_DETAIL");


    public static final ServiceErrorResult RATE_LIMITED = new ServiceErrorResult(
            false, "RATE_LIMITED_MESSAGE", "RATE_LIMITED_DETAIL");


    /**
     * The only constant built with the one-argument constructor, so isClassified is false and both
     * keys and messages are null.
     */
    public static final ServiceErrorResult UNKNOWN = new ServiceErrorResult(false);

    /**
     * Bounds the cause-chain walk in findCause so that a cycle longer than one link cannot loop
     * forever.
     */
    private static final int MAX_CAUSE_DEPTH = 20;

    private final boolean shouldEvictCache;
    private final boolean classified;
    private final String messageKey;
    private final String detailKey;
    private final String message;
    private final String detail;

    /**
     * Gives an unclassified result, with no keys and no message.
     */
    public ServiceErrorResult(boolean shouldEvictCache) {
        this.shouldEvictCache = shouldEvictCache;
        this.classified = false;
        this.messageKey = null;
        this.detailKey = null;
        this.message = null;
        this.detail = null;
    }

    /**
     * The result is classified and carries resource keys; message and detail stay null, so
     * hasDirectMessage is false.
     */
    public ServiceErrorResult(boolean shouldEvictCache, String messageKey, String detailKey) {
        this.shouldEvictCache = shouldEvictCache;
        this.classified = true;
        this.messageKey = messageKey;
        this.detailKey = detailKey;
        this.message = null;
        this.detail = null;
    }

    /**
     * The direct flag is never read; it only separates this literal-text constructor from the
     * key-based one with the same three leading types.
     */
    public ServiceErrorResult(boolean shouldEvictCache, String message, String detail, boolean direct) {
        this.shouldEvictCache = shouldEvictCache;
        this.classified = true;
        this.messageKey = null;
        this.detailKey = null;
        this.message = message;
        this.detail = detail;
    }

    public boolean shouldEvictCache() {
        return shouldEvictCache;
    }

    public boolean isClassified() {
        return classified;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getDetailKey() {
        return detailKey;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * True only for the literal-text constructor with a non-null message, so callers can choose
     * between literal text and the bundle keys.
     */
    public boolean hasDirectMessage() {
        return message != null;
    }

    /**
     * Returns the text between "message":" and the next double quote; for {"error":{"message":"Bad
     * key"}} it returns Bad key. If the marker is absent or the value is empty, raw is returned
     * unchanged, and raw must not be null.
     */
    public static String extractJsonMessage(String raw) {
        int msgStart = raw.indexOf("\"message\":\"");
        if (msgStart >= 0) {
            msgStart += "\"message\":\"".length();
            int msgEnd = raw.indexOf("\"", msgStart);
            if (msgEnd > msgStart) {
                return raw.substring(msgStart, msgEnd);
            }
        }
        return raw;
    }

    public static <T extends Throwable> Optional<T> findCause(Throwable ex, Class<T> type) {
        Throwable current = ex;
        // Checks at most MAX_CAUSE_DEPTH links, starting with ex itself, so a match on ex returns
        // ex.
        for (int i = 0; i < MAX_CAUSE_DEPTH && current != null; i++, current = current.getCause()) {
            if (type.isInstance(current)) {
                return Optional.of(type.cast(current));
            }
            // Stops on a Throwable that names itself as its cause, which would otherwise repeat
            // the same check until the depth limit.
            if (current.getCause() == current) {
                break;
            }
        }
        return Optional.empty();
    }
}
