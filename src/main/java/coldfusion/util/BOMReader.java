/*
 * Base for readers that decode template bytes after checking for a byte order mark. The static
 * helpers peek at a BufferedInputStream with mark and reset, consuming bytes only when a mark
 * matches; subclasses use them to choose the encoding and then set reader and in. read and close
 * go to the decoding reader when there is one. A subclass that leaves reader null makes read fail,
 * while close still closes the raw stream.
 */
package coldfusion.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A Reader over a byte stream whose character encoding may be announced by a byte order mark.
 * Subclasses set up reader (the decoding reader) and in (the marked byte stream); a BOM, or an
 * encoding given on purpose, sets explicitEncodingSet.
 */
public abstract class BOMReader extends Reader
{
    protected Reader reader;
    protected InputStream in;
    protected boolean explicitEncodingSet;

    /**
     * True when the stream starts with the given bytes, which are then consumed; otherwise the
     * stream is reset to where it was.
     */
    protected static boolean startsWith(BufferedInputStream in, byte[] prefix) throws IOException
    {
        // The mark limit covers the whole prefix, so reset stays valid after every byte of it has
        // been read.
        in.mark(prefix.length + 1);
        for (int i = 0; i < prefix.length; i++) {
            // Masking the signed byte lets it compare with read()'s 0 to 255 result; end of stream
            // (-1) never matches.
            if (in.read() != (prefix[i] & 0xff)) {
                in.reset();
                return false;
            }
        }
        return true;
    }

    /**
     * The encoding that a byte order mark at the start of the stream names (UTF-8, UTF-16 or
     * UTF-32, big or little endian), with the mark skipped; null, and the stream left as it was,
     * when there is none.
     */
    protected static String getBOMEncoding(BufferedInputStream in) throws IOException
    {
        // Up to four bytes are read and the stream is then reset, so a stream shorter than a mark
        // is handled by the n checks below.
        in.mark(4);
        int[] b = new int[4];
        int n = 0;
        while (n < 4) {
            int c = in.read();
            if (c == -1)
                break;
            b[n++] = c;
        }
        in.reset();
        String encoding = null;
        int skip = 0;
        // The UTF-32 marks are tested first because the little-endian one, FF FE 00 00, begins
        // with the UTF-16LE mark and would otherwise be read as UTF-16LE.
        if (n >= 4 && b[0] == 0 && b[1] == 0 && b[2] == 0xFE && b[3] == 0xFF) {
            encoding = "UTF-32BE";
            skip = 4;
        } else if (n >= 4 && b[0] == 0xFF && b[1] == 0xFE && b[2] == 0 && b[3] == 0) {
            encoding = "UTF-32LE";
            skip = 4;
        } else if (n >= 3 && b[0] == 0xEF && b[1] == 0xBB && b[2] == 0xBF) {
            encoding = "UTF-8";
            skip = 3;
        } else if (n >= 2 && b[0] == 0xFE && b[1] == 0xFF) {
            encoding = "UTF-16BE";
            skip = 2;
        } else if (n >= 2 && b[0] == 0xFF && b[1] == 0xFE) {
            encoding = "UTF-16LE";
            skip = 2;
        }
        // After the reset, only the mark's own bytes are consumed, so the decoding reader starts
        // at the first character.
        for (int i = 0; i < skip; i++)
            in.read();
        return encoding;
    }

    /**
     * True when the two names denote the same character set (UTF8 and utf-8 do); unknown names
     * match only when spelt alike, ignoring case.
     */
    public static boolean isEncodingMatch(String a, String b)
    {
        // Two nulls match; a null and a name never do.
        if (a == null || b == null)
            return a == b;
        if (a.equalsIgnoreCase(b))
            return true;
        try {
            // Charset.forName resolves aliases, so "UTF8" and "utf-8" yield the same Charset; an
            // unknown or illegal name throws and counts as no match.
            return Charset.forName(a.trim()).equals(Charset.forName(b.trim()));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** The canonical name of the encoding being read, or null when no reader is set up. */
    public String getEncoding()
    {
        if (reader instanceof InputStreamReader) {
            String name = ((InputStreamReader) reader).getEncoding();
            try {
                // InputStreamReader may report a historical name such as "UTF8"; going through
                // Charset gives the canonical name, and a name Charset can't resolve is returned
                // as reported.
                return name == null ? null : Charset.forName(name).name();
            } catch (IllegalArgumentException ex) {
                return name;
            }
        }
        return null;
    }

    public boolean explicitEncodingSet()
    {
        return explicitEncodingSet;
    }

    public int read(char[] buf, int off, int len) throws IOException
    {
        // A subclass leaves reader null when the stream isn't to be decoded as text, so reading
        // fails here instead of reporting end of stream.
        if (reader == null)
            throw new IOException("The stream holds compiled classes, not text");
        return reader.read(buf, off, len);
    }

    public void close() throws IOException
    {
        // Closing the decoding reader also closes the stream beneath it, so in is closed directly
        // only when no reader was made.
        if (reader != null)
            reader.close();
        else if (in != null)
            in.close();
    }
}
