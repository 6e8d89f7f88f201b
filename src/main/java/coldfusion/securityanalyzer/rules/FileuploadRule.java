/*
 * Checks file-upload code: a cffile tag whose action is upload or uploadall must name a
 * destination built only from getTempDirectory, keep any strict attribute boolean, and not allow
 * listed server-side extensions, while fileupload and fileuploadall calls must not pass a value
 * that casts to false in the argument checked here. Each finding goes to the validator through
 * collectValidationResult, and most failures also go through collectInvalidValidationResult under
 * the "fileupload" rule name.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.runtime.Cast;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Vector;

public class FileuploadRule {

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator){
        String tagname = node.getTagName();


        if("cffile".equalsIgnoreCase(tagname)){
            // The action value is cast to ASTliteral without a type check, so this path assumes
            // the attribute exists and is a literal.
            Node attr = (Node)node.getNamedAttribute("action");

            Vector  tokens = ((ASTliteral)attr).tokens;
            String var = null;
            // The checks run once for each matching string token, so an action literal with two
            // matching tokens reports its findings twice.
            for(int i=0; i<tokens.size();i++){
                Object t = tokens.get(i);
                if(t instanceof String){
                    String value = (String)t;
                    if(value.equalsIgnoreCase("upload") || value.equalsIgnoreCase("uploadall")){	

                        checkDestinationAttribute(node, validator);

                        Node strictAttr   = (Node)node.getNamedAttribute("strict");
                        if(null != strictAttr){
                            // The strict attribute is checked only when present; when it is
                            // absent, nothing is reported for it.
                            RulesCommon.checkBooleanAttribute("fileupload", node, validator, "strict", "error");
                        }

                        checkAllowedExtensions(node,validator);

                    }
                }
            }
        }
    }

    private static void checkAllowedExtensions(TagNode node , CFMLSecurityAnalyzerValidator validator){
        Node allowedExtensions = (Node)node.getNamedAttribute("allowedExtensions");

        if(allowedExtensions != null){
            if(allowedExtensions instanceof ASTliteral){
                // Only the first token is read, so a list containing #expr# parts is checked only
                // when that first token is plain text.
                Object token = ((ASTliteral)allowedExtensions).tokens.get(0);

                if(token instanceof String){
                    String allowedExtension = (String)token;

                    String notallowed = "AS,ASP,ASPX,BIN,DMG,CFC,CFM,CFML,CFR,CFSWF,EXE,HBXML,JSP,JSPX,JWS,MXML,PHP,SWC,SWS";

                    for(String extension : notallowed.split(",")){
                        // Each comma-separated entry must equal one dotted extension after trimming and
                        // upper-casing, so ".exe" and ".EXE" both match EXE.
                        for(String allowedEntry : allowedExtension.split(",")){
                            if(allowedEntry.trim().toUpperCase().equals("."+extension)){
                                // One warning is added per matching entry; for ".jsp, .png" the
                                // inner loop reports once, at the JSP pass of the outer loop.
                                validator.collectValidationResult("fileupload", "Allowing such extensions can make your server vulnerable", null, "warning", allowedExtensions);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing destination is an error; otherwise every dynamic part of the value must resolve to
     * getTempDirectory, or a warning is added for that part.
     */
    private static void checkDestinationAttribute(TagNode node , CFMLSecurityAnalyzerValidator validator){

        String attribute = "destination";
        String functionname = "gettempdirectory";

        Node destinationAttr = (Node)node.getNamedAttribute(attribute);

        if(null == destinationAttr){
            validator.collectValidationResult("fileupload", (attribute + " " + RB.getString(FileuploadRule.class, "AttribNotSpecified")), null, "error", node);
            validator.collectInvalidValidationResult("fileupload", false, node);
        }
        else{
            // The attribute is cast to ASTliteral, so the loop sees the fixed text and the #expr#
            // parts as separate tokens.
            Vector  tokens = ((ASTliteral)destinationAttr).tokens;
            String var = null;

            for(int i=0;i<tokens.size();i++){
                Object t = tokens.get(i);
                VariableType nodetype = null;

                // Fixed text is skipped, so destination="#getTempDirectory()#uploads/" passes
                // because its only dynamic part is the allowed call.
                if(t instanceof String){
                    continue;	
                }

                if((t instanceof ASTsimpleVariableReference) || (t instanceof ASTstructureReference)){
                    nodetype = RulesCommon.getVariableReferenceTypeFromNode(t);
                    if(RulesCommon.isFunctionType(nodetype)){
                        // A variable reference that resolves to the getTempDirectory function is
                        // accepted, and the empty branch adds nothing.
                        if(functionname.equals(nodetype.getValue().toLowerCase())){

                        }
                        else{
                            addError(validator, destinationAttr,nodetype);
                        }
                    }
                    else{
                        // Any other variable, such as form.dir in "#form.dir#", adds a warning.
                        addError(validator, destinationAttr,nodetype);

                    }

                }
                else if((t instanceof ASTruntimeCall)){
                    // A direct runtime call is judged by its name alone; tokens that are neither
                    // references nor calls are ignored.
                    String functionName = ((ASTruntimeCall)t).getFunctionName();
                    if(functionName.toLowerCase().equals(functionname)){

                    }
                    else{
                        // No VariableType exists on this path, so the warning is added with a null
                        // type.
                        addError(validator, destinationAttr,nodetype);
                    }

                }
            }
        }
    }

    /**
     * The warning text suggests destination='#getTempDirectory()#'; the same node is also recorded
     * as a failed fileupload check.
     */
    private static void addError(CFMLSecurityAnalyzerValidator validator ,Node  node, VariableType nodetype){
        validator.collectValidationResult("fileupload",(RB.getString(FileuploadRule.class, "UseDestination") + "='#getTempDirectory()#' "),  nodetype, "warning", node);
        validator.collectInvalidValidationResult("fileupload", false, node);
    }

    public static void validate(ASTfuncparams node , CFMLSecurityAnalyzerValidator validator){

        String functionname = node.getFunctionName().toLowerCase();

        // The check runs only when enough arguments are present; fileupload is checked at child
        // index 4, the fifth argument.
        if(functionname.equalsIgnoreCase("fileupload") && node.getDirectChildren().size()>4){
            Node child = (Node)node.getDirectChildren().get(4);
            _validateFunctions(child, validator , "fileupload", node);
        }

        // fileuploadall is checked at child index 3, the fourth argument.
        if(functionname.equalsIgnoreCase("fileuploadall") && node.getDirectChildren().size()>3){
            Node child = (Node)node.getDirectChildren().get(3);
            _validateFunctions(child, validator , "fileuploadall", node);
        }

    }


    /**
     * The argument's final value is collected into var and tested with Cast._boolean; a
     * non-constant reference is reported at once as an error.
     */
    private static void _validateFunctions(Node child , CFMLSecurityAnalyzerValidator validator , String func , Node node){
        String var = null;
        VariableType nodetype = null;

        if((child instanceof ASTsimpleVariableReference) || (child instanceof ASTstructureReference)){
            nodetype = RulesCommon.getVariableReferenceTypeFromNode(child);
            // A constant reference supplies its value, so a constant holding "false" reaches the
            // boolean test below.
            if(nodetype.getType().equals("constant")){
                var = nodetype.getValue();
            }
            else{
                // add error here
                validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"),  nodetype, "error", child);
            }
        }
        else if(child instanceof ASTliteral){
            // In a literal, each token may overwrite var, so the final test uses whichever value
            // token came last.
            Vector  tokens = ((ASTliteral)child).tokens;

            for(int i=0;i<tokens.size();i++){
                Object t = tokens.get(i);
                if((t instanceof ASTsimpleVariableReference) || (t instanceof ASTstructureReference)){
                    nodetype = RulesCommon.getVariableReferenceTypeFromNode(t);
                    if(nodetype.getType().equals("constant")){
                        var = nodetype.getValue();
                    }
                    else{
                        // add error here
                        validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"),  nodetype, "error", child);
                    }
                }
                // When a literal has several string tokens, the last one becomes the value tested;
                // a script value (false) is a Boolean or Number token.
                if(t instanceof String || t instanceof Boolean || t instanceof Number){
                    var = String.valueOf(t);
                }
            }
        }

        // For "false", Cast._boolean gives false and an error is added; "true" passes, and a null
        // var, from a non-constant reference or an unhandled node, skips this test.
        if(null != var && !Cast._boolean(var)){
            // add the error here
            validator.collectValidationResult("fileupload", " In " + func + " " + RB.getString(FileuploadRule.class, "StrictParam"),  nodetype, "error", child);

        }

    }
}
