/*
 * Stands in for a servlet request when CFML runs with no client, so code that reads request data
 * gets fixed, empty or local-host answers instead of failing. The constructor's path serves as the
 * request URI, the servlet path and the tail of the request URL. Attributes live in one concurrent
 * map shared by setAttribute, getAttribute and removeAttribute. Reading the body stream, login,
 * upgrade, changing the session id and async processing throw instead of returning a value.
 */
package coldfusion.cfc;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConnection;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpUpgradeHandler;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A GET request for one page made without a client, for running CFML outside an HTTP request
 * (a component called from Java, the code analyzers): no parameters, headers, cookies or body,
 * from and to the local host; only its attributes can be set.
 */
public class DummyHttpServletRequest implements HttpServletRequest
{
    /**
     * Never null, and backslashes become slashes: "pages\\index.cfm" is stored as
     * "pages/index.cfm".
     */
    private final String path;
    /**
     * ConcurrentHashMap lets several threads set and read attributes. It refuses null keys and
     * values, which is why setAttribute removes the entry on null.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    /**
     * Changed only by setCharacterEncoding; with no body, nothing here decodes with it.
     */
    private String encoding = "UTF-8";

    public DummyHttpServletRequest(String path)
    {
        this.path = path == null ? "/" : path.replace('\\', '/');
    }

    public String getAuthType() { return null; }
    public Cookie[] getCookies() { return null; }
    /**
     * -1 here and null from getHeader are the servlet API's answers for an absent header.
     */
    public long getDateHeader(String name) { return -1; }
    public String getHeader(String name) { return null; }
    public Enumeration<String> getHeaders(String name) { return Collections.emptyEnumeration(); }
    public Enumeration<String> getHeaderNames() { return Collections.emptyEnumeration(); }
    public int getIntHeader(String name) { return -1; }
    public String getMethod() { return "GET"; }
    public String getPathInfo() { return null; }
    public String getPathTranslated() { return null; }
    public String getContextPath() { return ""; }
    public String getQueryString() { return null; }
    public String getRemoteUser() { return null; }
    public boolean isUserInRole(String role) { return false; }
    public Principal getUserPrincipal() { return null; }
    public String getRequestedSessionId() { return null; }
    public String getRequestURI() { return path; }
    public StringBuffer getRequestURL() { return new StringBuffer("http://localhost").append(path.startsWith("/") ? "" : "/").append(path); }
    public String getServletPath() { return path; }
    /**
     * Both session getters return null, even when create is true, so callers must cope without a
     * session.
     */
    public HttpSession getSession(boolean create) { return null; }
    public HttpSession getSession() { return null; }
    public String changeSessionId() { throw new IllegalStateException("no session"); }
    public boolean isRequestedSessionIdValid() { return false; }
    public boolean isRequestedSessionIdFromCookie() { return false; }
    public boolean isRequestedSessionIdFromURL() { return false; }
    public boolean authenticate(HttpServletResponse response) { return false; }
    public void login(String user, String password) throws ServletException { throw new ServletException("no login without a client"); }
    public void logout() { }
    public Collection<Part> getParts() { return Collections.emptyList(); }
    public Part getPart(String name) { return null; }
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> c) throws ServletException { throw new ServletException("no upgrade without a client"); }
    public Object getAttribute(String name) { return attributes.get(name); }
    /**
     * Enumerates the concurrent map's live key set, so a concurrent change does not throw but may
     * or may not be seen.
     */
    public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
    public String getCharacterEncoding() { return encoding; }
    public void setCharacterEncoding(String env) { encoding = env; }
    public int getContentLength() { return 0; }
    public long getContentLengthLong() { return 0; }
    public String getContentType() { return null; }
    /**
     * Throws instead of returning an empty stream, while getReader below returns an empty reader.
     */
    public ServletInputStream getInputStream() { throw new IllegalStateException("no body"); }
    public String getParameter(String name) { return null; }
    public Enumeration<String> getParameterNames() { return Collections.emptyEnumeration(); }
    public String[] getParameterValues(String name) { return null; }
    /**
     * A fresh mutable map on each call, so a caller that adds to it changes nothing here.
     */
    public Map<String, String[]> getParameterMap() { return new HashMap<String, String[]>(); }
    public String getProtocol() { return "HTTP/1.1"; }
    public String getScheme() { return "http"; }
    public String getServerName() { return "localhost"; }
    public int getServerPort() { return 80; }
    public BufferedReader getReader() { return new BufferedReader(new StringReader("")); }
    public String getRemoteAddr() { return "127.0.0.1"; }
    public String getRemoteHost() { return "localhost"; }
    public void setAttribute(String name, Object o)
    {
        // A null value removes the attribute, as the servlet API specifies, which also keeps the
        // map free of values it cannot hold.
        if (o == null)
            attributes.remove(name);
        else
            attributes.put(name, o);
    }
    public void removeAttribute(String name) { attributes.remove(name); }
    /**
     * The JVM default locale stands in for the missing Accept-Language header, both here and in
     * getLocales.
     */
    public Locale getLocale() { return Locale.getDefault(); }
    public Enumeration<Locale> getLocales() { return Collections.enumeration(Collections.singletonList(Locale.getDefault())); }
    public boolean isSecure() { return false; }
    /**
     * No dispatcher exists, so a forward or include attempted through this request gets null.
     */
    public RequestDispatcher getRequestDispatcher(String path) { return null; }
    public int getRemotePort() { return 0; }
    public String getLocalName() { return "localhost"; }
    public String getLocalAddr() { return "127.0.0.1"; }
    public int getLocalPort() { return 80; }
    /**
     * No servlet context exists; callers that need one get null.
     */
    public ServletContext getServletContext() { return null; }
    public AsyncContext startAsync() { throw new IllegalStateException("not asynchronous"); }
    public AsyncContext startAsync(ServletRequest request, ServletResponse response) { throw new IllegalStateException("not asynchronous"); }
    public boolean isAsyncStarted() { return false; }
    public boolean isAsyncSupported() { return false; }
    public AsyncContext getAsyncContext() { throw new IllegalStateException("not asynchronous"); }
    public DispatcherType getDispatcherType() { return DispatcherType.REQUEST; }
    /**
     * A fixed id, the same for every instance.
     */
    public String getRequestId() { return "0"; }
    public String getProtocolRequestId() { return ""; }
    public ServletConnection getServletConnection() { return null; }
}
