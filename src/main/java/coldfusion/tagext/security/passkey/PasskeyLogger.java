package coldfusion.tagext.security.passkey;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

/**
 * Static helpers that write to the security log with every line prefixed by "[PASSKEY] ". Keyed
 * methods look up text through RB by message key, and the Raw variants log the given text as is.
 */
public final class PasskeyLogger {

    private static final String LOG_PREFIX = "[PASSKEY] ";

    /**
     * Private constructor to prevent instantiation.
     */
    private PasskeyLogger() {
        // Throws even when reached by reflection, so no instance can exist.
        throw new UnsupportedOperationException(RB.getString(PasskeyLogger.class, "Passkey.LoggerUtilityClassError"));
    }

    /**
     * Logs a debug message.
     *
     * @param key the message key
     * @param msgArgs optional message arguments
     */
    public static void debug(String key, Object... msgArgs) {
        CFLogs.SECURITY_LOG.debug(formatMessage(key, msgArgs));
    }

    /**
     * Logs an info message.
     *
     * @param key the message key
     * @param msgArgs optional message arguments
     */
    public static void info(String key, Object... msgArgs) {
        CFLogs.SECURITY_LOG.info(formatMessage(key, msgArgs));
    }

    /**
     * Logs a warning message.
     *
     * @param key the message key
     * @param msgArgs optional message arguments
     */
    public static void warn(String key, Object... msgArgs) {
        CFLogs.SECURITY_LOG.warn(formatMessage(key, msgArgs));
    }

    /**
     * Logs an error message.
     *
     * @param key the message key
     * @param msgArgs optional message arguments
     */
    public static void error(String key, Object... msgArgs) {
        CFLogs.SECURITY_LOG.error(formatMessage(key, msgArgs));
    }

    /**
     * Logs an error message with exception.
     *
     * @param key the message key
     * @param throwable the exception
     * @param msgArgs optional message arguments
     */
    public static void error(String key, Throwable throwable, Object... msgArgs) {
        // A call like error(key, e) resolves here rather than to the plain varargs overload. This
        // overload is more specific, so the exception is logged as the throwable and not used as a
        // message argument.
        CFLogs.SECURITY_LOG.error(formatMessage(key, msgArgs), throwable);
    }

    /**
     * Formats a message with the PASSKEY prefix.
     *
     * @param key the message key
     * @param msgArgs the message arguments
     * @return the formatted message
     */
    private static String formatMessage(String key, Object... msgArgs) {
        // Lookup and formatting run before the logger checks its level, so arguments are resolved
        // even when that level is off.
        String msg = RB.getString(PasskeyLogger.class, key, msgArgs);
        return LOG_PREFIX + msg;
    }

    /**
     * Logs a raw debug message without key lookup.
     *
     * @param message the message
     */
    public static void debugRaw(String message) {
        CFLogs.SECURITY_LOG.debug(LOG_PREFIX + message);
    }

    /**
     * Logs a raw warning message without key lookup.
     *
     * @param message the message
     */
    public static void warnRaw(String message) {
        CFLogs.SECURITY_LOG.warn(LOG_PREFIX + message);
    }

    /**
     * Logs a raw error message without key lookup.
     *
     * @param message the message
     */
    public static void errorRaw(String message) {
        CFLogs.SECURITY_LOG.error(LOG_PREFIX + message);
    }

    /**
     * Logs a raw error message with exception.
     *
     * @param message the message
     * @param throwable the exception
     */
    public static void errorRaw(String message, Throwable throwable) {
        CFLogs.SECURITY_LOG.error(LOG_PREFIX + message, throwable);
    }

    /**
     * Gets a localized message without logging.
     *
     * @param key the message key
     * @param msgArgs optional message arguments
     * @return the localized message
     */
    public static String getMessage(String key, Object... msgArgs) {
        // Same lookup as the keyed log methods but without the prefix. Exceptions use it to carry
        // the text that was logged.
        return RB.getString(PasskeyLogger.class, key, msgArgs);
    }

}
