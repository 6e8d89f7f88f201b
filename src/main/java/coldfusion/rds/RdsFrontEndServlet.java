/*
 * Each post follows one path: read the body, take ACTION from the raw query string, decode basic
 * credentials, decide any refusal, then find or create the handler and pass it the parsed request
 * and the user record. The reply is always HTTP 200 with an RdsResponse body, so failures travel
 * as RDS errors inside it. Handlers are created lazily, once per class, under the lock of the
 * handlers map. destroy stops each one.
 */
package coldfusion.rds;

import coldfusion.log.CFLogs;
import coldfusion.security.AuthorizedUser;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The RDS endpoint (web.xml maps it to /CFIDE/main/ide.cfm). A client posts a command as
 * ?ACTION=COMMAND with the command's fields as the body (see RdsRequest), and names its RDS user
 * with HTTP basic authentication. The user is checked through the security service: with RDS
 * security on, its password must match (with it off, only requests from the server's own machine
 * are served); the user's record (AuthorizedUser, with its sandbox) then goes to the handler that
 * CFRDSServletInit maps the command to. The answer (see RdsResponse) is
 * the handler's items or an RDS error.
 */
public class RdsFrontEndServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Maps the upper-case command name to a handler class. It is filled in init and only read
     * after that.
     */
    private Map<String, Class> commands;
    /** One handler per class (BROWSEDIR and BROWSEDIR_STUDIO share one), made on first use. */
    private final Map<Class, RdsServlet> handlers = new HashMap<Class, RdsServlet>();

    public void init() throws ServletException
    {
        commands = CFRDSServletInit.getServletCommandMap();
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // the body is read before anything looks at parameters, so a form content type can't
        // make the container consume it
        byte[] body = request.getInputStream().readAllBytes();
        // queryParameter matches the name in any case. With no ACTION the result is null, which
        // leads to the NoCommand error.
        String command = queryParameter(request.getQueryString(), "ACTION");
        RdsResponse answer = new RdsResponse();
        try {
            String[] credentials = basicCredentials(request.getHeader("Authorization"));
            // This is computed even when the command is missing, but a missing command takes
            // priority for the error message.
            String refusal = refusal(credentials, request.getRemoteAddr());
            if (command == null || command.isEmpty()) {
                answer.setError(RB.getString(RdsServlet.class, "NoCommand"));
            } else if (refusal != null) {
                answer.setError(RB.getString(RdsServlet.class, refusal));
            } else {
                // Upper-casing with Locale.ROOT is locale-independent, so lookups in the command
                // map agree on every server.
                command = command.toUpperCase(Locale.ROOT);
                RdsServlet handler = getHandler(command);
                if (handler == null)
                    RdsServlet.setUnsupportedCommand(answer, command);
                else
                    handler.processCmd(RdsRequest.parse(command, body), answer, authorizedUser(credentials));
            }
        } catch (Exception e) {
            // Any failure, from parsing through the handler, becomes an RDS error that names the
            // command. The command may still be null here, and then it shows as "null".
            answer.setError(RB.getString(RdsServlet.class, "CommandFailed", String.valueOf(command)), e);
        }
        // The answer is built in memory first, so the exact Content-Length is known before
        // anything is sent.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        answer.write(out);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/octet-stream");
        response.setContentLength(out.size());
        out.writeTo(response.getOutputStream());
    }

    /**
     * With RDS security on, the named user's password must check. With it off, no password is
     * asked, so only requests from the server's own machine are served. Returns the message key
     * of the refusal, or null when the request may go on.
     */
    private static String refusal(String[] credentials, String remoteAddr)
    {
        SecurityService security = ServiceFactory.getSecurityService();
        // With security off, credentials are ignored and only loopback addresses pass.
        if (!security.isRdsSecurityEnabled())
            return isLoopback(remoteAddr) ? null : "RemoteRefused";
        // A missing or undecodable Authorization header means no credentials, which gives
        // LoginFailed.
        if (credentials != null && security.checkRDSUserIdPassword(credentials[0], credentials[1]))
            return null;
        return "LoginFailed";
    }

    private static boolean isLoopback(String address)
    {
        try {
            // an IP address literal: no name lookup happens
            return address != null && InetAddress.getByName(address).isLoopbackAddress();
        } catch (UnknownHostException e) {
            // An address that cannot be resolved counts as remote, so it is refused.
            return false;
        }
    }

    /** The record of the named user with its sandbox details, or null when no user is named or known. */
    private static AuthorizedUser authorizedUser(String[] credentials)
    {
        // A header such as ":secret" gives an empty user name and so no record. Handlers then get
        // a null user, which they do not hold to a sandbox.
        if (credentials == null || credentials[0].isEmpty())
            return null;
        return ServiceFactory.getSecurityService().getAuthorizedUser(credentials[0], true);
    }

    /** User and password of an HTTP basic Authorization header, or null without one. */
    static String[] basicCredentials(String header)
    {
        // Matches the scheme case-insensitively over its six characters, including the space, so
        // "basic x" is accepted too.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            return null;
        String decoded;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is handled as no
            // credentials.
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Splits at the first colon, so "admin:a:b" gives user "admin" and password "a:b". With no
        // colon, the whole text is the user and the password is empty.
        int colon = decoded.indexOf(':');
        if (colon < 0)
            return new String[] {decoded, ""};
        return new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String queryParameter(String query, String name)
    {
        if (query == null)
            return null;
        // The first pair whose decoded key matches wins. Keys are decoded first, so "%41CTION"
        // matches too. A bare "ACTION" with no '=' gives an empty string, which doPost treats as
        // no command.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equalsIgnoreCase(name))
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
        }
        return null;
    }

    /** The URL-decoded text; text with a % that starts no escape (?ACTION=%ZZ) is kept as written. */
    private static String decode(String text)
    {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The initialized handler of the command, or null when the command is not in the map. */
    private RdsServlet getHandler(String command) throws ServletException
    {
        // Commands not in the map return before the lock is taken.
        Class handlerClass = commands.get(command);
        if (handlerClass == null)
            return null;
        // One lock covers both the lookup and the creation, so two first requests for a class
        // create and init only one handler.
        synchronized (handlers) {
            RdsServlet handler = handlers.get(handlerClass);
            if (handler == null) {
                try {
                    // Each handler class needs an accessible no-argument constructor. A reflection
                    // failure becomes a ServletException, which doPost reports as CommandFailed.
                    handler = (RdsServlet) handlerClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new ServletException(e);
                }
                // The handler gets this servlet's config. It is stored only after init succeeds,
                // so a failed init is tried again on the next request.
                handler.init(getServletConfig());
                handlers.put(handlerClass, handler);
            }
            return handler;
        }
    }

    public void destroy()
    {
        // Holding the lock keeps getHandler from adding a handler while the handlers are being
        // stopped.
        synchronized (handlers) {
            for (RdsServlet handler : handlers.values()) {
                try {
                    handler.destroy();
                } catch (RuntimeException e) {
                    CFLogs.RDS_LOG.error("RDS handler " + handler.getClass().getName() + " failed to stop", e);
                }
            }
            // Once the map is cleared, a later getHandler would create and init fresh handlers.
            handlers.clear();
        }
    }
}
