/*
 * Checks the BrowseDir command against a temporary folder holding one file and one subfolder. Each
 * entry comes back as five items, with the file's entry first here. A request without the folder
 * field gets an RDS error message rather than an exception text.
 */
package coldfusion.rds;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BrowseDirServletTest
{
    @Test
    void listsAFolderAsFiveItemsPerEntry() throws Exception
    {
        Path dir = Files.createTempDirectory("rdsbrowse");
        Files.createDirectory(dir.resolve("sub"));
        Files.write(dir.resolve("a.cfm"), "hello".getBytes());

        RdsClient.Answer answer = RdsClient.post("BrowseDir_Studio", null, null, dir.toString());
        assertNull(answer.error);
        // Two entries of five items each make ten, and item 3 is the file's size, the five bytes
        // of "hello".
        assertEquals(10, answer.items.size());
        assertEquals("F:", answer.item(0));
        assertEquals("a.cfm", answer.item(1));
        assertEquals("5", answer.item(3));
        assertEquals("D:", answer.item(5));
        assertEquals("sub", answer.item(6));
        // a request without the folder is an RDS error, not Java's exception text
        assertEquals("The RDS command BROWSEDIR failed: The RDS path null is not an absolute path.",
                RdsClient.post("BROWSEDIR", null, null).error);
    }
}
