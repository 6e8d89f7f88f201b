/*
 * Every print and println form ends in one of the two write methods. Those methods drop text while
 * enablecfoutputonly is on and no cfoutput block is open, and after each append they check whether
 * autoflush should send the buffer. Two counters track those nestings. Once anything has reached
 * the response, clear refuses to discard what is buffered.
 */
package coldfusion.runtime;

import jakarta.servlet.ServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * The page's output writer. Text is kept in a buffer that goes to the response when it is flushed
 * (or, with autoflush, whenever it outgrows the buffer size). A writer without a response keeps
 * everything it is given, for output that is captured rather than sent.
 */
public class CFOutput extends JspWriter
{
    /**
     * Null for a capturing writer; its text then stays in buffer until it is read through
     * getString or getBuffer.
     */
    private final ServletResponse response;
    /**
     * Fetched from the response only on the first real flush, and reused after that.
     */
    private Writer target;
    private StringBuilder buffer = new StringBuilder();
    /**
     * Set by the first flush that reaches the response; from then on clear throws.
     */
    private boolean flushed;
    /**
     * Depth of the open cfoutput blocks, including the one WriteOutput opens around its own text.
     */
    private int cfoutputDepth;
    /**
     * Nesting count of enablecfoutputonly; text is dropped while this is above 0 and cfoutputDepth
     * is 0.
     */
    private int cfoutputOnly;

    public CFOutput(ServletResponse response, int bufferSize, boolean autoFlush)
    {
        super(bufferSize, autoFlush);
        this.response = response;
    }

    /**
     * Counts the cfoutput blocks being run: true when one opens, false when it closes. While
     * enablecfoutputonly is on, text written outside every cfoutput block is dropped.
     */
    public void cfoutput(boolean open)
    {
        // A close with no open block is ignored, so the depth never goes below 0.
        if (open)
            cfoutputDepth++;
        else if (cfoutputDepth > 0)
            cfoutputDepth--;
    }

    /**
     * enablecfoutputonly nests: each true counts one more, each false takes one back (not below
     * none); text is dropped while the count is above none.
     */
    public void setEnableCfoutputOnly(boolean on)
    {
        // For example, true, true, false leaves 1, so text outside cfoutput is still dropped until
        // one more false.
        if (on)
            cfoutputOnly++;
        else if (cfoutputOnly > 0)
            cfoutputOnly--;
    }

    /**
     * cfflush interval: from now on the buffered text goes to the response whenever it is longer
     * than chars.
     */
    public void setFlushInterval(int chars)
    {
        // Changes the inherited JspWriter fields. A value of 0 or less turns automatic flushing
        // off, because overflow requires bufferSize > 0.
        bufferSize = chars;
        autoFlush = true;
    }

    public StringBuilder getBuffer()
    {
        // The live builder: text appended to it goes out with the next flush and bypasses the
        // cfoutput filter.
        return buffer;
    }

    /**
     * The text not yet sent to the response; clear empties the buffer.
     */
    public String getString(boolean clear)
    {
        String s = buffer.toString();
        if (clear)
            buffer.setLength(0);
        return s;
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // Dropped text is lost, not held back for later.
        if (cfoutputOnly > 0 && cfoutputDepth == 0)
            return;
        buffer.append(cbuf, off, len);
        // The check runs after the append, so one large write can exceed bufferSize before it is
        // sent.
        overflow();
    }

    public void write(String s) throws IOException
    {
        // A null string writes nothing, unlike print(String), which writes "null".
        if (s == null || (cfoutputOnly > 0 && cfoutputDepth == 0))
            return;
        buffer.append(s);
        overflow();
    }

    public void write(int c) throws IOException
    {
        // The int is cast to char, so only its low 16 bits count.
        write(String.valueOf((char) c));
    }

    private void overflow() throws IOException
    {
        // With bufferSize 8192, a write that brings the buffer to 8193 chars sends all 8193 at
        // once, not just the excess.
        if (autoFlush && response != null && bufferSize > 0 && buffer.length() > bufferSize)
            flushBuffer();
    }

    private void flushBuffer() throws IOException
    {
        // Without a response the text stays buffered, and flushed stays false.
        if (response == null)
            return;
        if (target == null)
            target = response.getWriter();
        // The whole buffer is written and then emptied, so no text is sent twice.
        target.write(buffer.toString());
        buffer.setLength(0);
        flushed = true;
    }

    public void newLine() throws IOException
    {
        // Uses the platform line separator, and goes through write, so it is dropped under the
        // same cfoutput rule.
        write(System.lineSeparator());
    }

    public void print(boolean b) throws IOException
    {
        write(String.valueOf(b));
    }

    public void print(char c) throws IOException
    {
        write(String.valueOf(c));
    }

    public void print(int i) throws IOException
    {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException
    {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException
    {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException
    {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException
    {
        // A null array throws NullPointerException.
        write(s, 0, s.length);
    }

    public void print(String s) throws IOException
    {
        // Writes the text "null" for a null string, as JspWriter's print does.
        write(s == null ? "null" : s);
    }

    public void print(Object obj) throws IOException
    {
        write(String.valueOf(obj));
    }

    public void println() throws IOException
    {
        newLine();
    }

    public void println(boolean x) throws IOException
    {
        print(x);
        // print and newLine are separate writes, so an autoflush can fall between them.
        newLine();
    }

    public void println(char x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException
    {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException
    {
        print(x);
        newLine();
    }

    /**
     * Drops the buffered text; once part of the page has gone to the response that part can no
     * longer be taken back, which is an error here.
     */
    public void clear() throws IOException
    {
        // flushed is never set on a capturing writer, so there clear always succeeds.
        if (flushed)
            throw new IOException("The response has already been committed; its output cannot be cleared.");
        buffer.setLength(0);
    }

    public void clearBuffer() throws IOException
    {
        // Never throws, even after a flush; only the part not yet sent is dropped.
        buffer.setLength(0);
    }

    public void flush() throws IOException
    {
        // The buffer goes to the target first, and the target's own flush then passes it on;
        // without a response neither step does anything.
        flushBuffer();
        if (target != null)
            target.flush();
    }

    public void close() throws IOException
    {
        // Closing only flushes; the response's writer stays open.
        flush();
    }

    public int getRemaining()
    {
        // Returns 0 when there is no limit or the buffer is already past it, and never a negative
        // number.
        return bufferSize <= 0 ? 0 : Math.max(0, bufferSize - buffer.length());
    }
}
