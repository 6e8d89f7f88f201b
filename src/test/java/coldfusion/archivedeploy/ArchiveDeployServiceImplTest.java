/*
 * Every test sets coldfusion.rootDir to a cfusion folder inside a JUnit temp dir, then builds
 * ArchiveDeployServiceImpl from a settings file and a root path. store() writes the archive
 * definitions and log flags to that file and load() reads them, so a second instance over the same
 * file sees what the first one stored. A definition's file list is edited directly through
 * getFiles(). archive(name, file) writes a .car under getArchivePath(), and retrieveArchive
 * followed by deploy puts the archived files back. The tests also cover a settings file that does
 * not exist yet and the names the service refuses.
 */
package coldfusion.archivedeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Defining an archive, writing it as a .car in the packages folder, keeping the definitions in
 * the service's file, and deploying the .car back.
 */
class ArchiveDeployServiceImplTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void serverRoot()
    {
        // The settings file in the first test sits under this same cfusion folder, so nothing the
        // service writes leaves the temp dir.
        System.setProperty("coldfusion.rootDir", dir.resolve("cfusion").toString());
    }

    @Test
    void archivesAndDeploys() throws Exception
    {
        Path site = Files.createDirectories(dir.resolve("site/css"));
        Files.writeString(dir.resolve("site/index.cfm"), "<cfoutput>hi</cfoutput>");
        Files.writeString(site.resolve("main.css"), "body{}");
        File settings = dir.resolve("cfusion/lib/neo-archive.settings").toFile();

        ArchiveDeployServiceImpl service = new ArchiveDeployServiceImpl(settings, dir.toString());
        // The test runs store, load and start in that order before it defines any archive; the
        // stop() at the end pairs with this start().
        service.store();
        service.load();
        service.start();
        Archive archive = service.createArchive("site");
        // The list from getFiles() is live: adding the folder's path here is what gets archived
        // and later stored. It counts as one entry even though the folder holds two files.
        archive.getFiles().add(dir.resolve("site").toString());

        // The second argument is a file name resolved against getArchivePath(), not a path chosen
        // by the caller.
        service.archive("site", "site.car");
        File car = new File(service.getArchivePath(), "site.car");
        assertTrue(car.isFile());

        // the definition was stored, and a new service reads it back
        ArchiveDeployServiceImpl reloaded = new ArchiveDeployServiceImpl(settings, dir.toString());
        reloaded.load();
        assertEquals(1, ((Archive) reloaded.getArchive("site")).getFiles().size());

        // Deleting one file and changing the other before deploying lets the asserts show that
        // deploy recreates missing files and overwrites changed ones from the .car.
        Files.delete(site.resolve("main.css"));
        Files.writeString(dir.resolve("site/index.cfm"), "changed");
        assertTrue(reloaded.deploy(reloaded.retrieveArchive(car.getPath())));
        assertEquals("body{}", Files.readString(site.resolve("main.css")));
        assertEquals("<cfoutput>hi</cfoutput>", Files.readString(dir.resolve("site/index.cfm")));
        service.stop();
    }

    @Test
    void aNewServiceWithoutSettingsFileStartsEmpty() throws Exception
    {
        // The settings file lies in a folder that does not exist, so load() gives an empty list;
        // the reload below shows that store() still writes the file there.
        ArchiveDeployServiceImpl service = new ArchiveDeployServiceImpl(dir.resolve("none/neo-archive.settings").toFile(), dir.toString());
        service.load();
        assertTrue(service.getArchives().isEmpty());
        service.createArchive("site").getFiles().add(dir.toString());
        // Only the deploy flag is set, so a false getLogArchive() after reloading shows the two
        // flags are stored separately and default to false.
        service.setLogDeploy(true);
        service.store();
        ArchiveDeployServiceImpl reloaded = new ArchiveDeployServiceImpl(dir.resolve("none/neo-archive.settings").toFile(), dir.toString());
        reloaded.load();
        assertEquals(1, reloaded.getArchives().size());
        assertTrue(reloaded.getLogDeploy());
        assertFalse(reloaded.getLogArchive());
    }

    @Test
    void refusesUnknownNamesAndFilesOutsidePackages() throws Exception
    {
        ArchiveDeployServiceImpl service = new ArchiveDeployServiceImpl(dir.resolve("a.settings").toFile(), dir.toString());
        service.store();
        service.load();
        service.createArchive("site").getFiles().add(dir.toString());

        // An undefined archive name fails with InvalidArchiveNameException. A file name that
        // climbs out with "..", does not end in .car, or has nothing before .car fails with
        // InvalidArchiveFileException.
        assertThrows(ArchiveDeployServiceImpl.InvalidArchiveNameException.class, () -> service.archive("nosuch", "x.car"));
        assertThrows(Archive.InvalidArchiveFileException.class, () -> service.archive("site", "../outside.car"));
        assertThrows(Archive.InvalidArchiveFileException.class, () -> service.archive("site", "site.zip"));
        assertThrows(Archive.InvalidArchiveFileException.class, () -> service.archive("site", ".car"));
        // the packages folder lies in the archived folder: the .car being written is not put in itself
        service.archive("site", "self.car");
        try (java.util.zip.ZipFile car = new java.util.zip.ZipFile(new File(service.getArchivePath(), "self.car"))) {
            // Entries are matched by the end of their names, so self.car at any depth inside the
            // zip would fail the check.
            assertTrue(car.stream().noneMatch(e -> e.getName().endsWith("self.car")));
        }
        // The file has the .car extension but is not a zip, and retrieveArchive refuses it as an
        // invalid archive.
        Path notCar = Files.writeString(dir.resolve("other.car"), "not a zip");
        assertThrows(Archive.InvalidArchiveFileException.class, () -> service.retrieveArchive(notCar.toString()));
    }
}
