/*
 * Reads a whole InputStream into memory through readAllBytes.
 */
package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtils
{
    private IOUtils()
    {
    }

    /** Reads the stream to its end; the stream is left open. */
    public static byte[] toByteArray(InputStream in) throws IOException
    {
        // Blocks until end of stream; an empty stream gives an empty array.
        return in.readAllBytes();
    }
}
