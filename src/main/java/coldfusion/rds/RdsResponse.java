/*
 * Collects a handler's reply and writes it in the same count-and-length framing that RdsRequest
 * parses. Items go out in the order they were added. Once setError has been called, write sends
 * only the -1 marker and the error text, whatever items exist. All three setError forms end in the
 * one-argument form, which turns a null message into an empty one.
 */
package coldfusion.rds;

import coldfusion.log.CFLogs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to one RDS request: the items a handler adds, in order, or an error. It is written
 * like a request body ("COUNT:" then "LENGTH:BYTES" for each item); an error is written as the
 * count -1 followed by one item, the error message.
 */
public class RdsResponse
{
    static final int ERROR_COUNT = -1;

    private final List<byte[]> items = new ArrayList<byte[]>();
    private String error;

    /** Adds a text item (UTF-8); null is sent as an empty item. */
    public void addMetaData(String text)
    {
        // Lengths count bytes after UTF-8 encoding, so "é" becomes a two-byte item.
        items.add(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    public void addMetaData(byte[] data)
    {
        items.add(data == null ? new byte[0] : data);
    }

    /** Makes the answer an error; the items added before or after are not sent. */
    public void setError(String message)
    {
        error = message == null ? "" : message;
    }

    /** An error with its cause: the cause's message is added to the text, and the cause is logged. */
    public void setError(String message, Throwable cause)
    {
        CFLogs.RDS_LOG.error(message, cause);
        String detail = messageOf(cause);
        setError(detail.isEmpty() ? message : message + ": " + detail);
    }

    /** An error whose text is the exception's message (its class name when it has none). */
    public void setError(Throwable error)
    {
        setError(messageOf(error));
    }

    /**
     * Follows the cause chain while a wrapper's message is exactly its cause's toString, so new
     * ServletException(new IOException("x")) yields "x". A missing or empty message falls back to
     * the class's simple name.
     */
    private static String messageOf(Throwable t)
    {
        // a wrapper made from its cause alone (new ServletException(cause)) says what the cause says
        if (t.getCause() != null && t.getCause().toString().equals(t.getMessage()))
            return messageOf(t.getCause());
        String message = t.getMessage();
        return message == null || message.isEmpty() ? t.getClass().getSimpleName() : message;
    }

    public boolean isError()
    {
        return error != null;
    }

    public String getError()
    {
        return error;
    }

    public void write(OutputStream out) throws IOException
    {
        if (error != null) {
            // The count -1 tells the client to read exactly one item, the message.
            out.write((ERROR_COUNT + ":").getBytes(StandardCharsets.US_ASCII));
            writeItem(out, error.getBytes(StandardCharsets.UTF_8));
        } else {
            out.write((items.size() + ":").getBytes(StandardCharsets.US_ASCII));
            for (byte[] item : items)
                writeItem(out, item);
        }
    }

    private static void writeItem(OutputStream out, byte[] item) throws IOException
    {
        out.write((item.length + ":").getBytes(StandardCharsets.US_ASCII));
        out.write(item);
    }
}
