/*
 * Turns an RDS request body into a command plus an immutable list of byte fields, handed out by
 * index. parse moves one shared cursor through the body: readNumber reads the count, then each
 * field's length, and the bytes after each length become that field. Any break in the format ends
 * in one IOException whose message carries the byte offset where reading stopped.
 */
package coldfusion.rds;

import coldfusion.util.RB;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One RDS request: the command it names and its numbered fields. On the wire the fields are
 * "COUNT:" followed, for each field, by "LENGTH:" and that many bytes (lengths in decimal, text in
 * UTF-8), so text and binary fields travel alike.
 */
public class RdsRequest
{
    private final String command;
    private final List<byte[]> fields;

    /**
     * The fields are copied into a new list and wrapped, so later changes to the caller's list are
     * not seen; the byte arrays themselves are shared, not copied.
     */
    public RdsRequest(String command, List<byte[]> fields)
    {
        this.command = command;
        this.fields = Collections.unmodifiableList(new ArrayList<byte[]>(fields));
    }

    /**
     * Reads the fields of a request body; a body that does not follow the format throws an
     * IOException naming the offset where it stops making sense.
     */
    public static RdsRequest parse(String command, byte[] body) throws IOException
    {
        // The cursor is a one-element array so readNumber can move it for the caller. For the body
        // "2:3:abc0:" the count is 2, the first field is "abc", the second is empty, and the
        // cursor ends at 9, the body's length.
        int[] pos = {0};
        int count = readNumber(body, pos);
        // every field takes at least two bytes ("0:"), which bounds the count by the body
        if (count > body.length / 2 + 1)
            throw malformed(0);
        List<byte[]> fields = new ArrayList<byte[]>(count);
        for (int i = 0; i < count; i++) {
            int length = readNumber(body, pos);
            if (length > body.length - pos[0])
                throw malformed(pos[0]);
            byte[] field = new byte[length];
            System.arraycopy(body, pos[0], field, 0, length);
            pos[0] += length;
            fields.add(field);
        }
        // Bytes left over after the last field make the whole body malformed.
        if (pos[0] != body.length)
            throw malformed(pos[0]);
        return new RdsRequest(command, fields);
    }

    /** Reads the decimal number that ends at the next ':' and moves past the colon. */
    private static int readNumber(byte[] body, int[] pos) throws IOException
    {
        int start = pos[0];
        long value = 0;
        int i = start;
        while (i < body.length && body[i] >= '0' && body[i] <= '9' && i - start < 10) {
            value = value * 10 + (body[i] - '0');
            i++;
        }
        // Fails when there are no digits, when the byte after them is not a colon, or when the
        // number is past int range. The digit loop stops after ten digits, so an eleventh digit is
        // the byte checked here and fails.
        if (i == start || i >= body.length || body[i] != ':' || value > Integer.MAX_VALUE)
            throw malformed(start);
        pos[0] = i + 1;
        return (int) value;
    }

    private static IOException malformed(int offset)
    {
        return new IOException(RB.getString(RdsServlet.class, "MalformedRequest", offset));
    }

    public String getCommand()
    {
        return command;
    }

    /** The field as UTF-8 text, or null when the request has no field at that index. */
    public String getMetaString(int index)
    {
        byte[] field = getMetaBytes(index);
        return field == null ? null : new String(field, StandardCharsets.UTF_8);
    }

    /** The field's bytes, or null when the request has no field at that index. */
    public byte[] getMetaBytes(int index)
    {
        if (index < 0 || index >= fields.size())
            return null;
        return fields.get(index);
    }
}
