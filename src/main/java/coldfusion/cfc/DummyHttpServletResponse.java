/*
 * Collects a page's output in a stream the caller supplies when no real client exists. Headers are
 * kept in insertion order under lower-cased names, so lookups ignore case. Cookies, status,
 * content type and locale are stored and can be read back but are never sent. All output goes
 * through one lazily made ServletOutputStream that getWriter wraps, so bytes and characters share
 * the committed flag that reset and resetBuffer check.
 */
package coldfusion.cfc;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A response whose body goes to a stream (for output captured outside an HTTP request); headers,
 * cookies and status are kept but go nowhere.
 */
public class DummyHttpServletResponse implements HttpServletResponse
{
    private final OutputStream out;
    /**
     * Values stay in the order added: addHeader("X-A","1") then addHeader("x-a","2") gives x-a ->
     * [1, 2].
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    private int status = SC_OK;
    private String encoding = "UTF-8";
    private String contentType;
    private Locale locale = Locale.getDefault();
    /**
     * Created on the first getWriter call with the encoding current at that moment, which is then
     * fixed.
     */
    private PrintWriter writer;
    private ServletOutputStream stream;
    /**
     * Set by the first write, a flush, sendError or sendRedirect, and never cleared.
     */
    private boolean committed;

    public DummyHttpServletResponse(OutputStream out)
    {
        this.out = out;
    }

    public void addCookie(Cookie cookie) { cookies.add(cookie); }
    public boolean containsHeader(String name) { return headers.containsKey(name.toLowerCase()); }
    public String encodeURL(String url) { return url; }
    public String encodeRedirectURL(String url) { return url; }
    /**
     * Only records the status and commits; msg is discarded and no body is written.
     */
    public void sendError(int sc, String msg) { status = sc; committed = true; }
    public void sendError(int sc) { sendError(sc, null); }
    /**
     * Status 302 with a Location header holding the location exactly as given.
     */
    public void sendRedirect(String location) { status = SC_FOUND; setHeader("Location", location); committed = true; }
    public void setDateHeader(String name, long date) { setHeader(name, String.valueOf(date)); }
    public void addDateHeader(String name, long date) { addHeader(name, String.valueOf(date)); }
    /**
     * Drops every earlier value for the name, whatever its case, then adds the single new value.
     */
    public void setHeader(String name, String value) { headers.remove(name.toLowerCase()); addHeader(name, value); }
    public void addHeader(String name, String value) { headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<String>()).add(value); }
    public void setIntHeader(String name, int value) { setHeader(name, String.valueOf(value)); }
    public void addIntHeader(String name, int value) { addHeader(name, String.valueOf(value)); }
    public void setStatus(int sc) { status = sc; }
    public int getStatus() { return status; }
    public String getHeader(String name)
    {
        List<String> v = headers.get(name.toLowerCase());
        // The first value added for the name, or null when the name was never set.
        return v == null || v.isEmpty() ? null : v.get(0);
    }
    public Collection<String> getHeaders(String name)
    {
        List<String> v = headers.get(name.toLowerCase());
        // A copy, so callers cannot change the stored values through it.
        return v == null ? new ArrayList<String>() : new ArrayList<String>(v);
    }
    public Collection<String> getHeaderNames() { return new ArrayList<String>(headers.keySet()); }
    public String getCharacterEncoding() { return encoding; }
    public String getContentType() { return contentType; }

    public ServletOutputStream getOutputStream()
    {
        if (stream == null) {
            // Each write marks the response committed before passing the bytes to out. The stream
            // always reports ready and ignores any listener.
            stream = new ServletOutputStream() {
                public void write(int b) throws IOException { committed = true; out.write(b); }
                public void write(byte[] b, int off, int len) throws IOException { committed = true; out.write(b, off, len); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener l) { }
            };
        }
        return stream;
    }

    public PrintWriter getWriter() throws IOException
    {
        // Wraps getOutputStream, so the writer and the raw stream reach the same out. The writer
        // buffers characters until it is flushed.
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), encoding));
        return writer;
    }

    /**
     * Ignored once the writer exists, because the writer has already fixed its encoding.
     */
    public void setCharacterEncoding(String charset) { if (writer == null) encoding = charset; }
    public void setContentLength(int len) { setIntHeader("Content-Length", len); }
    public void setContentLengthLong(long len) { setHeader("Content-Length", String.valueOf(len)); }
    public void setContentType(String type)
    {
        contentType = type;
        // The charset is found in any case and is the trimmed rest of the string after "charset=",
        // which is 8 characters long: "text/html; charset=ISO-8859-1" sets ISO-8859-1.
        int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
        if (i >= 0)
            setCharacterEncoding(type.substring(i + 8).trim());
    }
    public void setBufferSize(int size) { }
    public int getBufferSize() { return 0; }
    /**
     * The writer is flushed first so its buffered characters reach out before out itself is
     * flushed.
     */
    public void flushBuffer() throws IOException
    {
        if (writer != null)
            writer.flush();
        out.flush();
        committed = true;
    }
    /**
     * Nothing is buffered here, so the only effect is to throw once output is committed.
     */
    public void resetBuffer() { if (committed) throw new IllegalStateException("committed"); }
    public boolean isCommitted() { return committed; }
    /**
     * Throws once committed; otherwise it clears headers and status but keeps cookies, content
     * type and locale.
     */
    public void reset()
    {
        resetBuffer();
        headers.clear();
        status = SC_OK;
    }
    public void setLocale(Locale loc) { locale = loc; }
    public Locale getLocale() { return locale; }
}
