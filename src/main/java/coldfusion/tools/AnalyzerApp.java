/*
 * Stands in for a servlet container so pages can be translated outside a running server. Resource
 * calls map context paths onto files below a settable web root, attributes and init parameters
 * live in concurrent maps that callers fill, and every registration or dispatch method either
 * returns nothing or throws IllegalStateException. Session and encoding settings are only stored
 * and returned.
 */
package coldfusion.tools;

import coldfusion.log.CFLogs;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.SessionTrackingMode;
import jakarta.servlet.descriptor.JspConfigDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.EventListener;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servlet context the code analyzer translates pages in: the web root's files, the init
 * parameters read from its web.xml and attributes of its own (among them the analyzer, as
 * "CodeAnalyzer"), apart from the running application's context. It serves no requests: it takes
 * no servlets, filters or listeners and has no dispatchers.
 */
public class AnalyzerApp implements ServletContext
{
    /**
     * The working directory at construction; set the real root before resources are read, since
     * every path is appended to it as a string.
     */
    private String webRoot = new File(".").getAbsolutePath();

    /**
     * ConcurrentHashMap refuses null values, which is why setAttribute and setInitParameter turn a
     * null value into a removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    private final Map<String, String> initParameters = new ConcurrentHashMap<String, String>();

    /**
     * 0, like the encodings' null, until a setter runs.
     */
    private int sessionTimeout;

    private String requestEncoding;

    private String responseEncoding;

    public void setWebRoot(String webRoot)
    {
        this.webRoot = webRoot;
    }

    public String getWebRoot()
    {
        return webRoot;
    }

    public String getRealPath(String path)
    {
        if (path == null)
            return null;
        // Slashes become the platform separator and a leading one is added, e.g. root /www and
        // "a/b.cfm" give /www/a/b.cfm on Unix; an empty path gives the root itself, and ".."
        // segments are kept as they are.
        String p = path.replace('/', File.separatorChar);
        if (p.length() > 0 && p.charAt(0) != File.separatorChar)
            p = File.separator + p;
        return webRoot + p;
    }

    public URL getResource(String path) throws MalformedURLException
    {
        File f = new File(getRealPath(path));
        // Any existing file or directory gets a file: URL; a missing one gives null.
        return f.exists() ? f.toURI().toURL() : null;
    }

