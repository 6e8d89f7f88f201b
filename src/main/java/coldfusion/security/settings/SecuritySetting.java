/*
 * Caches one parsed setting and refreshes it whenever the loader reports a new last-modified
 * stamp. Subclasses supply key, default, parse and merge. get reloads the file, resolves the value
 * under the instance lock and publishes it and the stamp through volatile fields.
 */
package coldfusion.security.settings;

import coldfusion.log.CFLogs;

import java.util.Map;

/**
 * One entry of {@code security-settings.json}: its key, its coded default, how the raw JSON value is
 * parsed and how it is merged with the default. The value is read again whenever the file's
 * last-modified time changes; an absent key, or a value that fails to parse, gives the default.
 */
public abstract class SecuritySetting<T> {

    private volatile T value;
    private volatile long loadedStamp;

    public abstract String key();

    public abstract T defaultValue();

    protected abstract T parse(Object rawValue);

    protected abstract T merge(T defaultVal, T fileVal);

    public T get() {
        long stamp = SecuritySettingsLoader.getLastModified();
        T current = value;
        // The first call always loads because value starts null. Two threads that both see a stale
        // stamp each reload, one after the other under the lock.
        if (current == null || stamp != loadedStamp) {
            synchronized (this) {
                current = resolve(SecuritySettingsLoader.load());
                value = current;
                loadedStamp = stamp;
            }
        }
        return current;
    }

    private T resolve(Map<String, Object> file) {
        if (!file.containsKey(key())) {
            return defaultValue();
        }
        try {
            return merge(defaultValue(), parse(file.get(key())));
        } catch (SecuritySettingException e) {
            CFLogs.SERVER_LOG.warn(SecuritySettingsLoader.FILE_NAME + ": using the default for [" + key() + "]: " + e.getMessage());
            return defaultValue();
        }
    }
}
