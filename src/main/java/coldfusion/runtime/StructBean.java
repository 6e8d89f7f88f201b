package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.java.ClassUtility;
import coldfusion.runtime.java.ExceptionCache;
import coldfusion.runtime.java.Introspectable;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.java.MethodExecutionException;
import coldfusion.runtime.java.ObjectHandler;
import coldfusion.runtime.java.ReflectionCache;
import coldfusion.server.DotNetService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessControlException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// reflection wrapper to give struct semantics to java objects

public class StructBean extends Scope {

    private Object instance     = null;
    private Class type          = null;
    private Introspectable reflector    = null;
    private JavaProxy ProxyHandle  = null;
    private static final Object [] noParams= new Object[0] ;
    private static final int MAX_MESSAGE_VALUE_LENGTH = 1024;

    /**
     * Construct a wrapper around a java object to implement struct semantics
     *
     * @param o the java object to provide struct semantics for
     * or the Class object reprensenting the class on which a static method or
     * field is to be accessed
     */
    public StructBean(Object o)  {
        if(o == null)
            throw new UninitializedValueException(); 

        // For a proxy, the instance may still be null. Later field, getter and method calls create
        // it on first non-static access.
        if(o instanceof JavaProxy) {
            ProxyHandle = (JavaProxy) o;
            type = ProxyHandle.getClazz();
            instance = ProxyHandle.getObject();
        }
        else {
            instance = o;
            type = o.getClass();
        }
        reflector = ReflectionCache.get(type);
    }

    /**
     * @exclude
     * Check whether access to specified method is allowed
     *
     * The user must have permission to use CfObject (or it's script equivalent)
     *
     * @param methodname the name of the method to be called
     * @throws a SecurityException error if access is not allowed
     */
    private void checkPermission(String methodname) throws SecurityException {
        // The cast assumes the wrapped object is a Class, which is the only case in which invoke
        // calls this. Classes under "coldfusion." are refused when the service factory is
        // disabled, except for getClass.
        if ( (((Class) instance).getName().startsWith("coldfusion.")) &&
                ServiceFactory.getRuntimeService().isServiceFactoryDisabled() &&
                !methodname.equals("getClass")) {
            throw new SecurityException(methodname);
        }        
        
        SecurityService SecurityServiceimpl  = ServiceFactory.getSecurityService(); 
        
        // The sandbox checks below run only when both JVM security and sandbox security are on.
        // Otherwise only the package rule above applies.
        if(!SecurityServiceimpl.isJvmSecurityEnabled())
            return;
            
         if(! SecurityServiceimpl.isSandboxSecurityEnabled())
            return;

        boolean createobjectenabled;
        try {
          SecurityServiceimpl.checkPermission(coldfusion.security.SecurityManager.CREATE_OBJECT);
          SecurityServiceimpl.checkPermission(coldfusion.security.SecurityManager.CREATE_JAVA_OBJECT);
          createobjectenabled = true;
        }
        catch (AccessControlException ae) {
            createobjectenabled = false;
        }
        
        boolean cfobjectenabled;
        try {
          SecurityServiceimpl.checkPermission( new GenericTagPermission( "cfobject" ) );
          cfobjectenabled = true;
        }
        catch (AccessControlException ae) {
          cfobjectenabled = false;
        }
        // All three permissions must pass: CREATE_OBJECT, CREATE_JAVA_OBJECT and the cfobject tag.
        if( ! (cfobjectenabled && createobjectenabled)) 
            throw new SecurityException(methodname);
    }
    

