/*
 * Starts one embedded Jetty server lazily, on the first call of webRoot, and keeps it, its
 * temporary web root and its port in static fields for the rest of the test run. write puts page
 * sources under the web root. get and post send HTTP requests to the server's port, each first
 * calling webRoot so the server is up. h2DataSource separately installs a datasource service read
 * from a temporary server root of its own.
 */
package coldfusion;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs CFML pages the way users do: through CfmServlet in an embedded Jetty over a temporary web
 * root (with the tag library of src/main/webapp), requested over HTTP. Shared by the page tests.
 */
public final class PageRunner
{
    /**
     * Null until the first webRoot call; a non-null value marks the server as started, and it is
     * never stopped.
     */
    private static Server server;
    private static Path webRoot;
    /**
     * The port Jetty actually bound for the requested port 0, read after start.
     */
    private static int port;
    /**
     * One HTTP client shared by every request of every test.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    private PageRunner()
    {
    }

    /**
     * synchronized so that tests on different threads start only one server; later calls return
     * the same root.
     */
    public static synchronized Path webRoot() throws Exception
    {
        if (server == null) {
            webRoot = Files.createTempDirectory("cfwebroot");
            Files.createDirectories(webRoot.resolve("WEB-INF"));
            // A relative path, so the tests must run with the project directory as the working
            // directory.
            Files.copy(Paths.get("src/main/webapp/WEB-INF/cftags.tld"), webRoot.resolve("WEB-INF/cftags.tld"));
            // Port 0 lets the system choose a free port.
            server = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            context.setBaseResourceAsString(webRoot.toString());
            context.setInitParameter("cftags", "/WEB-INF/cftags.tld");
            // Translated classes go to WEB-INF/cfclasses under the temporary root, where
            // CfmServletTest looks for them.
            context.setInitParameter("coldfusion.compiler.outputDir", webRoot.resolve("WEB-INF/cfclasses").toString());
            var cfm = context.addServlet(CfmServlet.class, "*.cfm");
            // Loaded when the server starts rather than on the first request.
            cfm.setInitOrder(1);
            // as in WEB-INF/web.xml: the fields of a multipart form are request parameters
            cfm.getRegistration().setMultipartConfig(new jakarta.servlet.MultipartConfigElement(""));
            // Components are served by a second registration of the same servlet class, without
            // the multipart setting.
            context.addServlet(CfmServlet.class, "*.cfc");
            server.setHandler(context);
            server.start();
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return webRoot;
    }

    /**
     * Gives the pages an H2 data source of this name, in a server root of its own, through the
     * program's datasource service.
     */
    public static void h2DataSource(String name) throws Exception
    {
        // Each call gets a fresh root, so its properties file never meets another data source's.
        Path root = Files.createTempDirectory("cfroot");
        Files.createDirectories(root.resolve("lib"));
        // The file gives the URL, driver and user under the data source's name; the {dbdir} text
        // is written as it stands.
        Files.writeString(root.resolve("lib/neo-datasource.properties"), name + ".url=jdbc:h2:{dbdir}/" + name
                + ";DATABASE_TO_LOWER=TRUE\n" + name + ".driver=org.h2.Driver\n" + name + ".username=sa\n");
        // The root property is changed only while the service loads and starts, then the previous
        // value is put back; when there was none, the new root stays set.
        String old = System.setProperty(coldfusion.server.CFService.ROOT_DIR_PROPERTY, root.toString());
        coldfusion.sql.DataSourceServiceImpl service = new coldfusion.sql.DataSourceServiceImpl();
        service.load();
        service.start();
        // Replaces the process-wide data source service, which then serves later tests too.
        coldfusion.server.ServiceFactory.setDataSourceService(service);
        if (old != null) {
            System.setProperty(coldfusion.server.CFService.ROOT_DIR_PROPERTY, old);
        }
    }

    /**
     * Writes the page (path relative to the web root) and returns its output.
     */
    public static String page(String path, String source) throws Exception
    {
        write(path, source);
        // Returns the body whatever the status code.
        return get("/" + path).body();
    }

    public static Path write(String path, String source) throws Exception
    {
        Path file = webRoot().resolve(path);
        Files.createDirectories(file.getParent());
        // Overwrites any existing file, as the edit test relies on.
        Files.write(file, source.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Posts form fields (an application/x-www-form-urlencoded body, as "a=1&b=2") to the page.
     */
    public static HttpResponse<String> post(String pathAndQuery, String formBody) throws Exception
    {
        return post(pathAndQuery, formBody, "application/x-www-form-urlencoded");
    }

    /** Posts a body of the content type given (such as "multipart/form-data; boundary=b"). */
    public static HttpResponse<String> post(String pathAndQuery, String body, String contentType) throws Exception
    {
        webRoot();
        // The body is sent as a string, under the Content-Type given.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * GET with request headers given as name, value pairs (such as "Cookie", "CFID=1; CFTOKEN=ab").
     */
    public static HttpResponse<String> get(String pathAndQuery, String... headers) throws Exception
    {
        webRoot();
        // headers takes alternating names and values, so an odd number of strings throws
        // IllegalArgumentException.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery)).headers(headers).build();
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Chosen over the varargs overload when only a path is given; it wraps an IOException in
     * IllegalStateException naming the path, so a failed request shows which page it was.
     */
    public static HttpResponse<String> get(String pathAndQuery) throws Exception
    {
        webRoot();
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery)).build();
        try {
            return client.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new IllegalStateException("request failed: " + pathAndQuery, e);
        }
    }
}
