/*
 * Serves as the getter function for one declared component property: it reports itself as a
 * public, parameterless function and, when called, returns the property's value from the variables
 * scope. Both invoke overloads ignore their arguments and call runFunction. When the scope has no
 * value yet, runFunction finds the page that declares the property. It then walks up that page's
 * parentPage chain, letting getDefaultValue bind the declared default into the scope and read it
 * back, so later calls find the value directly.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.Map;

/**
 *  Generates getters for implicit properties (custom functions)
 *
 */
public class ImplicitGetter extends ImplicitUDFMethod {
    private String propertyName;
    private String pagePath;
	private String name;
	private AttributeCollection metadata;
	private final Object[] emptyArr = new Object[0];
    
    public ImplicitGetter(String propertyName, String type, String path){
    	this.propertyName = propertyName;
    	this.pagePath = path; 
    	// The function name is the property name upper-cased with a GET prefix, so property
    	// firstName yields GETFIRSTNAME.
    	this.name = "GET" + propertyName.toUpperCase();
    	this.metadata = new AttributeCollection();
    	metadata.put(Key.NAME, name);
    	metadata.put(Key.PARAMETERS, emptyArr);
        // A missing or empty declared type is reported and returned as any.
        if(type == null || type.length() == 0) {
            type = "any";
        }
    	metadata.put("returntype", type);
    	metadata.put("access", "public");
    	this.returnType = type;
    	init();
    }

    
    public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable {
       return runFunction(instance, (CFPage)parent);
    }

    public Object invoke(Object instance, String calledName, Object parent, Map namedArgs) throws Throwable {
       return runFunction(instance, (CFPage)parent);
    }

	protected Object runFunction(Object instance, CFPage page,
			ArgumentCollection args) {
		return runFunction(instance, page);
	}
	
	protected Object runFunction(Object component, CFPage page){
		TemplateProxy tp = ((TemplateProxy)component);
       // A component proxy supplies its own variables scope; without one, the current page
       // context's variables scope is used.
       VariableScope veris = (tp!=null)?tp.getVariableScope():page.pageContext.getVariableScope();
	   Object result = veris.get(propertyName);
	   if (result==null) {
		   CfJspPage cfcInPageContext=null;
		   VariableScope vScope = null;
		   if (tp!=null) {
			   cfcInPageContext = tp.page;
			   vScope = tp.getVariableScope();
		   }else if(page !=null && page instanceof CFDummyComponent){
			   cfcInPageContext = ((CFDummyComponent)page).getActualpage();
			   vScope = veris;
		   }
		   // Neither a proxy page nor a dummy component found the declaring page, so this getter's
		   // recorded path is matched against each page up the parent chain, ignoring case; with
		   // no match the default lookup is skipped and null is returned.
		   if (cfcInPageContext == null && page != null) {
			   // find the page in the chain that declares this getter
			   CfJspPage temp = page;
               while(temp!=null){
                   if(getPagePath().equalsIgnoreCase(temp.getPagePath()))
                       break;
                   temp = temp.parentPage;
               }
               if(temp!=null){
                    cfcInPageContext = temp; 
                    vScope = veris;
                }
		   }
		   // The first page in the chain whose lookup yields a non-null value wins, so a child's
		   // default takes precedence over a parent's.
		   while (cfcInPageContext!=null) {
			   result = getDefaultValue(propertyName, cfcInPageContext.getMetadata(), vScope, cfcInPageContext);
   			    if ( result != null) {
   			        break;
   			    }
			   cfcInPageContext = cfcInPageContext.parentPage;
		   }
	   }
       return result;
	}

	public String getName() {
		return name;
	}
	protected String[] getParamList() {
		return new String[0];
	}
	
	public Object getMetadata(){
		return metadata;
	}
	
	public String getPagePath(){
		return pagePath;
	}

    private Object getDefaultValue(String propertyName, Object metadata, VariableScope variableScope, CfJspPage page) {
        Object defaultVal = null;
        if(metadata != null){
            AttributeCollection property;
            AttributeCollection temp = (AttributeCollection)metadata;
            String propName;
            Object[] array = (Object[])temp.get(Key.PROPERTIES);
            if(array != null){
                for(int i = 0; i < array.length; i++){
                    property = (AttributeCollection)array[i];
                    propName = (String)property.get(Key.NAME);
                    if(propName.equalsIgnoreCase(propertyName)) {
						defaultVal = property.get(Key.DEFAULT);
                    	if(defaultVal != null) {
                            if(defaultVal instanceof String) {
                                String propType = (String)property.get(Key.TYPE);
                                // A default equal to this marker is computed by the component's
                                // getPropertyDefault, with the super scope pushed for the call and
                                // popped in finally even if it throws.
                                if(defaultVal.equals("$DYNAMIC_EXPR$")) {
                                    page.pageContext.pushSuperScope(superScope);
                                    try {
                                    	defaultVal = ((CFComponent)page).getPropertyDefault(propName); 
                                    } finally {
                                    	page.pageContext.popSuperScope();
                                    }
                                }
                                // String defaults, computed or literal, are converted to the
                                // property's declared type before binding; other default values
                                // are bound unchanged.
                                defaultVal = Cast._typedDefault(defaultVal, propType);
                            }
                        	variableScope.bind(propName, defaultVal);
                        }
                        
                        break;
                    }
                }
            }
        }
        
        // The scope is read even when no property matched, so the caller gets whatever the scope
        // holds under that name, possibly null.
        return variableScope.get(propertyName);
		
	}
    
    
}
