/*
 * Tests how StringListSetting merges a JSON settings file into its defaults. The file sits in lib
 * under a temporary server root, set through the CFService root property for the whole class and
 * restored afterwards. Each rewrite moves the file's modification time ahead, by 2, 4 and then 6
 * seconds. That way every version is later than the one before, even when both are written within
 * the same second.
 */
package coldfusion.security.settings;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringListSettingTest {

    static Path file;

    /**
     * The root property's value before this class changed it, or null if it was not set.
     */
    static String previousRoot;

    @AfterAll
    static void restoreRoot() {
        // Clearing rather than setting null, since System.setProperty refuses a null value.
        if (previousRoot == null) {
            System.clearProperty(CFService.ROOT_DIR_PROPERTY);
        } else {
            System.setProperty(CFService.ROOT_DIR_PROPERTY, previousRoot);
        }
    }

    @BeforeAll
    static void serverRoot() throws Exception {
        Path root = Files.createTempDirectory("cfsettings");
        Files.createDirectories(root.resolve("lib"));
        // The file name comes from SecuritySettingsLoader, so the test writes where the loader
        // looks.
        file = root.resolve("lib").resolve(SecuritySettingsLoader.FILE_NAME);
        previousRoot = System.getProperty(CFService.ROOT_DIR_PROPERTY);
        System.setProperty(CFService.ROOT_DIR_PROPERTY, root.toString());
    }

    /**
     * Reads the list under the given JSON key, defaults to localhost, and refuses any entry
     * containing "*".
     */
    static class AllowedHosts extends StringListSetting {
        private final String key;

        AllowedHosts(String key) {
            this.key = key;
        }

        @Override
        public String key() {
            return key;
        }

        @Override
        public List<String> defaultValue() {
            return List.of("localhost");
        }

        @Override
        public void validateEntry(String entry) {
            if (entry.contains("*")) {
                throw new SecuritySettingException(key, "wildcards are not allowed");
            }
        }
    }

    @Test
    void mergesFileEntriesAfterTheDefaults() throws Exception {
        // With no file at all, get returns just the default list.
        Files.deleteIfExists(file);
        AllowedHosts hosts = new AllowedHosts("allowedHosts");
        assertEquals(List.of("localhost"), hosts.get());
        // " example.com " is trimmed, localhost is already in the defaults, "*.evil.test" is
        // refused by validateEntry, and null and empty entries are dropped. The second example.com
        // is a duplicate. That leaves the defaults followed by example.com and api.example.com.
        Files.writeString(file, "{\"allowedHosts\": [\" example.com \", \"localhost\", \"*.evil.test\", null, \"\", \"example.com\", \"api.example.com\"]}");
        file.toFile().setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(List.of("localhost", "example.com", "api.example.com"), hosts.get());
    }

    @Test
    void wrongShapesAndBrokenFilesGiveTheDefault() throws Exception {
        // A string where a list is expected gives the default, as does a key absent from the file.
        Files.writeString(file, "{\"allowedHosts\": \"example.com\", \"other\": [\"x\"]}");
        file.toFile().setLastModified(System.currentTimeMillis() + 4000);
        assertEquals(List.of("localhost"), new AllowedHosts("allowedHosts").get());
        assertEquals(List.of("localhost"), new AllowedHosts("missingKey").get());
        // Unparseable JSON gives the default, even for the key "other", which held a valid list in
        // the previous version.
        Files.writeString(file, "{ not json");
        file.toFile().setLastModified(System.currentTimeMillis() + 6000);
        assertEquals(List.of("localhost"), new AllowedHosts("other").get());
        // parse of a value that is not a list throws instead of falling back.
        assertThrows(SecuritySettingException.class, () -> new AllowedHosts("k").parse(42));
    }
}
