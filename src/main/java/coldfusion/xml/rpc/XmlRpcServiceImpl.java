/*
 * Hands out web service proxies that share one CXF dynamic client per WSDL URL and port.
 * getWebServiceProxy looks up or builds the client under a key made of the URL and port, then
 * wraps it in a new CXFServiceProxy that carries that request's timeout. createClient builds the
 * client from the WSDL and switches to the requested port when it is not the one CXF chose.
 */
package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.XmlRpcService;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;

import javax.xml.namespace.QName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web services module: proxies of SOAP web services on Apache CXF's dynamic client, which
 * reads the service's WSDL and compiles its types when a service is first used. The client of
 * each WSDL (and service port) is kept for later calls until refreshwsdl asks for a fresh one.
 */
public class XmlRpcServiceImpl implements XmlRpcService
{
    /**
     * Keyed by URL, or by URL#port; every proxy made for a key shares the client, and removing an
     * entry does not destroy the client it held.
     */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();

    public ServiceProxy getWebServiceProxy(String url, Map props)
    {
        String port = props == null ? null : (String) props.get("port");
        // For a URL u, port "P" gives the key "u#P" and no port gives "u", so the same WSDL
        // reached through different ports gets separate clients.
        String key = url + (port == null ? "" : "#" + port);
        // refreshwsdl must be Boolean.TRUE itself. Dropping the entry makes the lookup below build
        // a new client, while proxies that already hold the old client keep using it.
        if (props != null && Boolean.TRUE.equals(props.get("refreshwsdl"))) {
            clients.remove(key);
        }
        Client client = clients.get(key);
        if (client == null) {
            // Checked again under the lock, so two first requests for one key don't both read and
            // compile the WSDL. Locking the whole map also makes builds for different keys wait on
            // each other.
            synchronized (clients) {
                client = clients.get(key);
                if (client == null) {
                    client = createClient(url, port);
                    clients.put(key, client);
                }
            }
        }
        CXFServiceProxy proxy = new CXFServiceProxy(client, url);
        // A timeout given as anything other than an Integer is ignored.
        if (props != null && props.get("timeout") instanceof Integer)
            proxy.setTimeout((Integer) props.get("timeout"));
        return proxy;
    }

    /**
     * A dynamic client of the WSDL at url (of the given port of its service, when port is set).
     */
    private Client createClient(String url, String port)
    {
        // The context class loader is restored in finally, because the dynamic client factory may
        // replace it while it compiles the service's types.
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        try {
            JaxWsDynamicClientFactory factory = JaxWsDynamicClientFactory.newInstance();
            ClassLoader parent = XmlRpcServiceImpl.class.getClassLoader();
            Client client = factory.createClient(url, parent);
            // When the requested port differs from the endpoint CXF picked, the first client is
            // destroyed and a second is built for that port in the same service and namespace. A
            // named, non-default port therefore costs two WSDL reads.
            if (port != null && !port.equals(client.getEndpoint().getEndpointInfo().getName().getLocalPart())) {
                QName service = client.getEndpoint().getService().getName();
                client.destroy();
                client = factory.createClient(url, service, parent, new QName(service.getNamespaceURI(), port));
            }
            return client;
        } catch (RuntimeException e) {
            throw new WebServiceProxyException(url, e);
        } finally {
            thread.setContextClassLoader(saved);
        }
    }

    /**
     * Cannot create a proxy for the web service at {url}: {reason}
     */
    public static class WebServiceProxyException extends ApplicationException
    {
        public String url;
        public String reason;

        public WebServiceProxyException(String url, Throwable cause)
        {
            super(cause);
            this.url = url;
            this.reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        }
    }
}
