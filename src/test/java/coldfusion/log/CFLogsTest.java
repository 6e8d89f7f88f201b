/*
 * Points coldfusion.rootDir at a temporary directory, logs through two categories, and reads back
 * the files they wrote under logs/ there.
 */
package coldfusion.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each log category writes its own file in the logs folder under the server root.
 */
class CFLogsTest
{
    @TempDir
    Path dir;

    @Test
    void categoriesWriteTheirFiles() throws Exception
    {
        // The property is set before any logging, so the files are written under the temporary
        // root.
        System.setProperty("coldfusion.rootDir", dir.toString());
        CFLogs.APPLICATION_LOG.info("Application \"shop\" started");
        CFLogs.APPLICATION_LOG.debug("not written at the INFO level");
        CFLogs.CAR_LOG.error("Archive failed", new IllegalStateException("disk full"));

        String app = Files.readString(dir.resolve("logs/application.log"));
        assertTrue(app.startsWith("\"INFO\","), app);
        // The message is written as a quoted CSV field, with its inner quotes doubled.
        assertTrue(app.contains("\"Application \"\"shop\"\" started\""), app);
        // The debug message is below INFO, so it is dropped.
        assertFalse(app.contains("not written"), app);

        String car = Files.readString(dir.resolve("logs/car.log"));
        assertTrue(car.contains("\"ERROR\"") && car.contains("IllegalStateException: disk full"), car);
        // Neither category writes to server.log.
        assertTrue(Files.notExists(dir.resolve("logs/server.log")));
    }
}
