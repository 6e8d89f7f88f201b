/*
 * Takes the FILEIO command through a whole file life: creating a folder, writing and reading
 * binary content, testing existence, renaming, and removing the folder with what is in it. Each
 * step is checked both in the answer and on disk. Bad requests must come back as RDS error
 * messages, and cf_directory must report the runtime's root folder.
 */
package coldfusion.rds;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileServletTest
{
    @Test
    void writesReadsRenamesAndRemovesAFile() throws Exception
    {
        Path dir = Files.createTempDirectory("rdsfile");
        String file = dir.resolve("new/page.cfm").toString();
        // The content holds a zero byte, a 0xff byte and a newline, so the round trip shows that
        // raw bytes survive write and read.
        byte[] content = {'<', 'b', '>', 0, (byte) 0xff, '\n'};

        assertNull(RdsClient.post("FILEIO", null, null, dir.resolve("new").toString(), "create").error);
        // A second create of the same folder fails, and its message wraps the underlying cause.
        assertEquals("The directory " + dir.resolve("new") + " could not be created: The file or directory "
                + dir.resolve("new") + " already exists.", RdsClient.post("FILEIO", null, null, dir.resolve("new").toString(), "create").error);
        // Write takes its content as the fourth field, after an empty third one; the file lands in
        // the folder just created.
        assertNull(RdsClient.post("FILEIO", null, null, file, "write", "", content).error);
        RdsClient.Answer read = RdsClient.post("FILEIO", null, null, file, "READ");
        assertArrayEquals(content, read.items.get(0));
        // Item 2 of a read answer is Normal for the plain file written here.
        assertEquals("Normal", read.item(2));
        assertNull(RdsClient.post("FILEIO", null, null, file, "existence").error);

        String renamed = dir.resolve("new/other.cfm").toString();
        // Rename takes the new full path in the fourth field, in the place where write takes its
        // content.
        assertNull(RdsClient.post("FILEIO", null, null, file, "rename", "", renamed).error);
        assertFalse(Files.exists(dir.resolve("new/page.cfm")));
        assertTrue(Files.exists(dir.resolve("new/other.cfm")));
        // a link in the folder is removed with it, and what it leads to is left alone
        Path elsewhere = Files.createTempDirectory("rdselsewhere");
        Files.write(elsewhere.resolve("kept.txt"), "x".getBytes());
        Files.createSymbolicLink(dir.resolve("new/link"), elsewhere);
        assertNull(RdsClient.post("FILEIO", null, null, dir.resolve("new").toString(), "remove").error);
        assertFalse(Files.exists(dir.resolve("new")));
        assertTrue(Files.exists(elsewhere.resolve("kept.txt")));

        // a missing file, an unknown operation and a relative path are RDS errors
        assertNotNull(RdsClient.post("FILEIO", null, null, renamed, "existence").error);
        assertNotNull(RdsClient.post("FILEIO", null, null, renamed, "chmod").error);
        assertNotNull(RdsClient.post("FILEIO", null, null, "rel/x.cfm", "read").error);
        // a request without its operation or its content is answered without Java's exception text,
        // and leaves the file alone
        assertEquals("The file operation NULL is not supported.", RdsClient.post("FILEIO", null, null, file).error);
        // The file is written first so that the failed write below can be shown to leave its
        // content as it was.
        Files.write(dir.resolve("kept.cfm"), "kept".getBytes());
        assertEquals("The file " + dir.resolve("kept.cfm") + " could not be written: the request has no content.",
                RdsClient.post("FILEIO", null, null, dir.resolve("kept.cfm").toString(), "write").error);
        assertEquals("kept", Files.readString(dir.resolve("kept.cfm")));
        // cf_directory is sent with an empty path, and its single item is the root folder as UTF-8
        // bytes.
        assertEquals(new String(RdsClient.post("FILEIO", null, null, "", "cf_directory").items.get(0), StandardCharsets.UTF_8),
                coldfusion.server.ServiceFactory.getRuntimeService().getRootDir());
    }
}
