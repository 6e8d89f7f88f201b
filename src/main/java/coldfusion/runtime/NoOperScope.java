/*
 * Stands in for a scope that is switched off. Every lookup, containment test, bind and unbind
 * throws ScopeDisabledException carrying the scope's name. Listing names yields an empty iterator,
 * so enumeration succeeds without error. Memory tracking is disabled and cloning is refused.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class NoOperScope extends Scope {

	protected String ScopeName = null;
	
	public NoOperScope (String scopeName)
	{
		this.ScopeName = scopeName;
	}

	protected void unbindName (String name)
	{ throw new ScopeDisabledException (ScopeName); }
	
	protected Iterator getNames ()
	{ 
	    return new NoOperIterator ();
	}
	
	protected Object resolveName (String name)
	{ throw new ScopeDisabledException (ScopeName); }
		
	protected boolean containsName (String name)
	{ throw new ScopeDisabledException (ScopeName); }
	
	protected void bindName (String name, Object obj)
	{ throw new ScopeDisabledException (ScopeName); }

	protected void bindName_Final(String name, Object obj)
    { throw new ScopeDisabledException (ScopeName); }
	
	public void setupMemoryTracking(){
	}

	/**
	 * Whatever proxy is passed, null is forwarded, so no tracker is ever attached.
	 */
	public void setMemoryTrackerProxy(MemoryTrackerProxy mtp){
		super.setMemoryTrackerProxy(null);
	}
	
		
	/**
	 * Always reports no elements; next and remove throw.
	 */
	public static class NoOperIterator implements Iterator {
		public boolean hasNext ()
		{ return false; }
		
		public Object next () throws NoSuchElementException
		{ throw new NoSuchElementException (); }
		
		public void remove ()
		{ throw new UnsupportedOperationException (); }
	}
		 
	
	public static class ScopeDisabledException extends coldfusion.runtime.ExpressionException
	{
		public String ScopeName = null;
		
		public ScopeDisabledException (String scopeName)
		{ this.ScopeName = scopeName; }
	}

    /**
     * Any attempt to duplicate through clone fails with CloneNotSupportedException.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();        
    }

}