    public InputStream getResourceAsStream(String path)
    {
        try {
            File f = new File(getRealPath(path));
            // Only regular files are opened, so directories and missing paths give null, as does a
            // file that cannot be opened; the caller must close the stream.
            return f.isFile() ? new FileInputStream(f) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public Set<String> getResourcePaths(String path)
    {
        File[] list = new File(getRealPath(path)).listFiles();
        // listFiles gives null for a missing path or a plain file, which passes through as null.
        if (list == null)
            return null;
        // Entries are sorted and directories end with a slash, e.g. listing "/" with a.cfm and lib
        // gives /a.cfm and /lib/.
        String base = path.endsWith("/") ? path : path + "/";
        Set<String> paths = new TreeSet<String>();
        for (File f : list)
            paths.add(base + f.getName() + (f.isDirectory() ? "/" : ""));
        return paths;
    }

    public String getMimeType(String file)
    {
        // Guessed from the file name's extension alone; unknown extensions give null.
        return URLConnection.guessContentTypeFromName(file);
    }

    public String getContextPath()
    {
        // An empty context path places the pages at the root of the server.
        return "";
    }

    /**
     * The analyzer reaches no other web application.
     */
    public ServletContext getContext(String uripath)
    {
        return null;
    }

    public int getMajorVersion()
    {
        // Reports Servlet API 6.0 for both the declared and the effective version.
        return 6;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public int getEffectiveMajorVersion()
    {
        return 6;
    }

    public int getEffectiveMinorVersion()
    {
        return 0;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        // No dispatchers exist, so includes or forwards cannot be resolved through this context.
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name)
    {
        return null;
    }

    public void log(String msg)
    {
        // Messages go to the application log, plain ones at info level and those with a throwable
        // at error level.
        CFLogs.APPLICATION_LOG.info(msg);
    }

    public void log(String message, Throwable throwable)
    {
        CFLogs.APPLICATION_LOG.error(message, throwable);
    }

    public String getServerInfo()
    {
        return "CFML code analyzer";
    }

    public String getInitParameter(String name)
    {
        return initParameters.get(name);
    }

    public Enumeration<String> getInitParameterNames()
    {
        return Collections.enumeration(initParameters.keySet());
    }

    /**
     * Sets the parameter (a null value removes it); always true, as the analyzer's parameters are
     * read from web.xml one by one.
     */
    public boolean setInitParameter(String name, String value)
    {
        // A null value removes the name, as the map cannot hold null; an existing value is
        // replaced.
        if (value == null)
            initParameters.remove(name);
        else
            initParameters.put(name, value);
        return true;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object object)
    {
        // Same null rule as the init parameters, so setting null equals removeAttribute.
        if (object == null)
            attributes.remove(name);
        else
            attributes.put(name, object);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public String getServletContextName()
    {
        return "CodeAnalyzer";
    }

    /**
     * Builds a fresh exception for each refused call, thrown by every method that would add
     * servlets, filters, listeners, roles or tracking modes.
     */
    private static IllegalStateException serves()
    {
        return new IllegalStateException("the code analyzer context serves no requests");
    }

    public ServletRegistration.Dynamic addServlet(String servletName, String className)
    {
        throw serves();
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
    {
        throw serves();
    }

    public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass)
    {
        throw serves();
    }

    public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile)
    {
        throw serves();
    }

    public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException
    {
        throw serves();
    }

    public ServletRegistration getServletRegistration(String servletName)
    {
        // Registration lookups find nothing: single lookups give null and the maps are empty.
        return null;
    }

    public Map<String, ? extends ServletRegistration> getServletRegistrations()
    {
        return Collections.emptyMap();
    }

    public FilterRegistration.Dynamic addFilter(String filterName, String className)
    {
        throw serves();
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Filter filter)
    {
        throw serves();
    }

    public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass)
    {
        throw serves();
    }

    public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException
    {
        throw serves();
    }

    public FilterRegistration getFilterRegistration(String filterName)
    {
        return null;
    }

    public Map<String, ? extends FilterRegistration> getFilterRegistrations()
    {
        return Collections.emptyMap();
    }

    public SessionCookieConfig getSessionCookieConfig()
    {
        // No session cookie configuration exists, so callers must allow null.
        return null;
    }

    public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes)
    {
        throw serves();
    }

    public Set<SessionTrackingMode> getDefaultSessionTrackingModes()
    {
        return Collections.emptySet();
    }

    public Set<SessionTrackingMode> getEffectiveSessionTrackingModes()
    {
        return Collections.emptySet();
    }

    public void addListener(String className)
    {
        throw serves();
    }

    public <T extends EventListener> void addListener(T t)
    {
        throw serves();
    }

    public void addListener(Class<? extends EventListener> listenerClass)
    {
        throw serves();
    }

    public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException
    {
        throw serves();
    }

    public JspConfigDescriptor getJspConfigDescriptor()
    {
        return null;
    }

    public ClassLoader getClassLoader()
    {
        // The loader that loaded this class, not a separate application loader.
        return AnalyzerApp.class.getClassLoader();
    }

    public void declareRoles(String... roleNames)
    {
        throw serves();
    }

    public String getVirtualServerName()
    {
        // A fixed host name, as no virtual server exists.
        return "localhost";
    }

    public int getSessionTimeout()
    {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
    }

    public String getRequestCharacterEncoding()
    {
        return requestEncoding;
    }

    public void setRequestCharacterEncoding(String encoding)
    {
        this.requestEncoding = encoding;
    }

    public String getResponseCharacterEncoding()
    {
        return responseEncoding;
    }

    public void setResponseCharacterEncoding(String encoding)
    {
        this.responseEncoding = encoding;
    }
}
