/*
 * Flags hard-coded passwords in CFML: password-named tag attributes, the login string of
 * cfsharepoint, setPassword calls, and createObject calls for http, query or ftp objects. Each
 * check treats a plain string token as hard-coded, and a variable reference only when RulesCommon
 * resolves it to the type "constant". Hits are reported to the validator under "passwords" with
 * error severity. The three overloads share no state.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.ASTtagAttribute;
import coldfusion.compiler.ExprNode;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class PasswordRule {
	
	/**
	 * Counts from the start of "password" in a token: more than this many characters must follow
	 * for the token to count as carrying an inline value.
	 */
	private static final int PASSWORD_DETECTION_LOOKAHEAD = 10;
    
	
	public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		Enumeration attrs = node.getAttrNames();
		boolean flaw = false;
		
		
		// cfsharepoint carries credentials inside its login string rather than in a password-named
		// attribute, so its tokens are scanned here before the generic attribute loop.
		if ("cfsharepoint".equals(node.getTagName()))
		{
			Node n = node.getNamedAttribute("login");
			if(null != n)
			{
				Vector tokens = ((ASTliteral) n).tokens;
				boolean sharepointflaw = false;
				boolean passwordnext = false;
				
				for (int i = 0; i < tokens.size(); i++) {
		    		Object t = tokens.get(i);
		    		
		    		// passwordnext is set once a token ends in "password=", so a following
		    		// variable is checked as the password value; it is never cleared within the
		    		// loop.
		    		if(passwordnext
			    		&& (t instanceof ASTsimpleVariableReference
		    			||   t instanceof ASTstructureReference)) {
			    		
		    			VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(t);
		    			
		    			if (nodetype != null && nodetype.getType().equals("constant"))
		    			{
		    				sharepointflaw = true;
		    			}
		    		}
		    		
		    		if(t instanceof String)
		    		{
		    			// For "password=abc" (length 12), index 0 is below 12-10=2, so the value
		    			// is inline and scanning stops. For "password='" (length 10), 0 is not
		    			// below 0, so only passwordnext is set below.
		    			int index2 = ((String) t).indexOf("password");
		    			if(index2 > -1
		    			&& index2 < ((String) t).length()-PASSWORD_DETECTION_LOOKAHEAD)
		    			{
		    			  	sharepointflaw = true;
		    			  	break;
		    			}
		    		}
		    		if (t instanceof String
		    		&&  (((String) t).endsWith("password=")
			    		  || (((String) t).endsWith("password='"))		    		  		
		    			  || (((String) t).endsWith("password=\"")))
		    			  )
		    		{
		    			  passwordnext = true;
		    		}
				
				}	

			    if (sharepointflaw) {
					  validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", n);
			    }
			}	
		}
		
		
		while (attrs.hasMoreElements()) {
			// Reset per attribute so each password attribute gets its own outcome.
			flaw = false;
			
			String attrname = (String) attrs.nextElement();
			// Substring match after lowercasing, so "ftpPassword" and "PASSWORD" both qualify.
			if (attrname.toLowerCase().contains("password")) {
				Node passwordnode = node.getNamedAttribute(attrname);
				// A non-literal value, such as password=pwd in script, is checked as a single token.
				Vector tokens = new Vector();
				if (passwordnode instanceof ASTliteral) {
					tokens = ((ASTliteral) passwordnode).tokens;
				} else {
					tokens.add(passwordnode);
				}
				String var = null;
				
	    		for (int i = 0; i < tokens.size(); i++) {
	    			Object t = tokens.get(i);
	    			// Any plain string token means literal text in the value and is flagged;
	    			// variable references are flagged only when resolved to a constant.
	    			if (t instanceof ASTsimpleVariableReference
	        			|| t instanceof ASTstructureReference) {
		    			VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(t);
		    			
		    			if (nodetype != null && nodetype.getType().equals("constant"))
		    			{
		    				flaw = true;
		    			}
	    			}
	    			else if (t instanceof String) {
    					  flaw = true;
	    			}
	    			
				
	
	    		}			
	    		
			    // A failing attribute is reported as an error and passed to
			    // collectInvalidValidationResult with false; a passing one is passed only with
			    // true.
			    if (flaw) {
					  validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", passwordnode);
					  validator.collectInvalidValidationResult("passwords", false, passwordnode);
				} else {
					  validator.collectInvalidValidationResult("passwords", true, passwordnode);			    	
			    }
			}
		}
		
		return;
	}	

	/**
	 * Only setPassword, matched ignoring case, is examined. Its first direct child is taken as the
	 * password and flagged when it resolves to a constant; at least one child is assumed.
	 */
	public static void validate( ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
		String functionname = node.getFunctionName().toLowerCase();
		
		if ("setpassword".equals(functionname))
		{
			VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(node.getDirectChildren().get(0));
			if (nodetype != null //if x = "cde", i need to be here.  (don;t evaluate if no node found)
	        	&& nodetype.getType().equals("constant"))
	   		{
				validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", node);
			} 
			
			return;
		}	 
	}	
	
	public static void validate(ASTcfscriptStatement node,
			CFMLSecurityAnalyzerValidator validator) {
		Node rval = node.getNamedAttribute("RVAL");
		if (!(rval instanceof ASTruntimeCall)) {
			return;
		}
		String value = ((ASTruntimeCall) rval).getFunctionName();
		String argkey = "";
		
		if (!(value.equals("_createobject"))) {
			return;
		}
		
		Node runtimenode = node.getNamedAttribute("RVAL");  
		if (null != runtimenode && runtimenode instanceof ASTruntimeCall){ 
			
			//This could be a decision node.
			ExprNode literal = (ExprNode)((ASTruntimeCall) runtimenode).getNewArgumentCfc();
			if (!(literal instanceof ASTliteral))
			{
				return; //unknown node.
			}
			
			Vector tokens = ((ASTliteral) literal).tokens;
			Object t = tokens.get(0);
			String cfc = "";
			//Pick which key value we're looking for based on the cfc path.
			if(t instanceof String){
				cfc = (String) t;
				cfc = cfc.toLowerCase();
				
				// Only http, query and ftp objects are searched for a "password" argument, and any
				// other string name ends the check. A non-String first token leaves argkey empty.
				if (
						cfc.equals("http") ||
						cfc.equals("query") ||
						cfc.equals("ftp")
						){
					argkey = "password";
				} else { return;}
			}
			
			//process node.
			List<Node> arguments = ((ASTruntimeCall) runtimenode).getParameters().getDirectChildren();
			
			// The first tag-attribute parameter that resolves to a constant reports the whole
			// statement and stops the loop, so each statement yields at most one error.
			for (Node inode : arguments){
				if (!(inode instanceof ASTtagAttribute)){
					continue;
				}
				ASTtagAttribute attr = (ASTtagAttribute)inode;
				Node argnode = attr.getNamedAttribute(argkey);
				if (argnode == null) {
					continue;
				}
				
				VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(argnode);
				
				if (nodetype != null //if x = "cde", i need to be in here.  (don;t evaluate if no node found)
		            && nodetype.getType().equals("constant")) { //constant value.
					validator.collectValidationResult("passwords", SecurityAnalyzerConstants.PASSWORDMESSAGE, null, "error", node);
		    		break;
		    	} 	
			}
 
		} else { 
			return; 
		}
	
	}

}
