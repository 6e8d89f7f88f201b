package coldfusion.security.settings;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link SecuritySetting} subclass for JSON arrays of strings.
 *
 * <p>Merge strategy: additive-unique. Defaults are always retained; entries from {@code security-settings.json} are appended, skipping any already present.</p>
 */
public abstract class StringListSetting extends SecuritySetting<List<String>> {

    @Override
    public List<String> defaultValue() {
        return Collections.emptyList();
    }

    /*
     * Hook for subclasses to reject an entry by throwing SecuritySettingException. The default accepts any entry.
     */
    public void validateEntry(String entry) {
        // no-op default
    }

    @Override
    protected List<String> parse(Object rawValue) {
        // Null and non-array values fail with the setting key in the message.
        if (!(rawValue instanceof List<?>)) {
            throw new SecuritySettingException(key(),
                "expected a JSON array, got " + (rawValue == null ? "null" : rawValue.getClass().getSimpleName()));
        }
        List<?> raw = (List<?>) rawValue;
        List<String> result = new ArrayList<>(raw.size());
        for (Object item : raw) {
            if (item == null) {
                continue;
            }
            // Entries are trimmed before the merge, so " a " in the file matches "a" in the
            // defaults.
            String s = item.toString().trim();
            // Null items and blank strings are dropped silently rather than rejected.
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    @Override
    protected final List<String> merge(List<String> defaultVal, List<String> fileVal) {
        // Defaults keep their order and any duplicates among them; file entries are only appended
        // after them.
        List<String> merged = new ArrayList<>(defaultVal);
        for (String entry : fileVal) {
            try {
                // Only file entries are validated; defaults are never passed to validateEntry.
                validateEntry(entry);
            } catch (SecuritySettingException e) {
                // Log and skip; the rest of the list is still merged.
                CFLogs.SERVER_LOG.warn(
                    SecuritySettingsLoader.FILE_NAME + ": skipping invalid entry for [" + key() + "]: " + e.getMessage());
                continue;
            }
            // A file entry equal to a default or an earlier file entry is added once.
            if (!merged.contains(entry)) {
                merged.add(entry);
            }
        }
        return Collections.unmodifiableList(merged);
    }
}
