/*
 * Declares the options a page sets on a web service proxy, and the call that uses them. An
 * implementation stores the options and applies them when invoke runs. close ends the proxy's use
 * of its connection.
 */
package coldfusion.xml.rpc;

/**
 * A proxy of a SOAP web service that a page calls (cfinvoke webservice=...). The call's options are
 * set on the proxy before the page invokes an operation on it; close releases the connection.
 */
public interface ServiceProxy
{
    void setTimeout(int timeout);

    void setUsername(String username);

    void setPassword(String password);

    void setProxyServer(String proxyServer);

    void setProxyPort(String proxyPort);

    void setProxyUser(String proxyUser);

    void setProxyPassword(String proxyPassword);

    void setAuthype(String authType);

    /** Invokes the operation with positional arguments, or with named ones when args is a Map. */
    Object invoke(String operation, Object args) throws Exception;

    void close();
}
