/*
 * Builds a reflection index of one Java class when constructed, then picks the constructor or
 * method that a CFML call with a given argument array should invoke. The constructor fills every
 * map once: public fields by name, public constructors, and eligible public methods. Those methods
 * go in two maps, one keyed by the exact Java name and one keyed by the upper-cased name.
 * mParamMap records each indexed member's parameter types and is read by every matching step.
 * Lookups try the exact-name map before the upper-cased one, filter candidates with strict Java
 * rules or looser CFML conversion rules, then narrow them. When more than one candidate survives,
 * a MethodSelectionException is thrown.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Closure;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.interop.JavaInteropService;
import coldfusion.runtime.interop.fi.FIProxy;
import coldfusion.util.CaseInsensitiveMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ObjectHandler implements Introspectable {
    // a variation of java method naming, all in upper case. 
    // use this to handle CFML case insensitivity.

    private Class mClazz;
    /**
     * Overloads keyed by the upper-cased Java name, so names that differ only in case (getUrl,
     * getURL) share one list; lookups pass the name as given and rely on this map's own key
     * handling.
     */
    private Map<String, List<Method>> mMethodMap;
    /**
     * Overloads keyed by the exact Java name; it may hold empty lists for names whose methods were
     * all filtered out, which is why lookups test size() as well as null.
     */
    private Map<String,List<Method>> exactMethodMap;
    private List mCtorList;
    /**
     * Parameter types of every constructor and every indexed method; a member absent here yields
     * null formal types in the matching steps.
     */
    private Map<Member, Class[]> mParamMap;
    /**
     * Public fields, including inherited ones; if two share a name, the one met later in getFields
     * order replaces the earlier.
     */
    private Map<String, Field> mFieldMap;

    public ObjectHandler(Class cls)
    {
        mClazz = cls;
        exactMethodMap = new HashMap<>();
        mMethodMap = new CaseInsensitiveMap();
        mCtorList = new ArrayList();
        mParamMap = new HashMap<Member, Class[]>();
        mFieldMap = new CaseInsensitiveMap();
        Initialize();
    }

    private void Initialize()
    {        
        Field[] flds = mClazz.getFields();
        for (int i = 0; i < flds.length; i++)
        {
            Field f = flds[i];
            mFieldMap.put(f.getName(), f);
        }

        // Every public constructor is kept, with no dedup, since constructors are not inherited
        // and cannot collide.
        Constructor[] ctors = mClazz.getConstructors();
        for (int i = 0; i < ctors.length; i++)
        {
            Constructor ctor = ctors[i];
            try {
                ctor.setAccessible(true);
            }
            catch (SecurityException e) {
                // Do nothing for now as anyway the constructors are public
            }
            mCtorList.add(ctor);
            mParamMap.put(ctor, ctor.getParameterTypes());
        }

        // getMethods also returns inherited and interface methods, so the same signature can
        // appear more than once and abstract interface methods appear too; the filter below
        // handles both.
        Method[] methods = mClazz.getMethods();
        
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            try {
                m.setAccessible(true);
            }
            catch (SecurityException | java.lang.reflect.InaccessibleObjectException e) {
                // Do nothing for now as anyway the methods are public
            }
            String exactMethodName = m.getName();
            
            String methodName = exactMethodName.toUpperCase();            
            
            Class[] paramTypes = m.getParameterTypes();
            
            // Both lists are created before the eligibility test, so a name whose methods are all
            // rejected still gets an empty list in each map.
            List exactMethodList = exactMethodMap.get(exactMethodName);
            if (exactMethodList == null) {
            	exactMethodList = new ArrayList<>();
            	exactMethodMap.put(exactMethodName, exactMethodList);
            }
            
            List methList = mMethodMap.get(methodName);
            if ( methList == null )
            {
                methList = new java.util.ArrayList();
                mMethodMap.put(methodName, methList);
            }            
           // add to map only if the method is public and not abstract; of an interface, its
           // default and static methods (IntStream.range, Comparator.comparing)
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isAbstract(m.getModifiers()) &&
            		(!m.getDeclaringClass().isInterface() || m.isDefault() || Modifier.isStatic(m.getModifiers()))){
            	if (exactMethodList.size() == 0) {
            		exactMethodList.add(m);
            	} else {
            		filterAndAddMethod(exactMethodList, m);
            	}
            	
            	// Within the case-insensitive list, dedup compares names with equals, so
            	// getUrl(String) and getURL(String) are both kept as separate candidates.
            	filterAndAddMethod(methList, m);
	            // Abstract and non-public methods get no entry here.
	            mParamMap.put(m, paramTypes);
            }            
        }
    }
    
    /**
     * Adds newMethod unless a method with the same name and parameter types is already listed.
     * When the two are related by declaring class, the existing entry wins, except that an entry
     * flagged volatile (the modifier bit the JVM also uses for bridge methods) is replaced by a
     * non-flagged one. Example: B overrides Object get() from A with String get(); getMethods
     * gives B.get():String and the bridge B.get():Object. If the bridge is listed first it is
     * swapped for the real method; otherwise the bridge is dropped.
     */
    private void filterAndAddMethod(List list, Method newMethod){
    	boolean isNewMethodVolatile = Modifier.isVolatile(newMethod.getModifiers());
    	for (int i = 0 ; i < list.size(); i++) {
    		Method method = (Method)list.get(i);
    		boolean isOldMethodVolatile = Modifier.isVolatile(method.getModifiers());
    		Class[] oldMethParamTypes = method.getParameterTypes();
    		Class[] newMethParamTypes = newMethod.getParameterTypes();
    		if (!method.getName().equals(newMethod.getName()) ||
    				!areParametersSame(oldMethParamTypes, newMethParamTypes)) 
    		{
    			continue;
    		}
    		Class methDeclaringClass = method.getDeclaringClass();
    		Class newMethDeclaringClass = newMethod.getDeclaringClass();
    		if (methDeclaringClass.isAssignableFrom(newMethDeclaringClass)) {
    			if (isOldMethodVolatile && !isNewMethodVolatile) {
    				list.set(i,newMethod);
    			}
    			return;
    		}
    		else if (newMethDeclaringClass.isAssignableFrom(methDeclaringClass)) {
    			return;
    		}
    	}
    	// Reached when no entry has the same signature, or the matching ones have unrelated
    	// declaring classes; the method then becomes another overload.
    	list.add(newMethod);
    }
    
    /**
     * A null array counts as an empty one; elements are compared by identity, which works because
     * Class objects are canonical within one loader.
     */
    private static boolean areParametersSame(Class[] class1, Class[] class2){
    	if (class1 == null) {
    		return (class2 == null || class2.length == 0);
    	}
    	
    	if (class2 == null) {
    		return (class1.length == 0);
    	}
    	
    	if (class1.length != class2.length) {
    		return false; 
    	}
    	
    	for (int i = 0; i < class1.length; i++){
    		if (class1[i] != class2[i]) {
    			return false;
    			
    		}
    	}
    	
    	return true;
    }

    // Find if MemberList contain any member member that matches with the provided
    // arguments precisely using the JAva rule
    private List findMembers(List MemberList, Object[] args)
    {
        // Uses strict Java matching, with three buckets: exact classes, exact primitive
        // correspondence, and widening. A single exact match beats a single primitive match, which
        // beats all widening matches. Two exact matches fall through to the widening list.
        if (MemberList == null)
        {
            return Collections.EMPTY_LIST;
        }

        // check the type of parameter passed in
        Class[] CFMLArgTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++)
        {
            // A null argument has no runtime class; ClassUtility receives null in that slot.
            CFMLArgTypes[i] = args[i] == null ? null : args[i].getClass();
        }

        // eliminate methods that doesn't have the right number of arguments
        ArrayList exactArgsMatchList = null;
        ArrayList exactPrimArgsMatchList = null;
        ArrayList matchingList = null;
        int size = MemberList.size();
        for (int i = 0; i < size; i++)
        {
            Member m = (Member)MemberList.get(i);
            Class[] FormalParamTypes = (Class[])mParamMap.get(m);

            if (ClassUtility.argumentsMatchExactly(FormalParamTypes, CFMLArgTypes))
            {
                // With a single candidate any match returns the caller's list itself, which may be
                // the stored map list, so callers must not modify a one-element result; the shown
                // callers only reduce lists holding more than one entry.
                if (size == 1)
                    return MemberList;		// return the only one

                if (exactArgsMatchList == null)
                    exactArgsMatchList = new ArrayList(2);
                exactArgsMatchList.add(m);
            }
            if (ClassUtility.primArgumentsMatchExactly(FormalParamTypes, CFMLArgTypes))
            {
                if (size == 1)
                    return MemberList;		// return the only one

                if (exactPrimArgsMatchList == null)
                    exactPrimArgsMatchList = new ArrayList(2);
                exactPrimArgsMatchList.add(m);

            }
            if (ClassUtility.CompatibleClasses_using_Java_widening_rule(FormalParamTypes, CFMLArgTypes, args))
            {
                if (matchingList == null) {
                	matchingList = new ArrayList();
                }
                matchingList.add(m);
                if (size == 1) {
                	return matchingList;  // return the only one
                }
            }
        }

        if (exactArgsMatchList != null && exactArgsMatchList.size() == 1)
        {
            return exactArgsMatchList;		// return the only one
        }
        else if (exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1)
        {
            return exactPrimArgsMatchList;		// return the only one
        }
        else if (matchingList != null)
        {
            return matchingList;
        }
        else
        {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * first is more specific when second's parameter types accept first's under ClassUtility's
     * widening check, e.g. f(Integer) over f(Number) because Number accepts Integer.
     */
    private boolean memberIsMoreSpecific(Member first, Member second) {
        Class[] firstParamTypes = mParamMap.get(first);
        Class[] secondParamTypes = mParamMap.get(second);
        return ClassUtility.CompatibleClasses_using_Java_widening_rule(secondParamTypes, firstParamTypes);
    }
 
    /**
     * Keeps a set of candidates that no other candidate dominates. Trace [f(Object), f(Number),
     * f(Integer)]: {Object}, then Number replaces it, then Integer replaces that. Trace
     * [f(Integer), f(Number)]: f(Number) is not more specific, and f(Integer) is more specific
     * than it, so f(Number) is dropped. Unrelated candidates stay side by side, and more than one
     * survivor means ambiguity to the callers.
     */
    private ArrayList findMostSpecificMembers(List memberList) {
    	ArrayList mostSpecificMembers = new ArrayList();
    	Member member, moreSpecificMember;
    	int size = memberList.size();
    	boolean moreSpecific, lessSpecific;
    	for(int i=0;i< size;i++) {
    		member = (Member)memberList.get(i);
    		if(!mostSpecificMembers.isEmpty()){
    			moreSpecific = true;
                lessSpecific = false;
    			for(int j=0;j<mostSpecificMembers.size();j++){
    				moreSpecificMember = (Member)mostSpecificMembers.get(j);
    				// The scan stops at the first set member that member fails to dominate;
    				// lessSpecific then records whether that member dominates it, which decides
    				// between dropping and keeping.
    				if(!memberIsMoreSpecific(member, moreSpecificMember)){	
    					moreSpecific =false;
    					lessSpecific= memberIsMoreSpecific(moreSpecificMember, member);
    					break;
    				}
    				// In force lessSpecific may be true and once the condition below becomes true
    				// this is not needed and hence making it to false.
    				if(memberIsMoreSpecific(moreSpecificMember, member)){
    					moreSpecific =false;
    					lessSpecific= false;
    					break;
    				}
    			}
    			if(moreSpecific) {
    				mostSpecificMembers.clear();
    				mostSpecificMembers.add(member);
    			} else if(!lessSpecific) {
    				mostSpecificMembers.add(member);
    			}	
    					
    		} else {
    			mostSpecificMembers.add(member);
    		}
    	}
    	return mostSpecificMembers;
    }

    @Override
    public Field getField(String fieldname)
    {
        return (Field)mFieldMap.get(fieldname);
    }
    
    /**
     * Looks only among default interface methods. It tries strict Java matching on the exact-name
     * map, then on the case-insensitive map; a hit returns with false. Otherwise it applies CFML
     * conversion rules in the same map order and returns with true, so the Boolean tells whether
     * the looser rules were needed. Unlike findMethod it throws when nothing matches.
     */
    public Map.Entry<Method, Boolean> findDefaultMethod(String methodName, Object[] args)
    {
        Method retval = null;
        ArrayList<Method> eFilteredMethods = filterDefaultMethod((ArrayList<Method>)exactMethodMap.get(methodName));
        ArrayList<Method> mFilteredMethods = null;
        ArrayList<Method> t = eFilteredMethods;
        if ( t != null && t.size() != 0 ) {
                retval = findMethod(t, args, methodName);
        
        }
        if ( retval == null ) {
        	mFilteredMethods = filterDefaultMethod((ArrayList<Method>)mMethodMap.get(methodName));
            if (mFilteredMethods != null && mFilteredMethods.size() != 0 )
            {
                retval = findMethod ( mFilteredMethods, args, methodName );
            }
        }
        if ( retval != null ) {
            return new AbstractMap.SimpleEntry<Method, Boolean>(retval, false);
        } 
        // A null filtered list is allowed here because findMembers_with_CFMLRule returns an empty
        // list for null. These rules may also rewrite entries of args into FIProxy wrappers.
        List list = findMethodUsingCFMLRules(eFilteredMethods, args);
        
        if (list.size() == 0) {
        	t = mFilteredMethods;
        	list = findMethodUsingCFMLRules(t, args);
        }
        if (list.size() > 1) {
            list = findMostSpecificMembers(list);
        }
        if (list.size() == 0) {
        	throw new MethodSelectionException(methodName, list.size());
        }
        if (list.size() > 1) {
        	throw new MethodSelectionException(methodName, list.size());
        }
        retval = (Method)list.get(0);
        return new AbstractMap.SimpleEntry<Method, Boolean>(retval, true);
    }
    
    /**
     * Returns null for a null or empty input; otherwise it returns a new list that may be empty,
     * and the stored map list is left unchanged.
     */
    public ArrayList<Method> filterDefaultMethod(ArrayList<Method> t) {
        if(t != null && t.size() != 0) {
            return (ArrayList<Method>) t.stream().filter(m -> m.isDefault()).collect(Collectors.toList());
        }
        return null;
    }


    /**
     * Strict Java rules only. It returns null when no overload matches and throws only when
     * several equally specific overloads remain. The exact-name map is tried first, so an
     * exact-case method shadows same-named methods in other cases.
     */
    @Override
    public Method findMethod(String methodName, Object[] args) throws MethodSelectionException
    {
        Method retval = null;
        
        ArrayList t = (ArrayList)exactMethodMap.get(methodName);
        
        if ( t != null && t.size() != 0 )
        {
                retval = findMethod ( t, args, methodName );
        }
        
        if ( retval == null ) {
            t = (ArrayList)mMethodMap.get(methodName);
            if (t != null && t.size() != 0 )
            {
                retval = findMethod ( t, args, methodName );
            }
        }
        return retval;
    }

	/**
	 * Returns null when findMembers finds nothing, which lets the public findMethod fall back to
	 * the case-insensitive map.
	 */
	private Method findMethod(ArrayList t, Object[] args, String methodName) {
		Method retval = null;
		List list = findMembers (t, args);
		if (list.size() > 0)
		{
		    if (list.size() > 1)
		    {
		    	// if we end up returning a list with more than one member
		    	list = findMostSpecificMembers(list);
		    }
		    if (list.size() > 1) {
		    	throw new MethodSelectionException(methodName, list.size());
		    }
		    retval = (Method)list.get(0);
		}
		return retval;
	}

    /**
     * CFML-rule counterpart of findMethod; unlike it, this throws when no overload matches, and it
     * may replace entries of args with FIProxy wrappers.
     */
    public Method findMethodUsingCFMLRules(String methodName, Object[] args) throws MethodSelectionException
    {
        ArrayList t = (ArrayList)exactMethodMap.get(methodName);
        List list = findMethodUsingCFMLRules(t, args);
        if (list.size() == 0) {
        	t = (ArrayList)mMethodMap.get(methodName);
        	list = findMethodUsingCFMLRules(t, args);
        		
        }
		if (list.size() > 1)
		{
		    list = findMostSpecificMembers(list);
		}
		if (list.size() == 0) {
			throw new MethodSelectionException(methodName, list.size());
		}
		if (list.size() > 1) {
			throw new MethodSelectionException(methodName, list.size());
		}
		Method retval = (Method)list.get(0);
        return retval;
    }

	/**
	 * Narrows in place by runtime compatibility, then prefers members with an exact-class
	 * parameter. A list with more than one entry here is always a fresh list built by
	 * findMembers_with_CFMLRule, so removal never touches the stored maps.
	 */
	private List findMethodUsingCFMLRules(ArrayList t, Object[] args) {
		List list = findMembers_with_CFMLRule (t, args);
		if (list.size() > 1){
			ReduceWithRuntimeType (list, args);
		}
		if (list.size() > 1){
			list =ReduceWithMatchingType (list, args);
		}
		return list;
	}

    /**
     * Returns null when no constructor matches under strict Java rules and throws, naming it init,
     * only when the most-specific step leaves more than one.
     */
    @Override
    public Constructor findConstructor(Object[] args) throws MethodSelectionException
    {
        List list = findMembers (mCtorList, args);
        Constructor retval = null;

        if (list.size() == 0)           // no matching constructor
        {           
        		return null;
        }
        else if (list.size() > 1)
		{
		    list = findMostSpecificMembers(list);
		}
		
		if (list.size() > 1) {
			throw new MethodSelectionException("init", list.size());
		}
		
		if (list.size() == 1) {		// found one constructor, return it
            retval = (Constructor)list.get(0);
        }
        return retval;
    }

    /**
     * Unlike the strict version, ambiguity is narrowed by runtime type and exact-type matching
     * instead of by specificity; it still returns null when nothing matches.
     */
    @Override
    public Constructor findConstructorUsingCFMLRules(Object[] args) throws MethodSelectionException
    {
        Constructor retval = null;
        List list = findMembers_with_CFMLRule (mCtorList, args);
        if (list.size() != 0){
			if (list.size() > 1){
				ReduceWithRuntimeType (list, args);
			}
			if (list.size() > 1) {
				list = ReduceWithMatchingType (list, args);
			}
			if (list.size() > 1) {
				throw new MethodSelectionException("init", list.size());
			}
			if (list.size() == 1) {
				retval = (Constructor)list.get(0);
			}
        }
        return retval;
    }

    /**
     * Returns the stored list itself, which may be null or empty; changing it changes later
     * lookups.
     */
    @Override
    public ArrayList getMethodList(String methodName)
    {
        return (ArrayList)mMethodMap.get(methodName);
    }

	/**
	 * Wraps each argument whose parameter is a functional interface it doesn't already implement
	 * in an FIProxy, writing into the caller's args array. The wrapped values stay for the later
	 * candidates and for the caller. Returns true only if something was wrapped and every other
	 * argument converts to its parameter, and only then adds the member.
	 */
	private static boolean tryMatchExecutableWithFunctionalInterfaceLambdas(Member m, ArrayList matchingList, Object[] args) {
		if (! (m instanceof Executable)) {
			return false;
		}

		Class<?>[] paramTypes = ((Executable) m).getParameterTypes();

        // Bridging applies only when the arity matches exactly and the executable takes
        // functional-interface parameters.
        if (paramTypes.length == args.length
                && JavaInteropService.isFunctionAcceptingFunctionalInterfaceParams(paramTypes)) {
            FusionContext fusionContext = FusionContext.getCurrent();

            boolean bridgedAny = false;
            // Works on a copy so that a rejection part way through leaves the caller's args
            // untouched; they are overwritten only once every position has passed.
            Object[] bridged = args.clone();
            for (int index = 0; index < paramTypes.length; index++) {
                Class<?> clazz = paramTypes[index];
                Object arg = args[index];

                // Wraps only values not already a proxy and not already an instance of the
                // parameter type. Example: for (String, Function) called with ("x", closure), slot
                // 0 passes the conversion check and slot 1 becomes an FIProxy that answers to the
                // name of Function's single abstract method.
                if (arg != null && !(arg instanceof FIProxy) && !(arg instanceof TemplateProxy)
                        && !Proxy.isProxyClass(arg.getClass())
                        && !clazz.isAssignableFrom(arg.getClass())
                        && JavaInteropService.isFunctionalInterface(clazz)
                        && !isJavaPlatformLambdaBridgeSkip(arg)) {
                    Method sam = JavaInteropService.findSingleAbstractMethod(clazz);
                    bridged[index] = new FIProxy(sam.getName(), arg, fusionContext);
                    bridgedAny = true;
                } else if (!(arg instanceof TemplateProxy && clazz.isInterface())
                        && !ClassUtility.CompatibleClasses_using_CFML_conversion_rules(new Class[] {clazz},
                        new Class[] {arg == null ? null : arg.getClass()})) {
                    // Any slot that is neither bridged nor convertible rejects the whole
                    // executable; a TemplateProxy passed for an interface parameter is let through
                    // without the conversion check.
                    return false;
                }
            }

            if (!bridgedAny) {
                return false;
            }
            // Once copied, later candidates see FIProxy instances in args, so they skip
            // re-wrapping and go through the conversion check against the proxy class.
            System.arraycopy(bridged, 0, args, 0, args.length);
            matchingList.add(m);
            return true;
        }

        return false;
	}

    /** Instances of Java platform classes are not wrapped as FI proxies; closures and UDFs always may be. */
    private static boolean isJavaPlatformLambdaBridgeSkip(Object arg) {
        // Checked first so closures and UDFs are bridged whatever their class or loader.
        if (arg instanceof Closure || arg instanceof UDFMethod) {
            return false;
        }
        Class<?> c = arg.getClass();
        String n = c.getName();
        // A null class loader means the bootstrap loader, which covers platform classes outside
        // these package prefixes.
        return n.startsWith("java.")
                || n.startsWith("javax.")
                || n.startsWith("jakarta.")
                || (c.getClassLoader() == null && !c.isPrimitive());
    }
    
    /**
     * CFML-rule counterpart of findMembers. It has no single-candidate shortcut and uses CFML
     * conversions, with functional-interface bridging as a fallback for members that fail them. A
     * single exact or single primitive match still wins; otherwise every CFML match is returned,
     * and dynamic-proxy matches are used only when no CFML match was found.
     */
    private List findMembers_with_CFMLRule(List MemberList, Object[] args)
    {
        if (MemberList == null)
        {
            return Collections.EMPTY_LIST;
        }

        ArrayList MatchingList = new ArrayList();
        ArrayList additionalMatchingList = new ArrayList(2);

        // check the type of parameter passed in
        Class[] CFArgTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++)
        {
            CFArgTypes[i] = args[i] == null ? null : args[i].getClass();
        }

       // eliminate methods that doesn't have the right number of arguments
        ArrayList exactArgsMatchList = null;
        ArrayList exactPrimArgsMatchList = null;
        Iterator it = MemberList.iterator();

        while ( it.hasNext() )
        {
        	Member m = (Member)it.next();
			Class[] FormalParamTypes = (Class[])mParamMap.get(m);
			
			if (ClassUtility.argumentsMatchExactly(FormalParamTypes, CFArgTypes))
			{
			    if (exactArgsMatchList == null)
			        exactArgsMatchList = new ArrayList(2);
			    exactArgsMatchList.add(m);
			}
			if (ClassUtility.primArgumentsMatchExactly(FormalParamTypes, CFArgTypes))
			{
			    if (exactPrimArgsMatchList == null)
			        exactPrimArgsMatchList = new ArrayList(2);
			    exactPrimArgsMatchList.add(m);
			}
			if (ClassUtility.CompatibleClasses_using_CFML_conversion_rules(FormalParamTypes, CFArgTypes))
			{
			    MatchingList.add(m);
			} else {
				tryMatchExecutableWithFunctionalInterfaceLambdas(m, MatchingList, args);
			}
			// Once any member has matched, later members skip the dynamic-proxy check, so
			// additionalMatchingList only gathers members seen before the first CFML match.
			if (MatchingList.isEmpty()) {
				if (ClassUtility.CompatibleClassesUsingDynamicProxyRules(FormalParamTypes, CFArgTypes, args))
				{
				    additionalMatchingList.add(m);
				}
			}
        }
        
        if (exactArgsMatchList != null && exactArgsMatchList.size() == 1)
        {
            return exactArgsMatchList;  // return the only one
        }
        else if (exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1)
        {
            return exactPrimArgsMatchList;  // return the only one
        }
        else if (MatchingList != null && !MatchingList.isEmpty())
        {
            return MatchingList;
        } 
        return additionalMatchingList;
    }

    /**
     * @return	key is a field name, eg. "fName"
     */
    public Enumeration getFieldNames()
    {
        // Copies into a Hashtable to obtain an Enumeration; keys keep the Java field names'
        // original case, and the result is a snapshot.
        return (new Hashtable(mFieldMap)).keys();
    }

    /**
     * Removes members in place, so the list must be modifiable; it can end up empty, which the
     * public CFML lookups then report as no match.
     */
    private void ReduceWithRuntimeType(List list, Object[] args)
    {
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            Member m = (Member)it.next();
            Class[] FormalParamTypes = (Class[])mParamMap.get(m);
            if (!ClassUtility.CheckRunTimeCompatibility(FormalParamTypes, args))
            {
                // RunType is not compatible, remove the parameter
                it.remove();
            }
        }
    }

    /**
     * Keeps members with at least one parameter whose class name equals the corresponding
     * argument's runtime class name. For ("a", Integer 5), both f(String, int) and f(Object,
     * Integer) are kept, one matching in slot 0 and the other in slot 1. If none qualify, the
     * input list is returned unchanged.
     */
    private List ReduceWithMatchingType(List list, Object[] args)
    {
        ArrayList newList = new ArrayList();
        Iterator it = list.iterator();

        while (it.hasNext())
        {
            Member m = (Member)it.next();
            Class[] FormalParamTypes = (Class[])mParamMap.get(m);

            // keep members where at least one parameter type equals the argument's runtime class
            boolean exactlyMatch = false;
            for (int i = 0; i < FormalParamTypes.length; i++)
            {
                if (args[i] != null && FormalParamTypes[i].getName().equals(args[i].getClass().getName()))
                {
                    exactlyMatch = true;
                }
            }


            if (exactlyMatch)
            {
                newList.add(m);
            }
        }

        if (newList.size() > 0)
            return newList;
        else
            return list;
    }

	/**
	 * Returns the internal map, not a copy, so callers can alter lookups; the other accessors
	 * below behave the same way.
	 */
	public Map getExactMethodMap() {
		return exactMethodMap;
	}

	public Class getmClazz() {
		return mClazz;
	}

	public List getConstructors() {
		return mCtorList;
	}

	public Map getFields() {
		return mFieldMap;
	}

	public Map getMethods() {
        return mMethodMap;
	}

	/**
	 * Returns null for a member that was not indexed, such as an abstract method.
	 */
	public Class[] getParams(Member member) {
		return mParamMap.get(member);
	}

    public List<Method> getMethods(String methodName) {
        return (List<Method>)mMethodMap.get(methodName);
    }


}
