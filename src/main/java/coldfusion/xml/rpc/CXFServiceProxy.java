/*
 * Calls an operation of a SOAP web service through a CXF dynamic client that this proxy may share
 * with other proxies of the same service. invoke finds the operation by its local name in any
 * case, lines up the arguments with the operation's input message parts, converts each argument to
 * its part's Java type, and then makes the call. The arguments are matched by position, or by part
 * name when a Map is given. Before each call, with the client locked, invoke applies this proxy's
 * timeout, credentials and proxy server to the client's HTTP conduit. The setters only store
 * values, which take effect on the next invoke, and close makes every later invoke throw.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.MessagePartInfo;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

import java.util.List;
import java.util.Map;

/**
 * A web service proxy over a CXF dynamic client. An operation is found by name (in any case); its
 * arguments are given in order, or by the names of the operation's parameters, and converted to
 * the parameter types; the result is the operation's return value (null when it has none). The
 * timeout (seconds), credentials and proxy server set on the proxy apply to its calls.
 */
public class CXFServiceProxy implements ServiceProxy
{
    /**
     * May be shared with other proxies built from the same cached client; close sets it to null,
     * and invoke refuses to run without it.
     */
    private Client client;
    private final String url;
    /**
     * Receive timeout in seconds; zero or a negative value leaves the policy without a receive
     * timeout.
     */
    private int timeout;
    private String username;
    private String password;
    private String proxyServer;
    /**
     * Kept as text and parsed, after trimming, only when a call configures the conduit; a value
     * that is not a number makes that invoke throw NumberFormatException.
     */
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;
    /**
     * Authorization type for the service credentials, used only with a username; null or "none" in
     * any case becomes Basic.
     */
    private String authType;

