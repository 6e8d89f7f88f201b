/*
 * Checks the version strings against the bundled build values. It then creates update jars under
 * lib/updates of a temporary server root. The highest update number becomes the third part of the
 * version. A level already read changes only on reload. The base build comes from the lib folder
 * named.
 */
package coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The version strings come from the bundles that ship with the build, and the update level
 * from the updates installed under a server root.
 */
class VersionTest
{
    @TempDir
    Path root;

    @Test
    void versionFromBundlesAndUpdates() throws Exception
    {
        assertEquals("1", Version.getBuild());
        assertEquals("2026-01-15", Version.getBuildDate());
        assertEquals("2025,0,0,1", Version.getBaseVersion());

        Path updates = Files.createDirectories(root.resolve("lib/updates"));
        Files.createFile(updates.resolve("hf-2025-00002.jar"));
        Files.createFile(updates.resolve("hf-2025-00003.jar"));
        // Two update jars numbered 2 and 3 give update level 3, the highest number rather than the
        // count of 2.
        assertEquals("2025,0,3,1", Version.getVersionString(root.toString()));
        // Takes no root, yet reports the level found for the root of the previous call, with dots
        // in place of commas.
        assertEquals("2025.0.3.1", Version.getVersionStringWithDotSeparator());

        // a blank root has no updates; a new update is seen only on reload
        assertEquals("0", Version.getUpdateLevel(" "));
        // Added after level 3 was read, so the plain call still answers 3 and only the reload flag
        // finds 4.
        Files.createFile(updates.resolve("hf-2025-00004.jar"));
        assertEquals("3", Version.getUpdateLevel(root.toString()));
        assertEquals("4", Version.getUpdateLevel(root.toString(), true));

        // the build is read from the cfusion.jar of the lib folder named, not from the running engine
        assertEquals("00000", Version.getBaseBuildNumber(root.resolve("lib").toString()));
    }
}
