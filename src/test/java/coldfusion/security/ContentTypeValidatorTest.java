/*
 * Tests ContentTypeValidator.validate on files written into a JUnit temp folder, where content
 * must agree with the file's extension. PNG content under .txt is refused with the detected type
 * reported, and matching content is accepted. A script is accepted only under .sh, and NUL bytes
 * in text are refused. Empty files pass, while absent or null paths give an invalid result rather
 * than an exception.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentTypeValidatorTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};

    @TempDir
    Path dir;

    /**
     * Writes the bytes under the given name in the temp folder and validates the path that
     * Files.write returns.
     */
    private ContentTypeValidator.ValidationResult check(String name, byte[] content) throws Exception {
        return ContentTypeValidator.validate(Files.write(dir.resolve(name), content));
    }

    @Test
    void refusesAPngNamedTxtAndAcceptsMatchingContent() throws Exception {
        ContentTypeValidator.ValidationResult png = check("photo.txt", PNG);
        assertFalse(png.valid());
        assertEquals("PNG", png.detectedMimeType());
        assertEquals("The content of the file photo.txt was refused: " + png.reason(),
                new ContentTypeValidationException("photo.txt", png.reason()).getMessage());
        assertTrue(check("notes.txt", "plain words".getBytes(StandardCharsets.UTF_8)).valid());
        // The upper-case extension still matches its content.
        assertTrue(check("bundle.ZIP", new byte[] {0x50, 0x4B, 0x03, 0x04, 1, 2}).valid());
        assertTrue(check("photo.png", PNG).valid());
    }

    @Test
    void scriptsNulBytesAndMissingFiles() throws Exception {
        byte[] script = "#!/bin/sh\necho hi\n".getBytes(StandardCharsets.UTF_8);
        assertFalse(check("report.pdf", script).valid());
        assertTrue(check("setup.sh", script).valid());
        assertFalse(check("data.csv", new byte[] {'a', ',', 0, 'b'}).valid());
        assertFalse(check("archive.gz", PNG).valid());
        assertTrue(check("empty.txt", new byte[0]).valid());
        assertFalse(ContentTypeValidator.validate(dir.resolve("absent.txt")).valid());
        assertFalse(ContentTypeValidator.validate(null).valid());
    }
}
