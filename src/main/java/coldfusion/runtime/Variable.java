/*
 * Holds one named user variable as a Map.Entry. Each set overload and setValue end in setInternal,
 * which records whether the variable counts as defined, allows a final variable only one
 * assignment, and refuses to replace a UDFMethod held by a static variable. It also reports the
 * replaced value to the container's memory tracker while memory profiling is on. isDefined
 * combines that flag with the null-preservation setting and whether the name spells NULL.
 */
package coldfusion.runtime;

import coldfusion.compiler.AccessModifier;
import coldfusion.compiler.FinalVariableMutationException;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.java.JavaProxy;

import java.util.Map;

/**
 *  name, value container for user variables. Not for user code.
 */
public final class Variable implements Map.Entry {

    Object value;
    String name;
    boolean isFinal=false;
    private boolean isStatic = false;
    boolean isInitialized = false;
    /**
     * Bit flags tested by isStaticImplicit and isStaticFinal; for example, a mod of 3 has both
     * bits set, so both tests return true.
     */
    public static final int STATIC_IMPLICIT = 1;
    public static final int STATIC_FINAL = 2;
    /**
     * This default is not passed through AccessModifier.isValidAccessModifier; only values given
     * to the setter are checked.
     */
    private int accessModifier = 16;
    
    public void setAccessModifier(int accessModifier) {
        if (!AccessModifier.isValidAccessModifier(accessModifier)) {
            throw new RuntimeException("Invalid Access Modifier");
        }
        this.accessModifier = accessModifier;
    }
    
    public int getAccessModifier() {
        return this.accessModifier;
    }
    
    boolean inScope=true;    
    boolean defined = false;

    private MemoryTrackable container;

	public static boolean isStaticImplicit(int mod) { return (mod & STATIC_IMPLICIT) != 0; }
	public static boolean isStaticFinal(int mod) { return (mod & STATIC_FINAL) != 0; }


	/**
	 * Unlike the other constructors, this one does not check for a NULL name, so defined stays
	 * false until a value is set.
	 */
	public Variable(String name, Boolean isFinal, boolean isInitialized) {
		this.name=name;
		this.isFinal = isFinal;
		this.isInitialized = isInitialized;
    }
    
    /**
     * A name spelling NULL starts out defined even though no value has been stored.
     */
    public Variable (String name, boolean isFinal) {
		this.name=name;
		this.isFinal = isFinal;
        if(checkNullKey(name)) {
           defined = true; 
        }
    }

    public Variable(String name) {
        this.name=name;
        // setValue(null) reaches setInternal, so a NULL-named variable is marked defined here only
        // when null values are preserved; the identical-reference check then skips storing.
        if(checkNullKey(name)) {
            setValue(null);
        }
    }
    
    /**
     * True only for four-character keys spelling NULL in any letter case, such as "Null" or
     * "nULL"; "NULLS" fails on length.
     */
    boolean checkNullKey(String key) {
        if(key.length() != 4) {
            return false;
        }
        char first = key.charAt(0);
        char second = key.charAt(1);
        char third = key.charAt(2);
        char fourth = key.charAt(3);
        
         if((key.length() == 4) && ((first == 'N') || (first == 'n')) && ((second == 'U') || (second == 'u'))
            && ((third == 'L') || (third == 'l')) && ((fourth == 'L') || (fourth == 'l'))) {
            return true;
        }
        return false;
    }

    public void set(Object v) {
        if(v instanceof FastArray) {
         set((FastArray)v);
        }
        else if(v instanceof OleDateTime) {
            setInternal(ObjectDuplicator.duplicateDate(v));
        }
        else
         setInternal(v);
    }

    public void set(UDFMethod udf) {
        setInternal(udf);
    }
    
    public void set(Map map) {
        setInternal(map);
    }
    
    public void set(String str) {
        setInternal(str);   
    }
    
    public void set(Number num) {
        setInternal(num);
    }

    /**
     * The array itself is stored when it is null or the current request passes arrays by
     * reference; otherwise the result of ArrayUtil.copy is stored.
     */
    public void set(FastArray ar) {
        if(ar == null)
            setInternal(ar);
        else if(FusionContext.getCurrent().isPassArrayByReference()) 
            setInternal(ar);
        else 
           setInternal(ArrayUtil.copy(ar)); 
    }
	
    /**
     * Stores the array as given, without the pass-by-reference check that set(FastArray) makes.
     */
    public void setArray(FastArray ar) {
        this.setInternal(ar);
    }

