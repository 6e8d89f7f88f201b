/*
 * Chooses between disk and memory by path prefix. Paths with the ram: prefix go to a static map
 * from a normalised name to the file's whole content, and every other path goes to the ordinary
 * java.io classes. The map is shared by all threads and all callers for the life of the class. An
 * in-memory file exists only once a stream opened on it has been closed, and RamFile answers File
 * queries from that same map.
 */
package coldfusion.vfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files for the engine, on disk or in memory. A path starting with ram:// names a file of the
 * in-memory file system, which lives as long as the server; any other path is a file on disk.
 * In-memory files are written in full when their output stream is closed.
 */
public final class VFSFileFactory
{
    /**
     * Keys are names produced by ramKey. Each value is a file's full content and is replaced as a
     * whole on every close.
     */
    private static final Map<String, byte[]> ramFiles = new ConcurrentHashMap<>();

    private VFSFileFactory()
    {
    }

    /** True for a path of the in-memory file system (ram://..., or ram:/... as File writes it). */
    public static boolean checkIfVFile(String path)
    {
        return path != null && path.toLowerCase(Locale.ROOT).startsWith("ram:/");
    }

    /** The in-memory file's name within the in-memory file system. */
    private static String ramKey(String path)
    {
        String rest = path.substring("ram:".length()).replace('\\', '/');
        while (rest.startsWith("/"))
            rest = rest.substring(1);
        return rest;
    }

    public static File getFileObject(String path)
    {
        return checkIfVFile(path) ? new RamFile(ramKey(path)) : new File(path);
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException
    {
        if (!checkIfVFile(path))
            return new FileInputStream(path);
        // An absent key is reported the same way a missing disk file is, with
        // FileNotFoundException.
        byte[] content = ramFiles.get(ramKey(path));
        if (content == null)
            throw new FileNotFoundException(path);
        return new ByteArrayInputStream(content);
    }

    public static OutputStream getOutputStream(String path) throws FileNotFoundException
    {
        return getOutputStream(path, false);
    }

    public static OutputStream getOutputStream(String path, boolean append) throws FileNotFoundException
    {
        if (!checkIfVFile(path))
            return new FileOutputStream(path, append);
        String key = ramKey(path);
        // Nothing reaches the map until close: a stream that is never closed leaves the file
        // unchanged. With two streams open on one file, the one closed last decides the content.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            public void close()
            {
                ramFiles.put(key, toByteArray());
            }
        };
        // Appending seeds the buffer with the current content, so close stores the old bytes
        // followed by the new ones. Appending to a file that doesn't exist starts empty.
        byte[] existing = append ? ramFiles.get(key) : null;
        if (existing != null)
            out.write(existing, 0, existing.length);
        return out;
    }

    /** A file of the in-memory file system; its path is ram://name. */
    static final class RamFile extends File
    {
        private static final long serialVersionUID = 1L;

        private final String key;

        RamFile(String key)
        {
            super("ram://" + key);
            this.key = key;
        }

        public String getPath()
        {
            return "ram://" + key;
        }

        public String getAbsolutePath()
        {
            return getPath();
        }

        public File getAbsoluteFile()
        {
            return this;
        }

        public String getCanonicalPath()
        {
            return getPath();
        }

        public File getCanonicalFile()
        {
            return this;
        }

        /**
         * A name counts as a file only after a stream on it has been closed.
         */
        public boolean exists()
        {
            return ramFiles.containsKey(key);
        }

        public boolean isFile()
        {
            return exists();
        }

        /**
         * There are no directories: a name with slashes is a single flat key.
         */
        public boolean isDirectory()
        {
            return false;
        }

        public long length()
        {
            byte[] content = ramFiles.get(key);
            // A missing file has length 0, as File.length gives for a missing disk file.
            return content == null ? 0 : content.length;
        }

        public boolean delete()
        {
            return ramFiles.remove(key) != null;
        }
    }
}
