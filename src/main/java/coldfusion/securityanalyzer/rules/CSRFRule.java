/*
 * Flags forms whose CSRF token is never checked on the page they submit to. For a cfform tag, or a
 * text block holding an HTML form, the code works out the destination page from the action
 * attribute and parses that page into a syntax tree. It then looks for a CSRF token call in the
 * form's hidden input or output expression. When it finds one, it searches the destination tree
 * for a call to the verify function, matching the token key when the key is a literal. Forms with
 * no match add a "csrf" warning to the validator. The current FusionContext is replaced by a dummy
 * one while a destination page is parsed.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.filter.FusionContext;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static methods and no fields, so each form is checked independently of the others.
 */
public class CSRFRule
{
	public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator)
	{
		// CFFORM with NO hidden token
		String tagname = (node).getTagName();
		
		if("cfform".equalsIgnoreCase(tagname))
		{
			Boolean isCsrfProtected = _validateCSRF(node, validator);
			if(!isCsrfProtected) {
				// An unprotected form gets both a warning message and an invalid-result entry
				// flagged false. A protected form gets only the entry flagged true.
				validator.collectValidationResult("csrf", SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null, "warning", node);
				validator.collectInvalidValidationResult("csrf", false, node);
			}
			else {
				validator.collectInvalidValidationResult("csrf", true, node);
			}
		}
    }
	
    private static boolean _validateCSRF(Node node, CFMLSecurityAnalyzerValidator validator)
    {
    	return _validateCSRF(node, validator, null);
    }

    /**
     * Nested calls pass the already resolved destination tree as dest, so the destination page is
     * parsed only once per form.
     */
    private static boolean _validateCSRF(Node node, CFMLSecurityAnalyzerValidator validator, Node dest)
    {
    	Node actionnode = node.getNamedAttribute("action");
    	Node parent = node;
    	
    	if(null != dest)
    	{
    		// A nested call reuses the destination already resolved for the form.
    		parent = dest;
    	}else if(null == actionnode)
    	{
    		// Without an action the form posts to its own page, so the search covers the whole
    		// current page from its root ASTstart node.
    		while(!(parent instanceof ASTstart))
    			parent = parent.jjtGetParent();
    	}else
    	{
    		// Only the first token of the action is read. A variable reference is resolved to its
    		// value through RulesCommon, and any other token uses its text.
    		Object token = ((ASTliteral)actionnode).tokens.get(0);
    		String action = "";
    		if(token instanceof ASTsimpleVariableReference)
    			action = (RulesCommon.getVariableReferenceTypeFromNode(token)).getValue();
    		else
    			action = token.toString();
    		String path = node.getPageFile().getAbsolutePath();
    		
			path = path.replace("\\", "/");
			// Backslashes are normalised first so that lastIndexOf finds the directory separator.
			// For example, page /site/app/form.cfm with action "save.cfm?id=1" gives
			// /site/app/save.cfm?id=1, and the query check below cuts this to /site/app/save.cfm.
			path = path.substring(0, path.lastIndexOf("/"));
			path = path + "/"+ action;  // destination file
			if(path.contains("?"))
			{
				path = path.substring(0, path.indexOf("?"));
			}
			// get the translator instance.
			FusionContext oldContext = FusionContext.getCurrent();
			// The translator is built from the current FusionContext's application, so a dummy
			// context for the destination path is set first.
			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
			try
			{
				NeoTranslator translator = new NeoTranslator(FusionContext.getCurrent().application);
				String encoding = RulesCommon.getEncodingForFile(path);
				if(encoding != null)
				{
					try{
						// Any failure with the detected encoding is retried with the translator's
						// default encoding.
						parent = (Node)translator.translateToASTNode(path, encoding);
					}catch(Exception e){
						parent = (Node)translator.translateToASTNode(path);
					}

				}else
					parent = (Node)translator.translateToASTNode(path);
			}catch(IOException e)
			{
				// On an IOException, parent stays as the form node, so the verify search covers
				// only the form's own subtree.
				SecurityAnalyzerUtils.logException(e, "warning");
			}
			FusionContext.setCurrent(oldContext);
    	}
    	
		// Only direct children are examined here. Tags other than cfinput, and non-tag nodes, are
		// searched recursively with the resolved parent passed as dest.
		List<Node> childs = node.getDirectChildren();
		for(Node n : childs){
			if(n instanceof TagNode)	{
				String itagname = ((TagNode)n).getTagName();
				if("cfinput".equalsIgnoreCase(itagname)){
					Node type = n.getNamedAttribute("type");
					if(type instanceof ASTliteral){
						Vector tokens = ((ASTliteral)type).tokens;
						for(int i=0;i<tokens.size();i++)
						{
							Object t = tokens.get(i);
							// The type literal must contain a plain string token equal to
							// "hidden", ignoring case. A type built from expression tokens does
							// not match.
							if((t instanceof String) && ((String)t).equalsIgnoreCase("hidden"))
							{
								Node valuenode = n.getNamedAttribute("value");
								if(valuenode != null)
								{
									Object value = ((ASTliteral)valuenode).tokens.get(0);
									// A token call written as a variable or structure reference
									// carries no readable key, so any verify call in the
									// destination is accepted (arg is null).
									if(value instanceof ASTsimpleVariableReference || value instanceof ASTstructureReference)
									{
										VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(value);
										if(RulesCommon.isFunctionType(nodetype))    //is a function
										{
											String funcname = RulesCommon.getFunctionName(nodetype);
											if(SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)){
												// A hidden token input decides the result for this
												// level at once, and its remaining siblings are not
												// checked.
												if(!checkCsrfVerifyMethod(parent, null)){
													return false;
												}
												else{
													return true;
												}
											}
										}
									}
									
									// For a runtime call, the first literal argument is taken as
									// the token key that the verify call must repeat.
									if(value instanceof ASTruntimeCall){
										String funcname = ((ASTruntimeCall)value).getFunctionName();
										String arg = _getArg(value, 0);
										if(SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)){
											if(!checkCsrfVerifyMethod(parent, arg)){
												return false;
											}else{
												return true;
											}
										}
									}
								}
						}
					}
						
					}
				}else{
					// Only a true result ends the loop, so a branch without a token lets the
					// search continue with the next sibling.
					boolean t=_validateCSRF(n , validator, parent);
					if(t){
						return t;
					}
				}
			}else {
				boolean t = _validateCSRF(n, validator, parent);
		    	if(t)
		    		return t;
			}
		}
		
		// Reached when no hidden token input was found anywhere under this node.
		return false;
    }
    
	/**
	 * Returns the literal text of the argument at the given position of a runtime call,
	 * or an empty string if the call has fewer arguments.
	 * @param value
	 * the runtime call node
	 * @param i
	 * index of the argument
	 */
    
    private static String _getArg(Object value, int i){
    	// Only literal arguments are read. An empty string is returned when the call has too few
    	// arguments or the argument is not a literal.
    	Node args = ((ASTruntimeCall)value).getNamedAttribute(SecurityAnalyzerConstants.ARGUMENTS);
    	if(args == null)
    		return "";
    	List<Node> nodes = args.getAllChildren();
    	String arg = "";
		// For example, a call with arguments ("login", x) gives "login" for index 0. Index 1 gives
		// "" because x is not a literal.
		if(nodes.size() > i && nodes.get(i) instanceof ASTliteral){
			ASTliteral literal = (ASTliteral)nodes.get(i);
			arg = literal.tokens.get(0).toString();
		}
    	return arg;
    }
    
    /**
     * Depth-first search of the whole subtree for a verify call. It checks script statements,
     * statements inside cfscript blocks and runtime calls, then recurses into each child's
     * children.
     */
    private static boolean checkCsrfVerifyMethod(Node parent, String arg){
    	if(parent instanceof ASTcfscriptStatement){
    		if(_checkCsrfVerifyMethod((ASTcfscriptStatement) parent, arg)){
    			return true;
    		}
    	}
    	List<Node> childs = parent.getDirectChildren();
    	
    	for(Node n:childs){
    		if(n instanceof ASTcfscript){
    			List<Node> inodeChilds = n.getDirectChildren();
    			for(Node inode : inodeChilds){
    				if(inode instanceof ASTcfscriptStatement){
    					if(_checkCsrfVerifyMethod((ASTcfscriptStatement) inode, arg)){
    						return true;
    					}	
    				}
    			}	
    		}
    		if(n instanceof ASTcfscriptStatement){
    			if(_checkCsrfVerifyMethod((ASTcfscriptStatement) n, arg)){
    				return true;
    			}
    		}
    		if(n instanceof ASTruntimeCall){
    			if(verifyRuntimeCall((ASTruntimeCall)n, arg)){
    				return true;
    			}
   		 	}
    		List<Node> inodeChilds = n.getDirectChildren();
    		for(Node inode : inodeChilds){
    			if(checkCsrfVerifyMethod(inode, arg)){
    				return true;
    			}
    		}
    	}
    	// The starting node itself is checked last, for the case where the recursion lands
    	// directly on a runtime call.
    	if(parent instanceof ASTruntimeCall){
			if(verifyRuntimeCall((ASTruntimeCall)parent, arg)){
				return true;
			}
		 }
    	return false;
    }
	private static boolean verifyRuntimeCall(ASTruntimeCall n, String arg) {
		String funcname = n.getFunctionName();
		if(SecurityAnalyzerConstants.CSRFVERIFYTOKEN.equalsIgnoreCase(funcname)){
			String arg2 = _getArg(n, 1);
			// A null key accepts any verify call. Otherwise the verify call's second literal
			// argument must equal the key: key "login" matches ("login") but not ("signup") or a
			// non-literal argument, which reads as "".
			if(arg == null || arg.equals(arg2)) {
				return true;
			}
		}
		return false;
	}
    
    private static boolean _checkCsrfVerifyMethod(ASTcfscriptStatement n, String arg){
    	Node key = null;
        Node value = null;
        // An LVAL marks an assignment, and only its right-hand side is searched.
        key = (Node)n.getNamedAttribute("LVAL");
        value = (Node)n.getNamedAttribute("RVAL");
        
        if(null != key){
            if(checkCsrfVerifyMethod(value, arg)){
				return true;
			}else{
				return false;
			}
        }
        String tag = n.getStartToken().toString();
    	
    	// Only cfif and if statements are inspected further. Any other statement without an LVAL
    	// yields false.
    	if(tag.equalsIgnoreCase("cfif") || tag.equalsIgnoreCase("if")){
    		Node innernode = (Node)n.getNamedAttribute(SecurityAnalyzerConstants.PREDICATE);
    		if(innernode instanceof ASToperator){
    			List<Node> iinnerNodes = innernode.getAllChildren();
    			for(Node iinnernode : iinnerNodes){
    				if(iinnernode instanceof ASToperator){
    					// A nested operator, such as a negation around the verify call, has only
    					// its first operand checked.
    					Node fn = (Node)iinnernode.getAllChildren().get(0);
    					if(fn instanceof ASTruntimeCall){
    						if(checkRuntimecall((ASTruntimeCall)fn, arg)){
    							return true;
    						}
    					}
    				}else{
						if(iinnernode instanceof ASTruntimeCall){
							if(checkRuntimecall((ASTruntimeCall)iinnernode, arg)){
    							return true;
    						}
						}
					}
    			}
    			
    		}else if(innernode instanceof ASTruntimeCall){
    			if(checkRuntimecall((ASTruntimeCall)innernode, arg)){
					return true;
				}
    		}else{
    			// For a predicate that is neither an operator nor a call, the statement's RVAL
    			// subtree is searched instead.
    			if(checkCsrfVerifyMethod(value, arg)){
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Applies the same test as verifyRuntimeCall to calls found in if predicates.
     */
    private static boolean checkRuntimecall(ASTruntimeCall fn, String arg) {
		String funcname = fn.getFunctionName();
		if(SecurityAnalyzerConstants.CSRFVERIFYTOKEN.equalsIgnoreCase(funcname)){
			String arg2 = _getArg(fn, 1);
			if(arg == null || arg.equals(arg2)) {
				return true;
			}
		}
		return false;
	}

	public static void validate(ASTpcdata node, CFMLSecurityAnalyzerValidator validator)
    {
    	// The lowercase text is used for searching. Indexes found in it are applied to rawText so
    	// the action path keeps its original case.
    	String rawText = node.buffer.toString().trim();
    	String text = node.buffer.toString().toLowerCase().trim().toLowerCase();
    	
    	if(text.contains("<form"))	//scenario like output= <form action="index.cfm" method="post" onsubmit="requestFocus();" name="tail"> ,where first cfoutput is followed by <form> text
    	{
    		Node parent = node;
    		// Takes the first occurrence of "action" anywhere in the text, not only inside the
    		// form tag.
    		int index = text.indexOf("action");
    		if(index == -1)
    		{
    			while(!(parent instanceof ASTstart))
    				parent = parent.jjtGetParent();
    		}
    		else
    		{
    			FusionContext oldContext = FusionContext.getCurrent();
    			try{
	    			// For example, <form action="index.cfm?x=1"> gives the text between the first
	    			// two quotes after "action", which is index.cfm?x=1. The query part is then
	    			// stripped from the path.
	    			int idx1 = text.indexOf("\"", index);
	    			int idx2 = text.indexOf("\"", idx1 + 1);
	    			String action = rawText.substring(idx1 + 1, idx2); 
	    			String path = node.getPageFile().getAbsolutePath();
	    			
	    			path = path.replace("\\", "/");
	    			path = path.substring(0, path.lastIndexOf("/"));
	    			path = path + "/"+ action;  // destination file
	    			if(path.contains("?"))
	    			{
	    				path = path.substring(0, path.indexOf("?"));
	    			}
	    			
	    			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
	    			
	    			// get the translator instance.
	    			NeoTranslator translator = new NeoTranslator(FusionContext.getCurrent().application);
	    			
	    			String encoding = RulesCommon.getEncodingForFile(path);
					if(encoding != null){
						try{
							parent = (Node)translator.translateToASTNode(path, encoding);
						}catch(Exception encodingEx){
							parent = (Node)translator.translateToASTNode(path);
						}
					}else{
						parent = (Node)translator.translateToASTNode(path);
					}
				}catch(Exception e)
    			{
    				// Any failure while resolving or parsing is logged. Parent then stays as this
    				// text node, so the later verify search finds almost nothing.
    				SecurityAnalyzerUtils.logException(e, "warning");
    			}
    			FusionContext.setCurrent(oldContext);
    		}
    		
            boolean isSafe = false;
            
            /*
            	This code checks for following scenarios
            	<cfoutput>
            	</form>
            */            	
            Node token = null;

            // The token call is expected in a cfoutput next to the form text, so this loop scans
            // the siblings of the text node.
            List<Node> childs = node.jjtGetParent().getDirectChildren();
            for(Node child : childs){
                if(child instanceof ASTcftag){
                    // Only the first child of the cfoutput is taken as the token expression.
                    if(child.getDirectChildren().size() != 0 && (child.getDirectChildren().get(0) instanceof ASTevalcfoutput))	{
						List<Node> ichilds = (((ASTevalcfoutput)child.getDirectChildren().get(0)).getDirectChildren());
			            if(ichilds.size() > 0){
			                token = ichilds.get(0);
			                if(!_validatePcdata(token, parent)){
								continue;
							}else{
								isSafe = true;
								break;
							}
			            }
					}
		        }else if((child instanceof ASTevalcfoutput)){
		        	if(!_validatePcdata(child, parent)){
						continue;
					}else{
						isSafe = true;
						break;
			        }
		        }
			}
            
            // A warning is added only when no sibling output produced a token that the destination
            // verifies.
            if(!isSafe)
            	validator.collectValidationResult("csrf", SecurityAnalyzerConstants.CSRFSTARTMESSAGE, null, "warning", node, false);
             
            return;
        }
    }
	
	/**
	 * The output expression carries no readable key, so any verify call in parent is accepted.
	 */
	private static boolean _validatePcdata(Node token, Node parent) {
    	VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(token);
    	String funcname = RulesCommon.getFunctionName(nodetype);
    	
    	if(SecurityAnalyzerConstants.CSRFMETHOD.equalsIgnoreCase(funcname)){
    		if(checkCsrfVerifyMethod(parent, null)){
    			return true;
    		}
    	}
    	
    	return false;
	}
	
}
