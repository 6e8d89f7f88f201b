package coldfusion.server;

import coldfusion.xml.rpc.ServiceProxy;

import java.util.Map;

/**
 * Web services: proxies for calling a SOAP web service from CFML (cfinvoke webservice=...).
 */
public interface XmlRpcService
{
    /**
     * A proxy of the web service whose WSDL is at url; props holds the call's options (username,
     * password, proxy server, timeout, refreshwsdl...).
     */
    ServiceProxy getWebServiceProxy(String url, Map props);
}
