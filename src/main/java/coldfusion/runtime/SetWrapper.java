/*
 * Carries a CFSet through Java serialization: setSet copies its elements into a list and records
 * its kind, thread-safety flag and metadata, and readResolve builds a CFSet of the matching kind
 * from these, which deserialization returns in place of the wrapper. setSet must run before the
 * wrapper is written, because readResolve throws on a null list.
 */
package coldfusion.runtime;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class SetWrapper implements Serializable {
    private static final long serialVersionUID = -2892962380696467425L;
    private ArrayList<Object> list;
    private boolean isOrdered, isCaseInsensitive, threadSafe;
    private Map<String, Object> metadata;
    
    public void setSet(CFSet set) {
        this.list          = new ArrayList<>(set);
        
        this.isOrdered       = set instanceof CFSetOrdered;
        this.isCaseInsensitive = set instanceof CFSetCaseInsensitive;
        this.threadSafe        = set.threadSafe;
        this.metadata        = set.getMetaData();
    }
    
    private Object readResolve() throws InvalidObjectException {
        if(this.list == null) {
            throw new InvalidObjectException("list cannot be null");
        }
        
        CFSet set;
        // If both kind flags are set, the case-insensitive kind wins because it is tested first.
        if(this.isCaseInsensitive)
            set = new CFSetCaseInsensitive(this.list.size(), this.threadSafe);
        else if(this.isOrdered) 
            set = new CFSetOrdered(this.list.size(), this.threadSafe);
        else
            set = new CFSet(this.list.size(), this.threadSafe);
        
        for(Object item : this.list)
            set.add(item);
        
        if (this.metadata != null) 
            set.setMetaData(this.metadata);
            
        return set;
    }
}
