/*
 * Implements the cfinvoke tag, which calls a function and optionally stores what it returns.
 * Setters fill the fields; doStartTag checks the authentication attributes; doEndTag then picks
 * one of three targets. A component, given by name or as a TemplateProxy, comes first. A web
 * service, given as a ServiceProxy or as a value whose text names the service, comes next. Failing
 * both, it calls a function found in the page context under the method name. Named arguments
 * gather in args and positional ones in argsObject, and release clears every field in doEndTag's
 * finally block so no value carries into a later use of the instance.
 */
package coldfusion.tagext.lang;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.RuntimeWrapper;
import coldfusion.xml.rpc.ServiceProxy;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyTag;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvokeTag extends GenericTag implements BodyTag {
    
    /**
     * One permission object named "cfinvoke", shared by all instances and handed out by
     * getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfinvoke");
    private String method;
    /**
     * Named arguments, created lazily by setAttributecollection or setArgument, or by doEndTag if
     * still null when the call is made.
     */
    private Map args;
    /**
     * Positional arguments; when non-null they are passed instead of args on the component and web
     * service paths.
     */
    private Object[] argsObject;
    private String resultName;
    private Object webservice;
    private Object component;
    private String username;
    private String password; 
    
    private String proxyServer;
	private String proxyPort;
	private String proxyUser;
	private String proxyPassword;
	/**
	 * 0 is the default; doEndTag rejects a nonzero value when no webservice is set, and a negative
	 * value on the web service path.
	 */
	private int timeout = 0;
	
	private String port;
	private boolean refreshWSDL = false;
	private String wsdl2javaArgs;
	private String wsversion;

	protected static final String BASIC_AUTH = "BASIC";
	protected static final String NTLM_AUTH = "NTLM";
    
    /**
     * Puts every field back to its declared initial value, including the authentication fields and
     * startTime declared at the end of the class.
     */
    @Override
	public void release() {
        super.release();
        method = null;
        args = null;
        argsObject = null;
        resultName = null;
        webservice = null;
        component = null;
        username = null;
        password = null;
		proxyServer = null;
		proxyPort = null;
		proxyUser = null;
		proxyPassword = null;
		timeout = 0;
		port = null;
		refreshWSDL = false;
		wsdl2javaArgs = null;
		wsversion = null;
		startTime = 0;
		workstation = null;
		ntlmdomain = null;
		authtype = null;
    }

    public void setReturnVariable(String s) {
        resultName = s;
    }
    
    public void setWebservice(Object s) {
        webservice = s;
    }
    
    public Object getWebservice() {
        return webservice;
    }
    
    public void setUsername(String u) {
        username = u;
    }
    
    public String getUsername() {
        return username;
    }
    
    public void setPassword(String p) {
        password = p;
    }
    
    protected String getPassword() {
    	return password;
    }   
    
	/**
	 * @param proxyServer The proxyServer to set.
	 */
	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	/**
	 * 
	 * @return Returns the proxyServer.
	 */
	public String getProxyServer() {
		return proxyServer;
	}

	/**
	 * @param proxyPort The proxyPort to set.
	 */
	public void setProxyPort(int proxyPort) {
		// Stored as text, so port 8080 becomes "8080"; a non-null value is how doEndTag tells that
		// a proxy port was given.
		this.proxyPort = Integer.toString(proxyPort);
	}

	/**
	 * 
	 * @return Returns the proxyPort.
	 */
	public String getProxyPort() {
		return proxyPort;
	}

	/**
	 * @param proxyUser The proxyUser to set.
	 */
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	/**
	 * 
	 * @return Returns the proxyUser.
	 */
	public String getProxyUser() {
		return proxyUser;
	}

	/**
	 * @param proxyPassword The proxyPassword to set.
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * 
	 * @return Returns the proxyPassword.
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	public int getTimeout() {
		return this.timeout;
	}
    
    public void setServicePort(String p) {
        port = p;
    }
    
    public void setMethod(String s) {
        method = s;
    }
    
    public void setRefreshWSDL(boolean b) {
        refreshWSDL = b;
    }
    
    public void setWsdl2JavaArgs(String s) {
        wsdl2javaArgs = s;
    }
    
    public void setWsversion(String s) {
        wsversion = s;
    }
    
    /**
     * Merges the map into args, with later keys replacing earlier ones, and creates the collection
     * on the first call.
     */
    public void setAttributecollection(Map m) {
    	if (args == null) { 
			args = new AttributeCollection();
		}
		args.putAll(m);
    }
    
    public void setComponent(Object c) {
        component = c;
    }
    
    /**
     * An Object[] is kept as is and a List is copied to an array; any other value is cast to Map,
     * so a value of another type fails with ClassCastException.
     */
    public void setArgumentCollection(Object m) {
        if (m instanceof Object[])
        	argsObject = (Object[])m;
        else if (m instanceof java.util.List)
        	argsObject = ((java.util.List)m).toArray();
        else
        	setAttributecollection((Map)m);
    }
    
    /**
     * Adds one named argument; a repeated name replaces the earlier value.
     */
    protected void setArgument(String name, Object value) {
        if (args == null) {
			args = new AttributeCollection();
        }
        args.put(name, value);
    }
    
    
	public String getWorkstation() {
		return workstation;
	}

	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	public String getAuthtype() {
		return authtype;
	}

	/**
	 * Accepts null, "none", BASIC or NTLM in any letter case; any other value throws before
	 * assignment, so the field keeps its earlier value.
	 */
	public void setAuthtype(String authtype) {
		if (authtype != null && !authtype.equalsIgnoreCase("none") 
				&& !authtype.equalsIgnoreCase(BASIC_AUTH) 
				&& !authtype.equalsIgnoreCase(NTLM_AUTH))
			throw new UnsupportedAuthenticationTypeException();
		this.authtype = authtype;
	}

	public String getNtlmdomain() {
		return ntlmdomain;
	}

	public void setNtlmdomain(String ntlmdomain) {
		this.ntlmdomain = ntlmdomain;
	}


	protected Permission getPermission() {
        return tp;
    }
    
	/**
	 * Validation runs here, after the attribute setters; EVAL_BODY_BUFFERED has the body evaluated
	 * into a buffer before doEndTag.
	 */
	@Override
	public int doStartTag() throws JspException {
		onTagStart();
		validateParams();
		return EVAL_BODY_BUFFERED;
	}
	
	/**
	 * Only BASIC forbids ntlmdomain and workstation; with NTLM, "none" or no authtype they are
	 * allowed.
	 */
	private void validateParams() {
		if(authtype!=null && BASIC_AUTH.equalsIgnoreCase(authtype) && 
				(ntlmdomain!=null || workstation!=null)) {
			throw new UnsupportedAttributeException();
		}
	}

	/**
     * {@inheritDoc}
     */
    @Override
	public int doEndTag() throws JspException {
        CFPage page = (CFPage) pageContext.getPage();
		// These checks come before the try block, so when they throw, the onTagEnd and release
		// calls in its finally block do not run.
		if (webservice == null) {
			if (proxyServer != null || proxyPort != null) {
				throw new InvalidProxyAttributeException();
			}
			if (timeout != 0) {
				throw new InvalidTimeoutAttributeException();
			}
		}
        try {
            Object result = null;
            // The method attribute is required on all three paths.
            if (method == null)
                throw new RequiredAttributesException("CFINVOKE", "method");
            // Makes sure args is non-null, so each branch below can pass it.
            if (args == null)
                args = new AttributeCollection();
            // If both component and webservice are set, the component wins and the web service
            // attributes are ignored.
            if (component != null) {
                String attrClass = component.getClass().getName();
                // Comparing class names equals an instanceof String test, as String is final; a
                // name is resolved to an instance through ComponentProxyFactory using the page's
                // import list.
                if (attrClass.equals("java.lang.String")) {
                    Object instance = ComponentProxyFactory.getProxy((String)component, (NeoPageContext)pageContext, page.importList, null);
                    if (argsObject == null)
                        result = page._invoke(instance, method, args);
                    else
                        result = page._invoke(instance, method, argsObject);
                }
                else if (component instanceof TemplateProxy) {
                    if (argsObject == null)
                        result = page._invoke(component, method, args);
                    else
                        result = page._invoke(component, method, argsObject);
                }
                else {
                    // Any other value, such as a struct or a number, is rejected.
                    throw new InvalidComponentAttributeValueException();
                }
            }
            else if (webservice != null) {
                webserviceLog.info("Starting Web service request.");
                // Start of the call in milliseconds, used for the elapsed time in the completion
                // log.
                startTime = System.currentTimeMillis();
				
                // Drops the tag's own attribute names, which may arrive through
                // attributecollection, so they are not sent to the service as arguments.
                args.remove("webservice");
                args.remove("method");
                args.remove("returnVariable");
                args.remove("servicePort");
                args.remove("refreshWSDL");
                args.remove("wsversion");
                args.remove("wsdl2javaargs");

				// proxyServer and proxyPort must be given together or not at all.
				if (proxyServer != null && proxyPort == null) {
					throw new MissingProxyAttributeException("proxyPort", "proxyServer");
				}
				if (proxyServer == null && proxyPort != null) {
					throw new MissingProxyAttributeException("proxyServer", "proxyPort");
				}
				if (timeout < 0) {
					throw new BadTimeoutException(timeout);
				}
                // An existing ServiceProxy is reused; setParams reapplies the timeout, credentials
                // and proxy settings before each call.
                if (webservice instanceof ServiceProxy) {
                	ServiceProxy proxy = (ServiceProxy) webservice;
                	setParams(proxy);
                    if (argsObject == null)
                        result = page._invoke(proxy, method, args);
                    else
                        result = page._invoke(proxy, method, argsObject);
                    // Logged only when the call returns; an exception from _invoke skips this
                    // line.
                    webserviceLog.info("Web service request completed {Time taken=" 
                            + (System.currentTimeMillis() - startTime) + " ms}");
                }
                else if (webservice != null) {
                    // Settings for building the proxy, under lowercase keys; refreshwsdl is added
                    // only when true, so the key is absent otherwise.
                    HashMap props = new HashMap();
                    props.put("username", username);
                    props.put("password", password);
                    props.put("timeout", new Integer(timeout));
                    props.put("port", port);
                    props.put("wsdl2javaargs", wsdl2javaArgs);
                    props.put("wsversion", wsversion);
					props.put("proxyserver", proxyServer);
					props.put("proxyport", proxyPort);
					props.put("proxyuser", proxyUser);
					props.put("proxypassword", proxyPassword);
					props.put("authtype",authtype);
					props.put("ntlmdomain",ntlmdomain);
					props.put("workstation", workstation);
                    if (refreshWSDL)
                        props.put("refreshwsdl", Boolean.TRUE);
                    webserviceLog.info("Creating Web service proxy " +
                            "{url='" + webservice.toString() + "'}");
                    XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService(true);
                    // A new proxy is built from the value's text for this call alone; the finally
                    // block logs the elapsed time and closes it even when the call throws.
                    ServiceProxy proxy = xmlRpcService.getWebServiceProxy(webservice.toString(), props);
					try {
						setParams(proxy);
						if (argsObject == null)
							result = page._invoke(proxy, method, args);
						else
							result = page._invoke(proxy, method, argsObject);
					} finally {
						webserviceLog.info("Web service request completed {Time taken="
								+ (System.currentTimeMillis() - startTime) + " ms}");
						proxy.close();
					}
                }
				else {
                    throw new RequiredAttributesException(
                            "CFINVOKE", "service");
                }
            }
            else {
				// args was set above, so positional arguments always travel with the named args
				// here. A function of no such name is an undefined variable, as when called.
				if (pageContext.getAttribute(method) == null)
					throw new CFPage.UndefinedVariableException(method.toUpperCase());
				// Without positional arguments only the named ones are passed.
				if (argsObject == null)
					result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, args);
                else if(args != null)
                    result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, argsObject, args);
                else
                    result = CFPage._invokeUDF(pageContext.getAttribute(method), method, page, argsObject);
            }
			// The result is stored even when null; without returnVariable it is discarded.
			if (resultName != null)
				pageContext.setAttribute(resultName, result);
            return EVAL_PAGE;
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeWrapper(e);
		} finally {
			// The method attribute is captured for monitoring before release clears it, so this
			// order must stay.
			List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList("method"), 
					Arrays.asList(convertUpperCase(method)));
			onTagEnd(tagAttributes);
			release();
		}
    }
	
	/**
	 * The timeout is always applied. Username and password are set only when the username is
	 * non-empty. The proxy port is set only together with a proxy server, and proxy credentials
	 * only when a proxy user is given. authtype is set only when non-null.
	 */
	private void setParams(ServiceProxy proxy) {
		proxy.setTimeout(timeout);
		if (this.username != null && this.username.length() > 0) {
			proxy.setUsername(username); // login
			proxy.setPassword(password);
		}
		if (proxyServer != null) {
			proxy.setProxyServer(proxyServer); // ProxyServer
			proxy.setProxyPort(proxyPort); // ProxyPort
			if (proxyUser != null) {
				proxy.setProxyUser(proxyUser); // ProxyUser
				proxy.setProxyPassword(proxyPassword); // ProxyPassword
			}
		}
		if(authtype!=null){
			proxy.setAuthype(authtype);
		}
	}//setParams()

	/**
	 * The authentication type is not supported: use BASIC or NTLM.
	 */
	public class UnsupportedAuthenticationTypeException extends ApplicationException{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * The attributes ntlmdomain and workstation can only be used with authtype NTLM.
	 */
	public class UnsupportedAttributeException extends ApplicationException {
		
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The component attribute of cfinvoke must be a component name or a component instance.
	 */
	public static class InvalidComponentAttributeValueException extends ApplicationException {
		InvalidComponentAttributeValueException() {
			
		}
	}

	/**
	 * The attributes proxyServer and proxyPort can only be used with the webservice attribute.
	 */
	public static class InvalidProxyAttributeException extends ApplicationException {
		InvalidProxyAttributeException() {
			
		}
	}

	/**
	 * The timeout attribute can only be used with the webservice attribute.
	 */
	public static class InvalidTimeoutAttributeException extends ApplicationException {
		InvalidTimeoutAttributeException() {
			
		}
	}
	
	/**
	 * The timeout {timeout} is not valid: it must be 0 or more seconds.
	 */
	public static class BadTimeoutException extends ApplicationException {
		
		/**
		 * The rejected negative timeout.
		 */
		public int timeout;
		
		BadTimeoutException(int timeout) {
			this.timeout = timeout;
			
		}
	}

	/**
	 * The attribute {missingAttribute} is required when {givenAttribute} is given.
	 */
	public static class MissingProxyAttributeException extends ApplicationException {
		
		/**
		 * The two attribute names, e.g. "proxyPort" missing when "proxyServer" is given.
		 */
		private String missingAttribute;
		private String givenAttribute;
		
		MissingProxyAttributeException(String missingAttribute, String givenAttribute) {
			this.missingAttribute = missingAttribute;
			this.givenAttribute = givenAttribute;
		}
		
		public String getMissingAttribute() {
			return missingAttribute;
		}
		
		public String getGivenAttribute() {
			return givenAttribute;
		}
	}

	/**
	 * Set only on the web service path; release resets it to 0.
	 */
	private long startTime = 0;
	
	/**
	 * NTLM settings; setAuthtype limits authtype's values and validateParams limits which of these
	 * may go with it.
	 */
	private String workstation;
	private String ntlmdomain;
	private String authtype;
    
    /**
     * Static logger named "coldfusion.webservice", obtained once when the class loads.
     */
    private static Logger webserviceLog = ServiceFactory.getLoggingService().getLogger("coldfusion.webservice");

}
