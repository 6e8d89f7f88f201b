/*
 * Parse-tree node for a named function or closure. setName validates a function name against
 * base-class methods and identifier rules, then registers it as a function or closure.
 * setNameForClosure generates a name when the token has none and registers a closure. isStatic
 * scans the attribute list for a static attribute and caches the answer. isLocalReference treats
 * parameters, declared local variables, ARGUMENTS and THIS as local names.
 */
package coldfusion.compiler;

import coldfusion.util.FastHashtable;

import java.util.HashMap;
import java.util.Map;

public class ASTfunctionDefinition extends StatementNode {
	static final String CLOSURE_PREFIX ="_CF_ANONYMOUSCLOSURE_";
    Token functionName;
    ASTparameterDefinition parameterDefinition = null; 

    public static final int GENFUNCTIONDEFINITION = 43334;

    String calledName = null;
    boolean closure = false;
    boolean anonymousClosure = false;
    static volatile int closureCount = 0;
    
    
    private  Boolean isStatic = null;
    public boolean retStatementDebugCodeGenerated = false;

    private Map<String, Boolean> jsVarDecl = new HashMap<String, Boolean>() ;
    public Map<String, Boolean> getJsVarDecl() {
		// Returns null rather than an empty map when nothing has been recorded.
		if (jsVarDecl.size() >0)
			return jsVarDecl;
		return null;
	}
	public void addJsVarDecl(String jsVar, boolean isGlobal) {
		// The first registration of a name wins; later isGlobal values for the same name are
		// ignored.
		if (jsVarDecl.get(jsVar)==null)
			jsVarDecl.put(jsVar, isGlobal);
	}
	public void registerName(String calledName) {
    	this.calledName = calledName;
    }
    
    
	FastHashtable localVars = new FastHashtable();
    ASTexprlist attrList;

    ASTfunctionDefinition(int id) {
        super(id);
    }
    
    ASTfunctionDefinition() {
        super(GENFUNCTIONDEFINITION );
    }

    void setName(Token name) {
        functionName = name;
       
        String sName = name.image;
        // A name matching a base-class method is rejected unless the page file name ends in
        // ".cfc", compared case-insensitively. Otherwise the name must be a valid simple
        // identifier.
        if(ExprNode.getMethodMap(getTranslationContext().getBaseClass()).containsKey(sName) && !getTranslationContext().getPageFile().getName().toLowerCase().endsWith(".cfc") ) 
           throw new InvalidUDFNameException(name);
        else if(!CFMLParserBase.isValidSimpleIdentifier(sName))
        	throw new IllegalUDFNameException(name);

        // Registration depends on closure being set before setName is called.
        if (closure) {
        	getTranslationContext().registerUserDefinedClosure(this);
        }
        else {
        	getTranslationContext().registerUserDefinedFunction(this);
        }
    }
    
	void setNameForClosure(Token name) {
		setNameForClosure(name, true);
	}

	void setNameForClosure(Token name, boolean anon) {
		anonymousClosure = anon;
		// A token without text is given CLOSURE_PREFIX plus the context's closure count, and is
		// marked anonymous even when anon is false. This mutates the shared token.
		if (name.image == null) {
			name.image = CLOSURE_PREFIX + getTranslationContext().getClosureCount();
			anonymousClosure = true;
		}
		closure = true;
		functionName = name;
		String sName = name.image;
		// When anon is true, the uppercased name is removed from the user-defined functions before
		// the closure is registered.
		if (anon) {
			getTranslationContext().unregisterUserDefinedFunction(sName.toUpperCase());
		}
		getTranslationContext().registerUserDefinedClosure(this);
	}

	public void setClosure(boolean closure) {
		this.closure = closure;
	}

	public boolean isClosure() {
		return closure;
	}
    public boolean isStatic() {   
    	// When the parser has no static support, false is returned without caching.
    	if(!parser.supportStatic())
    		return false;
    	
        if(isStatic != null)
            return isStatic;

        if (attrList == null) {
            return false;
        }

        Node children[] = attrList.children;

        // Any attribute named "static", in any case, makes the function static regardless of its
        // value. The result is cached after the first scan, so later changes to attrList are not
        // seen.
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                ASTtagAttribute attribute = (ASTtagAttribute) children[i];
                if ((attribute != null) && attribute.getName().equalsIgnoreCase("static")) {
                    isStatic = true;
                    return isStatic;
                }
            }
        }

        isStatic = false;
        return isStatic;
    }
    
    public boolean isAnonymousClosure() {
		return anonymousClosure;
	}    
    
    void setParameterdefinition(ASTparameterDefinition p) {
        parameterDefinition = p;
        p.jjtSetParent(this);
    }
    
    ASTparameterDefinition getParameterdefinition() {
        return parameterDefinition;
    }
    
    public String getCodeGenName() {
        return functionName.image.toUpperCase();
    }
    
    public String getUserName() {
        return functionName.image;
    }

    public Token getNameToken() {
        return functionName;
    }

    public boolean isLocalReference(String name) {
        // ARGUMENTS and THIS count as local in any case. Local variables are matched by exact key
        // in localVars.
        return isParameter(name) || isLocalVariable(name) ||
		name.equalsIgnoreCase("ARGUMENTS") ||
		name.equalsIgnoreCase("THIS")
               ;           
    }
    
    public boolean isParameter(String name) {  
        if (getParameterdefinition() == null) {
            return false;
        }

        return getParameterdefinition().hasParameter(name);
    }
    
    private boolean isLocalVariable(String name) {
        return localVars.containsKey(name);
    }
    
    void addLocalVariable(ASTvariableDefinition vardef) {
        // Keyed by the variable definition's name; a later definition with the same name replaces
        // the earlier one.
        localVars.put(vardef.name, vardef);
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        walkChildren(cfml);
    }
    
    /**
    * Thrown if the user tries to define a custom function with same name as a "managed"
    * function added by Cold Fusion's runtime.
    **/
    public static final class InvalidUDFNameException extends AbstractParseException 
    {
    	private String m_sName;
    	InvalidUDFNameException(Token name)
    	{
    		super(name);
    		m_sName = name.image;
    	}
    	public String getUDFName() { return m_sName ; }
    }
    /**
     * Thrown by setName when the name is not a valid simple identifier.
     */
    public static final class IllegalUDFNameException extends AbstractParseException 
    {
    	private String m_sName;
    	IllegalUDFNameException(Token name)
    	{
    		super(name);
    		m_sName = name.image;
    	}
    	public String getUDFName() { return m_sName ; }
    }
   
}
