/*
 * Tests a wrapper that opens a file in a named mode with an optional charset and a seekable flag,
 * then reads characters or lines, writes, seeks, skips and closes it. Each test builds its file in
 * a temporary directory that JUnit creates for it, so no file carries over between tests. Failures
 * are checked by the exception type the wrapper throws, and sometimes by its fields or detail
 * text.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStreamWrapperTest
{
    @TempDir
    Path dir;

    @Test
    void readWriteAppendAndModes() throws Exception
    {
        File f = dir.resolve("notes.txt").toFile();
        FileStreamWrapper w = new FileStreamWrapper(f, "write", null, false);
        w.write("first line\nsecond line\n");
        w.close();
        // The mode name is accepted in mixed case, and this append adds UTF-8 text after the
        // earlier write that gave no charset.
        FileStreamWrapper a = new FileStreamWrapper(f, "Append", "UTF-8", false);
        a.write("third line, café\n");
        a.close();

        FileStreamWrapper r = new FileStreamWrapper(f, "read", null, false);
        assertEquals("first line", r.readLine());
        assertEquals(List.of("second line", "third line, café"), r.readLines(1));
        assertTrue(r.isEndOfFile());
        // Past the last line, readLine throws instead of returning null.
        assertThrows(FileUtils.EndOfFileException.class, r::readLine);
        // the harmless mistake: writing to a file opened for read
        FileStreamWrapper.InvalidFileOperationException e =
                assertThrows(FileStreamWrapper.InvalidFileOperationException.class, () -> r.write("x"));
        assertEquals("write", e.operation);
        assertEquals("read", e.mode);
        Map meta = (Map) r.getMetadata();
        assertEquals("open", meta.get("status"));
        // The size entry is the file's byte length as a string.
        assertEquals(String.valueOf(f.length()), meta.get("size"));
        r.close();
        assertThrows(FileStreamWrapper.FileClosedException.class, r::readLine);
        // "readwrite" is refused here because seekable is false; seekableBinaryAccess opens the
        // same mode with seekable true.
        assertThrows(FileStreamWrapper.InvalidModeException.class, () -> new FileStreamWrapper(f, "readwrite", null, false));
        // lines before a start line, read after a line of them: all of them
        FileStreamWrapper back = new FileStreamWrapper(f, "read", "UTF-8", false);
        back.readLine();
        back.readLine();
        assertEquals(List.of("second line", "third line, café"), back.readLines(3, -2));
        // the first line after a read of some characters
        FileStreamWrapper part = new FileStreamWrapper(f, "read", "UTF-8", false);
        // In a text mode, read returns a String of characters.
        assertEquals("fir", part.read(3));
        assertEquals(List.of("first line"), part.readLines(0, 1));
        // a line by its number after reading past the end of a line
        part.read(14);
        assertEquals(List.of("third line, café"), part.readLines(2, 1));
        assertThrows(FileUtils.FileNotFoundException.class, () -> new FileStreamWrapper(new File(dir.toFile(), "none.txt"), "read", null, false));
        FileStreamWrapper.GeneralIOException charset =
                assertThrows(FileStreamWrapper.GeneralIOException.class, () -> new FileStreamWrapper(f, "read", "UTF-99", false));
        assertTrue(charset.getDetail().contains("UTF-99"), charset.getDetail());
    }

    @Test
    void seekableBinaryAccess() throws Exception
    {
        File f = dir.resolve("data.bin").toFile();
        Files.write(f.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));

        FileStreamWrapper rw = new FileStreamWrapper(f, "readwrite", null, true);
        // seek(2) then read(2) gives "23" and leaves the position at 4, skip(3) moves it to 7, and
        // "AB" overwrites bytes 7 and 8.
        rw.seek(2);
        assertArrayEquals("23".getBytes(), (byte[]) rw.read(2));
        rw.skip(3);
        rw.write("AB");
        rw.seek(0);
        // Asking for 20 bytes returns only the 10 the file holds, which leaves it at end of file.
        assertArrayEquals("0123456AB9".getBytes(), (byte[]) rw.read(20));
        assertTrue(rw.isEndOfFile());
        rw.close();

        FileStreamWrapper rb = new FileStreamWrapper(f, "readbinary", null, false);
        // A readbinary file that is not seekable refuses seek, and read(0) is refused as a buffer
        // size; since neither moves the position, the file is not at its end.
        assertThrows(FileStreamWrapper.InvalidFileOperationException.class, () -> rb.seek(1));
        assertThrows(FileStreamWrapper.IllegalBufferSizeException.class, () -> rb.read(0));
        assertFalse(rb.isEndOfFile());
        rb.close();
    }

    /** A seekable file's lines are decoded with the file's charset. */
    @Test
    void seekableReadLineDecodesCharset() throws Exception
    {
        File f = dir.resolve("utf8.txt").toFile();
        Files.writeString(f.toPath(), "café\nnaïve €5\n", StandardCharsets.UTF_8);
        FileStreamWrapper r = new FileStreamWrapper(f, "read", "UTF-8", true);
        assertEquals("café", r.readLine());
        assertEquals(List.of("naïve €5"), r.readLines(1));
        r.close();
    }
}
