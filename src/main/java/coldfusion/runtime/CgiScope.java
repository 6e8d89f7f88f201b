/*
 * Answers CGI variable lookups from the wrapped servlet request on every read, so nothing is
 * cached. resolveName maps a fixed set of names to request getters and any HTTP_ name to a request
 * header. getNames lists the same fixed names plus one HTTP_ name per header sent, and the bind
 * and unbind hooks ignore writes.
 */
package coldfusion.runtime;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The CGI scope: the CGI variables of the request (SERVER_NAME, QUERY_STRING, REMOTE_ADDR...) and
 * its headers as HTTP_ variables (HTTP_USER_AGENT). It is read-only: setting a variable has no
 * effect, and a variable the request lacks reads as an empty string.
 */
public class CgiScope extends Scope
{
    private static final long serialVersionUID = 1L;

    private static final String[] VARIABLES = {
        "AUTH_TYPE", "CONTENT_LENGTH", "CONTENT_TYPE", "PATH_INFO", "QUERY_STRING", "REMOTE_ADDR",
        "REMOTE_HOST", "REMOTE_USER", "REQUEST_METHOD", "SCRIPT_NAME", "SERVER_NAME", "SERVER_PORT",
        "SERVER_PROTOCOL", "HTTPS", "REQUEST_URL"
    };

    private final transient HttpServletRequest request;

    public CgiScope(HttpServletRequest request)
    {
        this.request = request;
    }

    protected Object resolveName(String name)
    {
        // Upper-casing with Locale.ROOT makes lookups case-insensitive whatever the server locale,
        // so server_name and SERVER_NAME both match.
        String n = name.toUpperCase(Locale.ROOT);
        String value;
        switch (n) {
            case "AUTH_TYPE": value = request.getAuthType(); break;
            // The servlet API returns -1 when the length is unknown, and that is shown as an empty
            // string.
            case "CONTENT_LENGTH": value = request.getContentLength() < 0 ? "" : String.valueOf(request.getContentLength()); break;
            case "CONTENT_TYPE": value = request.getContentType(); break;
            case "PATH_INFO": value = request.getPathInfo(); break;
            case "QUERY_STRING": value = request.getQueryString(); break;
            case "REMOTE_ADDR": value = request.getRemoteAddr(); break;
            case "REMOTE_HOST": value = request.getRemoteHost(); break;
            case "REMOTE_USER": value = request.getRemoteUser(); break;
            case "REQUEST_METHOD": value = request.getMethod(); break;
            case "SCRIPT_NAME": value = request.getServletPath(); break;
            case "SERVER_NAME": value = request.getServerName(); break;
            case "SERVER_PORT": value = String.valueOf(request.getServerPort()); break;
            case "SERVER_PROTOCOL": value = request.getProtocol(); break;
            case "HTTPS": value = request.isSecure() ? "on" : "off"; break;
            case "REQUEST_URL": value = request.getRequestURL().toString(); break;
            default:
                // Strips HTTP_ and turns underscores into hyphens, so HTTP_USER_AGENT reads the
                // USER-AGENT header; servlet header lookup ignores case. Any other unknown name
                // yields null.
                value = n.startsWith("HTTP_") ? request.getHeader(n.substring(5).replace('_', '-')) : null;
        }
        // A null getter result or an unknown name reads as an empty string.
        return value == null ? "" : value;
    }

    protected boolean containsName(String name)
    {
        // Every name counts as present, which matches resolveName answering an empty string for
        // names it does not know.
        return true;
    }

    protected void bindName(String name, Object value)
    {
        // read-only: CGI variables come from the request
    }

    protected void unbindName(String name)
    {
        // read-only: CGI variables come from the request
    }

    protected Iterator getNames()
    {
        // The LinkedHashSet keeps the fixed names first and in order, and drops a header name that
        // maps onto one already listed.
        Set<String> names = new LinkedHashSet<>();
        Collections.addAll(names, VARIABLES);
        for (String header : Collections.list(request.getHeaderNames())) {
            // The reverse of the HTTP_ mapping in resolveName: content-type becomes
            // HTTP_CONTENT_TYPE.
            names.add("HTTP_" + header.toUpperCase(Locale.ROOT).replace('-', '_'));
        }
        return names.iterator();
    }
}