    public void setSet(CFSet cfSet){
	this.setInternal(cfSet);
    }

    public void set(double d) { 
        setInternal(d); 
    }

    public void set(int i) { 
        setInternal(i); 
    }

    public void set(long l) {
        setInternal(l);
    }

    public void set(boolean b) {
        setInternal(b ? Boolean.TRUE : Boolean.FALSE);
    }
    /**
     * If reading the setting throws, null values are treated as not preserved.
     */
    private boolean isPreserveNullValues() {
        try {
           return FusionContext.isPreserveNullValues();
        } catch (Exception ex) {
           return false;
        }
    }
    private void setInternal (Object o) {

        if(isStatic && value != null && value instanceof UDFMethod) {
            throw new CfJspPage.DuplicateVariableNameException(name);
        }

        // A non-null value is always defined; a null value counts as defined only when null values
        // are preserved.
        if(o != null) {
            defined = true;
        } 
        else if(o == null && !isPreserveNullValues()){
          defined = false;  
        }
        else defined = true;

        // A final variable accepts one assignment: the first marks it initialized, a second
        // throws. This runs before the identical-reference check, so storing the same object again
        // still throws.
        if(isFinal) {
        if(isInitialized) {
            throw new FinalVariableMutationException(name);
            }
                isInitialized = true;
            }

        // Assigning the current reference again skips memory tracking and the store.
        if (o == value ) { return; }
		
		if ((container != null) && (MemoryTrackerProxy.checkEnabled (container))) {
			MemoryTrackerProxy mtp = container.getMemoryTrackerProxy();
			if (mtp != null) {
			 	// A JavaProxy gets the tracker and this variable's name attached; other values are
			 	// reported through onReplace only while the current request profiles memory and is
			 	// within its tag/function limit.
			 	if (o instanceof JavaProxy) { 
			 		((JavaProxy)o).setMemoryTrackerProxy (mtp);
			 		((JavaProxy)o).setName (name);
			 	} else {
			 		RequestMonitorData current = RequestMonitorData.getCurrent();
			 		if (current != null && current.shouldProfile () && current.isProfileMemory () && !current.isTagFunctionLimitExceeded ()) {
			 			mtp.onReplace (name, o, value);
			 		}
			 	}
			}
		}
        value = o;
    }
        
    public boolean isDefined() {
       if(value == null) {
           // With a null value this returns true only when null values are preserved and either
           // the defined flag is set or the name spells NULL.
           if(!defined && !checkNullKey(name) || !isPreserveNullValues())
           {
             return false;
           }
           else return true;
       }
       return true;
    }
    
    /**
     * isInitialized is not cleared here, so a final variable that was reset still rejects a new
     * assignment.
     */
    public void reset() {
	
    	if(container != null) {
	    MemoryTrackerProxy mtp = container.getMemoryTrackerProxy();
	    if(mtp != null) {
	            mtp.onRemoveObject(value);	    
		}
	}
        value = null;
        defined = false;
    }

    /**
     * @return the value for the entry 
    *   @exclude
     */
    public Object getValue() {

        return value;
    }


    
    /**
     * @return the name for the entry 
    *   @exclude
     */
    public Object getKey() {
        return name;
    }


    /**
     * replace the value of the entry
    *   @exclude
     */
    public Object setValue( Object newValue ) {
        // Goes through set(Object), so the final, static and array rules apply to Map.Entry writes
        // too.
        Object oldValue = value;
        set(newValue);
        return oldValue;
    }


    /**
     * @return tru if the entries are identical
    *   @exclude
     */
    public boolean equals(Object o) {
        
        if ( !(o instanceof Map.Entry) ) {
            return false;
        }
        Map.Entry e = (Map.Entry)o;

        // Names are compared case-sensitively with String.equals; non-null values match when
        // CfJspPage._compare returns 0.
        return name.equals(e.getKey()) &&
        (value == null? e.getValue() == null : CfJspPage._compare(value, e.getValue()) == 0);
    }

    public MemoryTrackable getContainer() {
        return container;
    }

    public void setContainer (MemoryTrackable m) {
	container = m;
    }


    public String toString() {
        // For example, name x with value 5 prints as {x, 5}.
        return "{"+ name + ", " + value + "}";
    }


    public boolean getIsFinal() {
       return isFinal ;
    }
    
    public boolean isStatic() {
        return isStatic;
    }
    
    public void markStatic() {
        this.isStatic = true;
    }
    
    public void markFinal() {
        this.isFinal = true;
    }

    public boolean getIsInitialized() {
        return isInitialized;
    }
}