    /**
     * Get the value of a field or call the getter with the matching name 
     *
     * @param name the name of the field or method to call
     * @return the value of the field or method
     * @throws a CFML FieldAccessException if there is a reflection error
     */
    public Object resolveName(String name) {
        
        Object o=null;
        Thread currThread=Thread.currentThread();
        ClassLoader origLoader = currThread.getContextClassLoader();
        try {
            DotNetService dotNetServ = null;
            // If the .NET service cannot be obtained, the error is ignored and the context loader
            // is left unchanged.
            try {
                dotNetServ = ServiceFactory.getDotNetService();
            } catch(Exception e){}

            if(dotNetServ != null && dotNetServ.isDotNetClass(type))
                    currThread.setContextClassLoader(type.getClassLoader());       

            // A field takes precedence over a getter of the same name.
            Field f = reflector.getField(name);
            Method get;
            if ( f != null ) {    
                // field may be instance or static
                if (instance == null && !Modifier.isStatic(f.getModifiers())) {
                    instance = type.getDeclaredConstructor().newInstance();
                    if(ProxyHandle != null)
                        ProxyHandle.setInstance(instance);
                }
                return f.get(instance);
            }
            // field is undefined so look for getter method
            get = reflector.findMethod( "get".concat(name), noParams );
            if(get == null) 
                { 
                    get=reflector.findMethod("is".concat(name),noParams);
                    if(get == null)
                        return null;
                }
            if (instance == null && !Modifier.isStatic(get.getModifiers())) {
                instance = type.getDeclaredConstructor().newInstance();
                if(ProxyHandle != null)
                    ProxyHandle.setInstance(instance);
            }
            try {
            o = get.invoke(instance, (Object[]) noParams);
	}
            catch(InvocationTargetException wrapper) {
                // Unwraps the target so the error carries the getter's own exception instead of
                // the reflection wrapper.
                Throwable ex = wrapper.getTargetException();
                throw new FieldAccessException(name, ex);
            }
        }
       catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | java.lang.SecurityException ex) {
            throw new FieldAccessException(name, ex);
        }
		finally {
			// Always restores the caller's context loader, including after a failure.
			currThread.setContextClassLoader(origLoader);
		}
            return o;
    }

    /**
     * @exclude
     *  Determine whether the named property exists
     *
     * @param name the name of the property being tested
     * @return true if name is a field or method that can be executed
     */
    public boolean containsName(String name) {
        // True for a getter, an is-method or a field. A property that has only a setter is not
        // reported.
        return( ((reflector.findMethod("get".concat(name), noParams) != null) ||
                 (reflector.findMethod("is".concat(name),  noParams) != null)) ||
                 (reflector.getField(name) != null) );
    }

    /**
     * @exclude
     *  Execute the setter with the name of the specified property.          $
     *
     * @param name the name of the property being set
     * @param value the value to set the specified property to
     * @throws a FieldAccessException error if the property cannot be set
     */
    public void bindName_Final(String name, Object value) {
        bindName(name, value);
    }
    
    /**
     * @exclude
     *  Execute the setter with the name of the specified property.          $
     *
     * @param name the name of the property being set
     * @param value the value to set the specified property to
     * @throws a FieldAccessException error if the property cannot be set
     */
    public void bindName(String name, Object value) {
        Object obj = ClassUtility.UnWrap(type, value);
        Method set = null;
        // find the first setX with a one element parameter
        List methList = reflector.getMethodList( "set".concat(name) );
        if (methList != null) {
            Iterator i = methList.iterator();
            Method setter;
            Class [] paramTypes;
            while (i.hasNext()) {
                setter = (Method) i.next();
                paramTypes = setter.getParameterTypes();
                if (paramTypes.length == 1) {
                    set = setter;
                    break;
                }
            }
        }
        // With no usable setter, the value is written to the field. A missing field is reported as
        // a NoSuchFieldException.
        if (set == null) {
            try {
                Field f = reflector.getField(name);
                if (f == null) {
                    throw new FieldAccessException(name, new NoSuchFieldException(name));
                }
                if (instance == null && !Modifier.isStatic(f.getModifiers())) {
                    instance = type.getDeclaredConstructor().newInstance();
                    if(ProxyHandle != null)
                        ProxyHandle.setInstance(instance);
                }
                // A refusal to make the field accessible is ignored. Any resulting failure
                // surfaces from f.set as a FieldAccessException.
                try { f.setAccessible(true); } catch (java.lang.SecurityException e) {}
                f.set(instance,ClassUtility.cast(obj, f.getType()));
            }
            catch(IllegalAccessException | InstantiationException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | java.lang.SecurityException x) {
                throw new FieldAccessException(name, x);
            }
        }
        else {
            Thread currThread=Thread.currentThread();
            ClassLoader origLoader = currThread.getContextClassLoader();
            try {          
                // The service is checked for existence first, so the class lookup is only made
                // when a .NET service is present.
                if((ServiceFactory.getDotNetService(false) != null) && ServiceFactory.getDotNetService().isDotNetClass(type))
                        currThread.setContextClassLoader(type.getClassLoader());

                // The unwrapped value is cast to the setter's single parameter type.
                Class paramType = set.getParameterTypes()[0];
                set.invoke(instance, Cast._cast(obj, paramType));
            }
            catch( IllegalAccessException ex) {
                throw new FieldAccessException(name, ex);
            }
            catch(InvocationTargetException wrapper) {
                Throwable ex = wrapper.getTargetException();
                throw new FieldAccessException(name, ex);
            }
	    	finally {
	    		currThread.setContextClassLoader(origLoader);
		    }
        }
    }

    /**
     * @exclude
     *  Remove the named property - unsupported
     *
     * @param name the name of the property being removed
     */
    public void unbindName(String name) {
        // Java objects have a fixed shape, so removal always fails.
        throw new UnsupportedOperationException("cannot remove properties from a java object");
    }


    /**
     *
     * @return an iterator over the property names
     */
    public Iterator getNames() {
        // Keyed by property name, so a getter and setter pair appears once. A public field with
        // the same name overwrites the method entry. The key order is unspecified.
        Hashtable table = new Hashtable();

        if(shouldConvertMethodsToFields()) {
            Method methods[] = type.getMethods();
            for ( int i = 0; i < methods.length; i++ ) {
                Method next = methods[i];
                String name = next.getName();
                switch ( next.getParameterTypes().length ) {
                case 0:
                    // getClass is skipped so "Class" is not listed as a property.
                    if (name.startsWith("get") && !name.equals("getClass")) {
                        name = name.substring(3);
                        table.put(name, next);
                    }
                    if (name.startsWith("is")) {
                        name = name.substring(2);
                        table.put(name, next);
                    }
                    break;
                case 1:
                    if ( name.startsWith("set")) {
                        name = name.substring(3);
                        table.put(name, next);
                    }
                    break;
                }
            }
        }

        Field fields[] = type.getFields();
        for ( int i = 0; i < fields.length; i++ ) {
            Field next = fields[i];
            Class declaringClass = next.getDeclaringClass();
            // Fields declared on a .NET proxy parent class are left out.
            if((ServiceFactory.getDotNetService(false) == null) || (!ServiceFactory.getDotNetService().isProxyParent(declaringClass))) {     
                String name = next.getName();
                table.put(name, next);
            } 
        }
        return table.keySet().iterator();
    }

    /**
     * Methods are listed only for a real, non-Class, non-.NET object. A proxy with no instance yet
     * lists only fields.
     */
    private boolean shouldConvertMethodsToFields() {
        if(instance == null)
            return false;
        else {
            DotNetService dotNetService = ServiceFactory.getDotNetService(false);
            if (!(instance instanceof Class) &&
                ((dotNetService == null) || (!dotNetService.isDotNetObject(instance))) &&
                ((dotNetService == null) || (!dotNetService.isDotNetProxy(instance)))) {
                        return true;
                }
            return false;
        }
    }

    /**
     * @exclude
     */
	public static String replaceVars(Object instance, String s) {
        StructBean scope = new StructBean(instance);
        StringBuffer out = new StringBuffer(2 * s.length());
        int i = 0;
		int j = -1;
		int len = s.length();
		for(;;) {
            j = s.indexOf('{', i);
            if(j == -1) {
                j = len;
                out.append(s.substring(i, j));
                break;
            }
            if(j > i)
                out.append(s.substring(i, j));
            i = j;
            j = s.indexOf('}', i);
            if(j == -1) {
                j = len;
                out.append(s.substring(i, j));
                break;
            }
            String name = s.substring(i + 1, j);
            String value = "";
            if(scope.containsName(name)) {
                try {
                    Object val = scope.get(name); 
                    if(val != null)
                        value = val.toString();
                }
                catch(RuntimeException e) { }

                // Values over 1024 characters are cut to 1024 and followed by "...".
                if(value.length() > MAX_MESSAGE_VALUE_LENGTH)
                    value = value.substring(0, MAX_MESSAGE_VALUE_LENGTH) + "...";
                
                SecurityService secSvc = null;
                try {
                    secSvc = ServiceFactory.getSecurityService();
                }
                catch(ServiceFactory.ServiceNotAvailableException x) { }
                
                String safeValue = value;
                // Cross-site protection is applied only when the security service is available.
                if(secSvc != null) 
                    safeValue = secSvc.crossSiteProtectString(value);
                
                // An empty value is shown as '' so the placeholder visibly resolved to nothing.
                if(safeValue.length() == 0)
                    safeValue =  "''";
            
                out.append(safeValue);
            } else {
                
                out.append('{').append(name).append('}');
            }
            // continue after the closing brace
            i = j;
            // Stops when the closing brace was the last character.
            if(++i >= len) {
                break;
            }
        }
        return out.toString();
    }

    /**
     *
     * Invoke a method on the underlying java object
     *
     * @param methodName name of method to invoke
     * @param args its arguments; it is assumed that all the arguments have been previously
     *             coerced into Object[]; please use the ClassUtility to do so
     * @return the result of the method call
     * @throws if the property cannot be called or the underlying method throws an exception
     */

    public Object invoke(String methodName, Object[] args) throws Throwable {
		    // The permission check applies only to static access through a Class object.
		    if(instance != null) {
		        if(instance instanceof Class)
		            checkPermission(methodName);
		    }

		Thread currThread=Thread.currentThread();
		ClassLoader origLoader = currThread.getContextClassLoader();
		Object result;
		try {
        	    // The loader is switched only for .NET classes. The finally block restores it only
        	    // under the same test.
        	    if((ServiceFactory.getDotNetService(false) != null) 
                        && ServiceFactory.getDotNetService().isDotNetClass(type) ) {
		        currThread.setContextClassLoader(instance.getClass().getClassLoader());       
		    }
	
		    Object[] UnwrappedArgs=ClassUtility.UnWrap(type,args);
		    ObjectHandler o = (ObjectHandler) ReflectionCache.get(type);

        	    // An exact signature match is tried first. Otherwise CFML rules pick the method,
        	    // and ReInterpret converts the arguments to its parameter types.
        	    Method m = o.findMethod(methodName, UnwrappedArgs);

		    if (m != null) {
                     if (instance == null && !Modifier.isStatic(m.getModifiers())) {
                          instance = type.getDeclaredConstructor().newInstance();
                          if(ProxyHandle != null)
                            ProxyHandle.setInstance(instance);
                     }            	
			 try {
		        result=m.invoke(instance, UnwrappedArgs);
			}
			catch(InvocationTargetException ie) {
        	        Throwable ex = ie.getTargetException();
					// The failure is recorded against the instance before rethrowing. Target
					// exceptions are rethrown unwrapped, while other reflection errors are wrapped
					// in MethodExecutionException.
					ExceptionCache.push(instance,ex);
					throw ex;
			}
			catch(Exception e) {
				ExceptionCache.push(instance,e);
				throw new MethodExecutionException(methodName,e);
			}
		    } else {
                m = o.findMethodUsingCFMLRules(methodName,UnwrappedArgs);

                if (instance == null) {
                            if (!Modifier.isStatic(m.getModifiers())) {
                                instance = type.getDeclaredConstructor().newInstance();
                            }
                        if(ProxyHandle != null)
                            ProxyHandle.setInstance(instance);
                }
            	try {
                	    Object cfargs[] = ClassUtility.ReInterpret(UnwrappedArgs, m.getParameterTypes());
			    result=m.invoke(instance, cfargs);
            	        }
            	      
            	        catch(InvocationTargetException ie) {
                	        Throwable ex = ie.getTargetException();
							ExceptionCache.push(instance,ex);
							throw ex;
						}
			catch(Exception e) {
				ExceptionCache.push(instance,e);
				throw new MethodExecutionException(methodName,e);
			}
            }
		    // Every successful result passes through wrapCustom before it is returned.
		    result=ClassUtility.wrapCustom(result);
 		}
		finally {
			if((ServiceFactory.getDotNetService(false) != null) 
                         && ServiceFactory.getDotNetService().isDotNetClass(type)) {
				currThread.setContextClassLoader(origLoader);
			}
		}
        return result;
    }

	/**
		Not for user code
	*/
	public Object clone() {
			// Returns a plain Struct, not a StructBean. List-based arrays are copied so the clone
			// does not share them. Java arrays and other values are shared.
			Map copyStruct = new Struct();
			Iterator iter = entrySet().iterator();
			
			while (iter.hasNext()) {
			   Map.Entry entry = (Map.Entry)iter.next();
			   Object val  = entry.getValue();
			   if(CFPage.IsArray(val) && !val.getClass().isArray()) {
					copyStruct.put(entry.getKey(), ArrayUtil.copy((List)val));
			   }
			   else
			   		copyStruct.put(entry.getKey(), val);
			 }
		return copyStruct;
	}
	
	public Object getInstance(){
		return this.instance;
	}

	public static class FieldAccessException extends ExpressionException {
        public String FieldName;
        public String ErrorMessage;
        public FieldAccessException (String fieldName, Throwable x) {
            super(x);
            FieldName = fieldName;
            // The message is captured once, when the exception is built.
            ErrorMessage = x.getLocalizedMessage();
        }
    }

    public static class SecurityException extends ExpressionException {
        public String MethodName;
        public SecurityException(String MethodName) {
            this.MethodName = MethodName;
        }
    }

	public void setupMemoryTracking() {
		// Structbeans is just a wrapper. No memory tracking is required here. 
	}

	/**
	 * Always passes null, whatever tracker is offered.
	 */
	@Override
	public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
		//Strucbeans is just a wrapper. No memory tracking is required here 
		super.setMemoryTrackerProxy(null);
	}
}
