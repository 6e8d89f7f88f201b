/*
 * Implements the cfthrow tag, whose doStartTag always ends by throwing. A supplied exception
 * object is wrapped and thrown first. Without one, a missing type gives a CustomException of type
 * "Application". Otherwise the type is loaded as a class and built with its message, falling back
 * to a CustomException of that type name. Built-in error types are refused unless a system
 * property allows them. release resets the fields and calls onTagEnd.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.jsp.JspException;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class ThrowTag extends GenericTag {
	protected String type;
	protected String message = "";
	protected String detail = "";
	protected String error_code = "";
	protected String extended_code;
	protected Throwable exception_obj = null;

	/**
	 * Read once at class load, default false; when true, validate is skipped.
	 */
	static final boolean ALLOW_RESTRICT_EXCEPTION_TYPES = Boolean.parseBoolean(System.getProperty("coldfusion.allow.restricted.exception.types", "false"));
	
	/**
	 * The check ignores letter case; the error names the function when the tag was invoked as one
	 * (calledName set), otherwise "tag CFTHROW".
	 */
	protected void validate() throws JspException {
		if("Database".equalsIgnoreCase(type) || "Template".equalsIgnoreCase(type)
				 || "Security".equalsIgnoreCase(type) || "Object".equalsIgnoreCase(type)
				 || "MissingInclude".equalsIgnoreCase(type)  || "Expression".equalsIgnoreCase(type)
				 || "Lock".equalsIgnoreCase(type)){
			if(calledName != null){
				throw new InvalidTagAttributeException("function " + calledName, "type", type);
			}else{
				throw new InvalidTagAttributeException("tag CFTHROW", "type", type);
			}
		}
	}
	
	
	/**
	 * The value {value} of the attribute {name} of the {tagName} is not valid.
	 *
	 * The built-in error types (Database, Template, Security, Object, MissingInclude, Expression, Lock) cannot be thrown.
	 */
	public class InvalidTagAttributeException extends ApplicationException {
		
		public InvalidTagAttributeException(String tagName, String attr, Object val) {
			this.tagName = tagName;
			this.name = attr;
			this.value = val;
		}
		
		public String name;
		public Object value;
		public String tagName;
	}
	
	
    public int doStartTag() throws JspException {
        try {
	        onTagStart();

	        //skip validation for restricted exception types
	        if(!ALLOW_RESTRICT_EXCEPTION_TYPES)  validate();
	        
	        Throwable e;
	        // An object from setObject takes precedence over type and message.
	        if (exception_obj != null)
	            e = new RuntimeWrapper(exception_obj);
	        else
	            if (type == null)
	                e = new CustomException("Application", message, detail, error_code, extended_code);
	            else {
	                try {
	                    Class<?> c = null;
	                    // With a security manager installed, the class is loaded inside
	                    // doPrivileged.
	                    if (System.getSecurityManager() == null)
                            c = Thread.currentThread().getContextClassLoader().loadClass(type);
	                    else {
	                        c = AccessController.doPrivileged
	                            (new PrivilegedExceptionAction<Class<?>>() {
	                                public Class<?> run() throws Exception {
	                                    return Thread.currentThread().getContextClassLoader().loadClass(type);
	                                }
	                            });
	                    }
	                    Constructor<?> ctor = null;
	                    // Tries a String constructor first, e.g. type
	                    // "java.lang.IllegalStateException" gives new
	                    // IllegalStateException(message). If that fails, including a class that is
	                    // not a Throwable, the no-argument constructor is tried.
	                    try {
	                        Class<?>[] ctorArgTypes = { String.class };
	                        ctor = c.getConstructor(ctorArgTypes);
	                        e = new RuntimeWrapper((Throwable)ctor.newInstance(message));
	                    } catch (Exception ex) {
	                        Class<?>[] ctorArgTypes = new Class[0];
	                        ctor = c.getConstructor(ctorArgTypes);
	                        e = new RuntimeWrapper((Throwable)ctor.newInstance());
	                    }
	                } catch (Exception ex) {
	                    // A class that cannot be loaded or built yields a custom exception with
	                    // type as its name, e.g. "MyApp.NotFound".
	                    e = new CustomException(type, message, detail, error_code, extended_code);
	                }
	            }
            DebuggingService debuggingService = ServiceFactory.getDebuggingService();
            // The debugger sees the exception only when one is present and check(8) passes.
            if (debuggingService != null && debuggingService.getDebugger() != null && debuggingService.check(8)) {
                debuggingService.getDebugger().exception(e);
	        }
            throw e;
        } catch (Throwable t) {
            // rethrow throws t itself, so checked exceptions propagate unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Field values match their initializers; onTagEnd runs here because doStartTag never returns
     * normally.
     */
    @Override
	public void release() {
    	type = null;
    	message = "";
    	detail = "";
    	error_code = "";
    	extended_code = null;
    	exception_obj = null;
        super.release();
        onTagEnd();
        return;
    }

    public void setType(String t) {
        type = t;
    }

    public void setMessage(String m) {
        message = m;
    }

    public void setDetail(String detailMessage) {
        detail = detailMessage;
    }

    public void setErrorcode(String code) {
        error_code = code;
    }

    public void setExtendedinfo(String ecode) {
        extended_code = ecode;
    }

    /**
     * Only a Throwable, a caught exception (cfcatch) or a JavaProxy wrapping a Throwable is kept;
     * any other value is ignored.
     */
    public void setObject(Object obj) {
	if (obj instanceof Throwable)
	    exception_obj = (Throwable)obj;
	else if (obj instanceof ExceptionScope)
	    exception_obj = ((ExceptionScope)obj).getThrowable();
	else if (obj instanceof JavaProxy) {
	    Object temp = ((JavaProxy)obj).getObject();
	    if (temp instanceof Throwable)
		exception_obj = (Throwable)temp;
	}
    }
    
    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause; the
     * RuntimeException return type lets callers write "throw rethrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

} // class ThrowTag
