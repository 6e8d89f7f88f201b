package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileinjectionRule {

    private static final Set<String> FILEINJECTIONPRONEMETHODS 
    = new HashSet<String>();

    private static final Set<String> FILEINJECTIONALLOWEDFUNCTIONS 
    = new HashSet<String>();

    private static final Map<String, List<String>> TAG_PATH_ATTRIBUTES 
    = new HashMap<String, List<String>>();


    static{
        // File functions
        FILEINJECTIONPRONEMETHODS.addAll(Arrays.asList(
                "fileopen", "fileread", "filewrite", "filecopy", 
                "filemove", "filedelete", "fileexists", "filereadbinary", 
                "filereadlines", "fileappend", "filesetattribute", 
                "filesetaccessmode", "filesetlastmodified", "filemismatch", 
                "fileinfo", "getfileinfo", "fileclose", "fileseek", "fileskipbytes", "fileiseof"
                , "filereadline", "filewriteline", "filegetmimetype", "getcanonicalpath"));

        // Directory functions
        FILEINJECTIONPRONEMETHODS.addAll(Arrays.asList(
                "directoryexists", "directorylist", "directorycreate",
                "directorydelete", "directoryrename", "directorycopy"
                ));

        // Miscellaneous functions
        FILEINJECTIONPRONEMETHODS.addAll(Arrays.asList(
                "gettotalspace", "getfreespace", "setpropertystring", 
                "getpropertystring", "getpropertyfile", "getprofilestring",
                "setprofilestring", "getprofilesections", "getcomponentmetadata",
                "imageread", "csvread", "csvprocess", "csvwrite", 
                "spreadsheetread", "spreadsheetwrite", "streamingspreadsheetread",
                "streamingspreadsheetprocess", "objectsave", "objectload"
                ));


        FILEINJECTIONALLOWEDFUNCTIONS.addAll(Arrays.asList(
                "getcurrenttemplatepath","expandpath","getdirectoryfrompath", 
                "getbasetemplatepath","getfilefrompath","gettempfile","gettempdirectory"
                ));

        // Tags and the attributes of theirs that take a path
        TAG_PATH_ATTRIBUTES.put("cfinclude", Arrays.asList("template"));
        TAG_PATH_ATTRIBUTES.put("cffile", Arrays.asList("file", "source", "destination"));
        TAG_PATH_ATTRIBUTES.put("cfdirectory", Arrays.asList("directory"));
        TAG_PATH_ATTRIBUTES.put("cfdocument", Arrays.asList("src", "srcfile"));
        TAG_PATH_ATTRIBUTES.put("cfhtmltopdf", Arrays.asList("source", "destination"));
        TAG_PATH_ATTRIBUTES.put("cfmodule", Arrays.asList("name", "template"));
        TAG_PATH_ATTRIBUTES.put("cfzip", Arrays.asList("file", "source", "destination", "entrypath"));
        TAG_PATH_ATTRIBUTES.put("cfftp", Arrays.asList("remotefile", "localfile", "directory"));
        TAG_PATH_ATTRIBUTES.put("cfpdf", Arrays.asList("source", "destination"));
        TAG_PATH_ATTRIBUTES.put("cfimage", Arrays.asList("source", "destination"));
        TAG_PATH_ATTRIBUTES.put("cfspreadsheet", Arrays.asList("src", "filename"));
        TAG_PATH_ATTRIBUTES.put("cfschedule", Arrays.asList("file", "path"));
        TAG_PATH_ATTRIBUTES.put("cfexecute", Arrays.asList("name", "outputfile", "errorfile", "directory"));
    }

    public static void validate(TagNode node , CFMLSecurityAnalyzerValidator validator){
        if(node.getTagName()==null){
            return;
        }

        String tagname = node.getTagName().toLowerCase();

        List<String> attributes = TAG_PATH_ATTRIBUTES.get(tagname);
        if(attributes != null) {  // Only tags with path attributes are checked
            for(String attr : attributes) {
                Node attrNode = node.getNamedAttribute(attr);
                // A value that is one #expr# is a literal holding the expression as its only token.
                if(attrNode instanceof ASTliteral && ((ASTliteral) attrNode).tokens != null && ((ASTliteral) attrNode).tokens.size() == 1
                        && ((ASTliteral) attrNode).tokens.get(0) instanceof Node){
                    attrNode = (Node) ((ASTliteral) attrNode).tokens.get(0);
                }
                if(attrNode != null){
                    checkNodeForVulnerability(attrNode, validator);
                }
            }
        }

    }

    // Shared check for tag attribute nodes and function parameter nodes
    private static void checkNodeForVulnerability(Node node, CFMLSecurityAnalyzerValidator validator) {
        if(node == null){
            return;
        }

        VariableType type = RulesCommon.getVariableReferenceTypeFromNode(node);

        if(type != null && isVulnerableFileInjectionType(type)) {
            collectFileInjectionError(type, node, validator);
        } else {
            validator.collectInvalidValidationResult("fileinjection", true, node);
        }
    }

    /*
	 * Validate the ASTFuncparams
	 */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {


        String functionname = node.getFunctionName().toLowerCase();

        if(!FILEINJECTIONPRONEMETHODS.contains(functionname)){
            return;
        }

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            Node param = node.jjtGetChild(i);
            int paramIndex = i + 1; // 1-based index

            if (shouldValidateParameter(functionname, paramIndex)) {
                checkNodeForVulnerability(param, validator);
            }
        }
    }

    private static boolean shouldValidateParameter(String functionName, int index) {
        if (index == 1) {
            return true; // First parameter is always checked
        }

        if (index == 2) {
            return Arrays.asList(
                    "filemove", "filecopy", "directorycopy", "directoryrename",
                    "filemismatch", "spreadsheetwrite", "objectsave"
            ).contains(functionName);
        }

        if (index == 3) {
            return "filemismatch".equals(functionName) || "csvwrite".equals(functionName);
        }

        return false;
    }


    private static boolean isVulnerableFileInjectionType(VariableType type){

        if(!RulesCommon.isScopeVulnerable(type)){
            return false;
        }
        if(RulesCommon.isConstantType(type)){
            return false;
        }
        else if(RulesCommon.isFunctionType(type)){
            if("functionwithvulnerableparam".equalsIgnoreCase(type.getType())){
                return true;
            }
            return false;
        }
        return true;
    }

    private static void collectFileInjectionError(VariableType type, Node node, CFMLSecurityAnalyzerValidator validator) {
        validator.collectValidationResult("fileinjection", SecurityAnalyzerConstants.FILEINJECTIONSTARTMESSAGE, type, "warning", node);
        validator.collectInvalidValidationResult("fileinjection", false, node);
    }

    public static void checkForPathTraversalPattern(Node node, CFMLSecurityAnalyzerValidator validator){
        if(node instanceof ASTliteral){
            ASTliteral literalNode = (ASTliteral)node;

            if(literalNode.tokens != null){
                boolean hasDynamicToken = false;
                for(Object token : literalNode.tokens){
                    if(!(token instanceof String)){
                        hasDynamicToken = true;
                        break;
                    }
                }

                if(!hasDynamicToken){
                    return;
                }
            }

            String pathValue = extractLiteralValue(literalNode);

            if(containsPathTraversalPattern(pathValue)){
                validator.collectValidationResult("fileinjection", "Path traversal pattern detected: " + pathValue, null, "warning", node);
                validator.collectInvalidValidationResult("fileinjection", false, node);
            }
        }
    }

    public static boolean containsPathTraversalPattern(String pathValue){
        if(pathValue == null || pathValue.isEmpty()){
            return false;
        }

        String pathLower = pathValue.toLowerCase();

        if(pathLower.contains("../") || 
                pathLower.contains("..\\") || 
                pathLower.contains("%2e") ||  
                pathLower.contains("%00") ||   
                pathLower.contains("\u0000")){
            return true;
        }

        // Absolute paths are flagged only when they also go up a level
        if((pathLower.startsWith("/") || 
                pathLower.contains(":") ||    
                pathLower.startsWith("\\\\"))
                && (pathLower.contains("..") || pathLower.contains("%2e"))){
            return true;
        }

        // Check for double encoding attempts (like %252e which decodes to %2e)
        if(pathLower.contains("%252e") ||
                pathLower.contains("%c0%af") ||  // Overlong encoding
                pathLower.contains("%c1%9c") ||
                pathLower.contains("%c0%ae") ||
                pathLower.contains("...") ||     // Triple dot
                pathLower.contains("./") ||      // Single dot with slash
                pathLower.contains(".\\")) {     // Single dot with backslash
            return true;
        }

        return false;
    }

    private static String extractLiteralValue(ASTliteral literalNode) {
        // Only literals with tokens have a value
        if (literalNode != null && literalNode.tokens != null && !literalNode.tokens.isEmpty()) {
            return literalNode.getCombinedString();
        }
        return null;
    }
}
