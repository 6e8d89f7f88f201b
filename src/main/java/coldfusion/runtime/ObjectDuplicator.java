/*
 * Deep-copies runtime values such as structs, arrays, lists, queries and dates while keeping
 * shared and cyclic references intact. duplicate first handles immutable, exception, image and PDF
 * values. It then checks an identity-keyed cache of objects already copied in this call and calls
 * _duplicate for the type-specific copy. Container copies register in that cache before copying
 * their children, so a child pointing back to an ancestor gets the ancestor's copy instead of
 * recursing forever. Values of unrecognised types are returned as is and stay shared with the
 * original.
 */
package coldfusion.runtime;

import coldfusion.osgi.services.PDFService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;
import coldfusion.xml.XmlNodeList;

import com.allaire.cfx.Query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ObjectDuplicator
{
    
	
	public static Object duplicate(Object obj) throws IllegalAccessException
	{
        return duplicate(obj, null/*reference cache*/);
	}
	
	public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException
	{
	    PDFService pdfService = ServiceFactory.getPDFService();
	    
		if(obj == null)
		    return null;
		
		// Numbers, booleans and strings are returned as is rather than copied.
		if( obj instanceof Number
				|| obj instanceof Boolean
				|| obj instanceof String
				|| obj.getClass().isPrimitive())
			return obj;


		// Throwables come back as a map from Cast._Map, and images and PDF objects are copied by
		// their services; none of these go through the reference cache.
		if(obj instanceof Throwable)
			return Cast._Map(obj);	  
		else if((ServiceFactory.getImageService(false) != null) && ServiceFactory.getImageService().isImage(obj)) {
		    return ServiceFactory.getImageService().newImage(obj, null);
		}  
        else if( pdfService != null && pdfService.isPDFCoreObject(obj)) 
        	return pdfService.deepCopy( obj ) ;
        
		// The first call creates the cache and passes it down every recursive call, so identity is
		// tracked across the whole graph.
		if ( refCache==null ) refCache = new IdentityHashMap();
        
        Object newObj = refCache.get(obj);
        // A second reference to the same object within one call returns the same copy, so a struct
        // holding one array under two keys yields a copy holding one new array under both.
        if ( newObj==null ) {
            newObj = _duplicate(obj, refCache);
            refCache.put(obj, newObj);
		}
        
        return newObj;
	}    
    
	public static class UnableToDuplicateCFCException extends coldfusion.runtime.ExpressionException 
	{
	    public UnableToDuplicateCFCException(Throwable th) { super(th); }
	}
    
    private static Object _duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
	    if( obj instanceof Date )
			return duplicateDate( obj);

        if( obj instanceof FastArray )
            return ArrayUtil.Duplicate((FastArray)obj, refCache);

		if( obj.getClass().isArray() )
	    	return duplicateJavaArray(obj, refCache);

	    if(obj instanceof QueryColumn)
			return ((QueryColumn)obj).duplicate();
	    
	    if(obj instanceof List)
	    	return duplicateList((List)obj, refCache);
	    
	    if(obj instanceof FastHashtable)
			return ((FastHashtable)obj).duplicate(refCache); 

        if ( obj instanceof CFSet )
            return ((CFSet)obj).duplicate(refCache);
		if( CFPage.IsQuery( obj ) ){
		    try{
                if(obj instanceof QueryTable)
                    return duplicateQueryTable((QueryTable)obj);
                else
                    return new QueryTable((Query) obj);
			}catch(SQLException sqlExp){
				throw new IllegalAccessException("Due to SQL Exception");
			}
        }

		if( obj instanceof XmlNodeList )
			return ((XmlNodeList)obj).Duplicate();
	    
		if( CFPage.IsCustomFunction(obj) )
	    	return obj;//since custom functions are immutable

	    if( obj instanceof TemplateProxy )
	    	return ((TemplateProxy)obj).duplicate(refCache);
        
        // Invokable objects are shared with the copy, not duplicated.
        if( obj instanceof Invokable )
			return obj;

		if( obj instanceof Map ){
		    Map scopeObj = (Map)obj;
		    Map structCopy = null;
		    
		    // The copy keeps the original's kind: ordered, sorted, ordered case-sensitive,
		    // case-sensitive or plain struct.
		    if (scopeObj instanceof StructOrdered)
		        structCopy = StructUtils.StructNewOrdered();
		    else if (scopeObj instanceof StructSorted)
		        structCopy = StructUtils.StructNewSorted();
			else if (scopeObj instanceof OrderedCaseSensitiveStruct)
				structCopy = new OrderedCaseSensitiveStruct();
		    else if (scopeObj instanceof CaseSensitiveStruct)
				structCopy = new CaseSensitiveStruct();
			else
		        structCopy = StructUtils.StructNew();
		    
    		// Registered before the entries are copied, so an entry that refers back to this map
    		// receives structCopy.
    		refCache.put(obj, structCopy);
		    
            // The original's metadata object is handed to the copy's setMetaData without being
            // duplicated here.
            if (scopeObj instanceof Struct){
            	((Struct)structCopy).setMetaData(((Struct)scopeObj).getMetaData());
            }
		    
		    Iterator i = scopeObj.entrySet().iterator();
		    while(i.hasNext()) {
		        Map.Entry e = (Map.Entry)i.next();
		        Object key = e.getKey();
		        Object value = e.getValue();
		        structCopy.put(key, duplicate(value, refCache));
		    } 
			
			return structCopy;
		}
       
		return obj;
	}

	/**
	 * Copies each table in the nextTable chain into a new QueryTable, relinks the copies with next
	 * and previous pointers, and returns the copy of the first; a single table yields one unlinked
	 * copy.
	 */
	static QueryTable duplicateQueryTable( QueryTable obj ) throws SQLException, IllegalAccessException {
	    
	    QueryTable head = null;
	    QueryTable curr=null;
	    QueryTable prev = null;
	    
	    for (QueryTable rs = obj; rs != null; rs = rs.nextTable() == null ? null : (QueryTable)rs.nextTable()) {
	        
            curr = new QueryTable(rs);
            
            if ( head == null ){
                head = curr;
            }else{
                curr.setPreviousTable(prev);
                prev.setNextTable(curr);
            }
            prev = curr;
        }
	    return head;
	}

	private static List duplicateList(List original, IdentityHashMap refCache) throws IllegalAccessException
	{
		List copy = new ArrayList(original.size());
        
    	// Registered before the elements, so a list that contains itself gets a copy that contains
    	// the copy.
    	refCache.put(original, copy);
		
        for(ListIterator e = original.listIterator(); e.hasNext();) {
            Object curObj = e.next();
            copy.add(duplicate(curObj, refCache));
        }
        
		return copy;
	}

	private static Object duplicateJavaArray( Object obj, IdentityHashMap refCache ) throws IllegalAccessException {
	    int len = java.lang.reflect.Array.getLength( obj );
	    Object dst = java.lang.reflect.Array.newInstance( obj.getClass().getComponentType(), len );
    	
        refCache.put(obj, dst);
        
	    // Primitive arrays are copied with System.arraycopy; object arrays duplicate each element,
	    // and the new array keeps the original's component type.
	    if( obj.getClass().getComponentType().isPrimitive( ) )
	        System.arraycopy( obj, 0, dst, 0, len );
	    else {
		    for( int i = 0; i < len; i++ ) {
		        Object src = java.lang.reflect.Array.get(obj,i);
		        java.lang.reflect.Array.set( dst, i, duplicate( src, refCache ) );
		    }
	    }
	    return dst;
	}

    public static Object duplicateDate(Object obj){
        return ((Date)obj).clone();
    }
}
