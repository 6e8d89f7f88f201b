package coldfusion.security.settings;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * Internal loader that reads {@code security-settings.json} using Gson.
 */
final class SecuritySettingsLoader {

    static final String FILE_NAME = "security-settings.json";

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private SecuritySettingsLoader() {
    }

    /*
     * Returns the raw file contents as an unmodifiable Map, or an empty Map if the file is absent or cannot be parsed.
     */
    static Map<String, Object> load() {
        // An absent path or a directory gives an empty map, so every setting falls back to its
        // coded default.
        File file = CFService.getFile(FILE_NAME);
        if (file == null || !file.exists() || !file.isFile()) {
            return Collections.emptyMap();
        }
        try (FileReader reader = new FileReader(file)) {
            Map<String, Object> result = new Gson().fromJson(reader, MAP_TYPE);
            // Gson returns null for an empty file, which is treated like an absent file.
            return result != null ? Collections.unmodifiableMap(result) : Collections.emptyMap();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(
                "Failed to load " + FILE_NAME
                + " \u2014 all settings will use coded defaults: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /*
     * Returns the last-modified timestamp of the settings file, or -1 if it does not exist.
     */
    static long getLastModified() {
        File file = CFService.getFile(FILE_NAME);
        // -1 marks an absent file, so a later change of presence also changes the value.
        return (file != null && file.exists()) ? file.lastModified() : -1L;
    }
}
