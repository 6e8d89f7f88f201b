/*
 * Starts one embedded Jetty server on first use and encodes each test's command into the RDS body
 * format. post turns the fields into a body of counts and lengths, sends it with optional Basic
 * authentication, and decode parses the reply, where a negative item count marks an error. Every
 * test class in the run shares the same server.
 */
package coldfusion.rds;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A development tool's side of RDS for the tests: posts commands to RdsFrontEndServlet, mapped as
 * in web.xml in an embedded Jetty (with the tag library, for the analyzer's parser), and reads the
 * answers.
 */
public final class RdsClient
{
    /**
     * These are set once by port() under the class lock and reused by every later request in the
     * JVM.
     */
    private static Server server;
    private static int port;
    private static final HttpClient client = HttpClient.newHttpClient();

    /** An answer: its items, or the error message. */
    public static final class Answer
    {
        public final List<byte[]> items = new ArrayList<byte[]>();
        /**
         * Set only from an error answer, in which case items stays empty; null means the command
         * succeeded.
         */
        public String error;

        public String item(int i)
        {
            return new String(items.get(i), StandardCharsets.UTF_8);
        }
    }

    private RdsClient()
    {
    }

    /**
     * cftags.tld is copied by a path relative to the working directory, so the tests must run from
     * the project folder.
     */
    static synchronized int port() throws Exception
    {
        if (server == null) {
            Path webRoot = Files.createTempDirectory("rdswebroot");
            Files.createDirectories(webRoot.resolve("WEB-INF"));
            Files.copy(Paths.get("src/main/webapp/WEB-INF/cftags.tld"), webRoot.resolve("WEB-INF/cftags.tld"));
            // Port 0 lets the system pick a free port, which is read back from the connector after
            // start.
            server = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            context.setBaseResourceAsString(webRoot.toString());
            context.setInitParameter("cftags", "/WEB-INF/cftags.tld");
            context.setInitParameter("coldfusion.compiler.outputDir", webRoot.resolve("WEB-INF/cfclasses").toString());
            context.addServlet(RdsFrontEndServlet.class, "/CFIDE/main/ide.cfm");
            server.setHandler(context);
            server.start();
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return port;
    }

    /** Posts the command with its fields (String or byte[]) as the given user (null: none). */
    public static Answer post(String command, String user, String password, Object... fields) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is the field count, then each field as its byte length and its bytes, with
        // every number ended by a colon. For the fields "a" and "é" it is 2:1:a2:2:é, because é
        // takes two UTF-8 bytes.
        body.write((fields.length + ":").getBytes(StandardCharsets.US_ASCII));
        for (Object field : fields) {
            // Any field that is not a byte array goes through String.valueOf, so a null field is
            // sent as the four bytes null.
            byte[] data = field instanceof byte[] ? (byte[]) field : String.valueOf(field).getBytes(StandardCharsets.UTF_8);
            body.write((data.length + ":").getBytes(StandardCharsets.US_ASCII));
            body.write(data);
        }
        return post(command, user, password, body.toByteArray());
    }

    /**
     * The raw-body form lets tests send malformed bodies. The command goes unescaped into the
     * ACTION query, so URI.create refuses a command that is not valid URI text.
     */
    public static Answer post(String command, String user, String password, byte[] body) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + "/CFIDE/main/ide.cfm?ACTION=" + command))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (user != null)
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return decode(client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body());
    }

    private static Answer decode(byte[] body)
    {
        Answer answer = new Answer();
        int[] pos = {0};
        int count = number(body, pos);
        // A count of -1 with one item, as in -1:50:message, is an error whose item is the message.
        // Math.abs lets the same loop read the items of either sign.
        for (int i = 0; i < Math.abs(count); i++) {
            int length = number(body, pos);
            byte[] item = java.util.Arrays.copyOfRange(body, pos[0], pos[0] + length);
            pos[0] += length;
            if (count < 0)
                answer.error = new String(item, StandardCharsets.UTF_8);
            else
                answer.items.add(item);
        }
        return answer;
    }

    /**
     * Reads the text up to the next colon as a signed decimal number and moves pos past the colon.
     * pos is a one-element array so that the caller sees the advance. A body without a further
     * colon throws ArrayIndexOutOfBoundsException.
     */
    private static int number(byte[] body, int[] pos)
    {
        int colon = pos[0];
        while (body[colon] != ':')
            colon++;
        int value = Integer.parseInt(new String(body, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
        pos[0] = colon + 1;
        return value;
    }
}