    public CXFServiceProxy(Client client, String url)
    {
        this.client = client;
        this.url = url;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setProxyServer(String proxyServer)
    {
        this.proxyServer = proxyServer;
    }

    public void setProxyPort(String proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
    }

    public void setAuthype(String authType)
    {
        this.authType = authType;
    }

    public Object invoke(String operation, Object args) throws Exception
    {
        // Read once into a local, so a concurrent close can't turn the field null between this
        // check and the call below.
        Client c = client;
        if (c == null)
            throw new IllegalStateException("The web service proxy for " + url + " is closed.");
        // Throws WebServiceOperationNotFoundException before any argument is examined.
        BindingOperationInfo op = findOperation(c, operation);
        // These are the parts of the unwrapped operation when CXF offers one, so each part is one
        // parameter rather than a single wrapper element.
        List<MessagePartInfo> parts = op.getInput().getMessageParts();
        Object[] values = new Object[parts.size()];
        // Named arguments: each part takes the map's value under the part's local name, a missing
        // entry leaves null, and any extra keys are ignored.
        if (args instanceof Map) {
            Map named = (Map) args;
            for (int i = 0; i < values.length; i++)
                values[i] = named.get(parts.get(i).getName().getLocalPart());
        } else {
            // Positional arguments: null counts as none, and any other non-Map value must be an
            // Object[] or the cast throws. The count must match exactly, so two values for three
            // parts throws WebServiceArgumentsException(operation, 3, 2).
            Object[] given = args == null ? new Object[0] : (Object[]) args;
            if (given.length != values.length)
                throw new WebServiceArgumentsException(operation, values.length, given.length);
            System.arraycopy(given, 0, values, 0, values.length);
        }
        // Done after collecting, so named and positional arguments get the same coercion, and
        // nulls stay null.
        for (int i = 0; i < values.length; i++)
            values[i] = convert(values[i], parts.get(i).getTypeClass());
        Object[] result;
        // Locking the shared client makes configure and the call one step, so another proxy of the
        // same client can't swap in its own timeout or credentials in between.
        synchronized (c) {
            configure(c);
            try {
                result = c.invoke(op, values);
            } catch (Exception e) {
                throw new WebServiceInvocationException(operation, e);
            }
        }
        // CXF returns the outputs as an array and only the first element is kept; a null or empty
        // array gives null.
        return result == null || result.length == 0 ? null : result[0];
    }

    /** The proxy no longer calls the service; its client stays with the service for later proxies. */
    public void close()
    {
        client = null;
    }

    /**
     * Returns the first binding operation whose local name equals the request when case is
     * ignored, so if two names differ only in case, the one earlier in the binding wins.
     */
    private static BindingOperationInfo findOperation(Client c, String operation)
    {
        BindingInfo binding = c.getEndpoint().getEndpointInfo().getBinding();
        for (BindingOperationInfo op : binding.getOperations()) {
            if (op.getName().getLocalPart().equalsIgnoreCase(operation))
                return op.isUnwrappedCapable() ? op.getUnwrappedOperation() : op;
        }
        throw new WebServiceOperationNotFoundException(operation);
    }

    /**
     * Coerces an argument with the runtime's Cast rules; for example, the String "42" for an int
     * part goes through Cast._int. Values already of the type, nulls, and types with no rule here
     * pass through unchanged. Float and short are narrowed from the double and int results.
     */
    private static Object convert(Object value, Class<?> type)
    {
        // type is null when the part has no Java class; the value is then passed as given.
        if (value == null || type == null || type.isInstance(value))
            return value;
        if (type == String.class)
            return Cast._String(value);
        if (type == int.class || type == Integer.class)
            return Cast._int(value);
        if (type == long.class || type == Long.class)
            return Cast._long(value);
        if (type == double.class || type == Double.class)
            return Cast._double(value);
        if (type == float.class || type == Float.class)
            return (float) Cast._double(value);
        if (type == short.class || type == Short.class)
            return (short) Cast._int(value);
        if (type == boolean.class || type == Boolean.class)
            return Cast._boolean(value);
        return value;
    }

    /**
     * Builds fresh policies on every call, so nothing set by the last proxy that used this shared
     * client lingers. An unset timeout, proxy server or username leaves an empty policy in place
     * of the earlier one.
     */
    private void configure(Client c)
    {
        HTTPConduit conduit = (HTTPConduit) c.getConduit();
        HTTPClientPolicy policy = new HTTPClientPolicy();
        // Seconds to milliseconds; the long factor keeps large values from overflowing int.
        if (timeout > 0)
            policy.setReceiveTimeout(timeout * 1000L);
        if (proxyServer != null) {
            policy.setProxyServer(proxyServer);
            if (proxyPort != null)
                policy.setProxyServerPort(Integer.parseInt(proxyPort.trim()));
        }
        conduit.setClient(policy);
        AuthorizationPolicy auth = new AuthorizationPolicy();
        // An empty username counts as none and leaves the authorization policy blank.
        if (username != null && username.length() > 0) {
            auth.setUserName(username);
            auth.setPassword(password);
            auth.setAuthorizationType(authType == null || "none".equalsIgnoreCase(authType) ? "Basic" : authType);
        }
        conduit.setAuthorization(auth);
        ProxyAuthorizationPolicy proxyAuth = new ProxyAuthorizationPolicy();
        // Proxy credentials are applied only when a proxy server is also set.
        if (proxyServer != null && proxyUser != null) {
            proxyAuth.setUserName(proxyUser);
            proxyAuth.setPassword(proxyPassword);
        }
        conduit.setProxyAuthorization(proxyAuth);
    }

    /**
     * The web service has no operation named {operation}.
     */
    public static class WebServiceOperationNotFoundException extends ApplicationException
    {
        public String operation;

        public WebServiceOperationNotFoundException(String operation)
        {
            this.operation = operation;
        }
    }

    /**
     * The web service operation {operation} takes {expected} arguments, but {given} were given.
     */
    public static class WebServiceArgumentsException extends ApplicationException
    {
        public String operation;
        public int expected;
        public int given;

        public WebServiceArgumentsException(String operation, int expected, int given)
        {
            this.operation = operation;
            this.expected = expected;
            this.given = given;
        }
    }

    /**
     * The web service operation {operation} failed: {reason}
     */
    public static class WebServiceInvocationException extends ApplicationException
    {
        public String operation;
        public String reason;

        public WebServiceInvocationException(String operation, Throwable cause)
        {
            super(cause);
            this.operation = operation;
            // Falls back to toString when the cause has no message, so reason still names the
            // cause's class.
            this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        }
    }
}
