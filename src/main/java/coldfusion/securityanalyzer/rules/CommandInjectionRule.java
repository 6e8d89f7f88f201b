/*
 * Flags command-injection risks in CFML by checking the inputs of process-launching tags,
 * functions and Java object creation for values that RulesCommon reports as user-controlled. The
 * two public validate overloads are the entry points: the tag overload handles cfexecute
 * attributes, and the function overload routes by lowercase function name to the cfexecute,
 * command-function or createObject checks. Argument subtrees go through a depth-limited recursive
 * walk that asks RulesCommon for each node's variable type. Any node that resolves to
 * user-controlled input is reported through collectCommandInjectionError, which picks the
 * severity. When CFMLSecurityAnalyzerValidator has a current file root, type lookups use it.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTArrayInitializer;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class CommandInjectionRule {
    
    // Command execution functions
    private static final String CFEXECUTE = "cfexecute";
    
    /**
     * Function names are matched against this set after lowercasing. "cfexecute" is in the set but
     * is intercepted earlier in validate, so it never reaches validateCommandExecutionFunction.
     */
    private static final Set<String> COMMAND_EXECUTION_FUNCTIONS = new java.util.HashSet<String>();
    static {
        COMMAND_EXECUTION_FUNCTIONS.add(CFEXECUTE);
        COMMAND_EXECUTION_FUNCTIONS.add("exec");
        COMMAND_EXECUTION_FUNCTIONS.add("command");
        COMMAND_EXECUTION_FUNCTIONS.add("start");
        COMMAND_EXECUTION_FUNCTIONS.add("eval");
        COMMAND_EXECUTION_FUNCTIONS.add("init");
    }
    
    /**
     * Entries are lowercase because isDangerousJavaClass lowercases the class name before the
     * lookup.
     */
    private static final Set<String> DANGEROUS_JAVA_CLASSES = new java.util.HashSet<String>();
    static {
        DANGEROUS_JAVA_CLASSES.add("java.lang.runtime");
        DANGEROUS_JAVA_CLASSES.add("java.lang.processbuilder");
        DANGEROUS_JAVA_CLASSES.add("javax.script.scriptenginemanager");
        DANGEROUS_JAVA_CLASSES.add("javax.script.scriptengine");
    }
    
    /**
     * Used both as the cfexecute tag attribute names and as the named-argument names of the
     * cfexecute function. They must stay lowercase because the function path compares them with a
     * lowercased variable name.
     */
    private static final String[] VULNERABLE_ATTRIBUTES = {"name", "arguments", "outputfile", "timeout"};
    
    /**
     * Matches a hash-delimited scope reference such as "# url.id #", with optional whitespace
     * around the parts.
     */
    private static final Pattern USER_INPUT_PATTERN = 
        Pattern.compile("#\\s*(url|form|cookie|cgi)\\s*\\.\\s*[a-zA-Z0-9_\\[\\]'\".]+\\s*#", Pattern.CASE_INSENSITIVE);
    /**
     * Same scope reference without the surrounding hashes, anchored at a word boundary so that a
     * name like "myurl.x" does not match.
     */
    private static final Pattern USER_INPUT_VAR_PATTERN =
        Pattern.compile("\\b(url|form|cookie|cgi)\\s*\\.\\s*[a-zA-Z0-9_\\[\\]'\".]+", Pattern.CASE_INSENSITIVE);
    
    // Recursion depth limit to prevent stack overflow
    private static final int MAX_RECURSION_DEPTH = 25;
    
    /**
     * Does nothing for any tag other than cfexecute, compared case-insensitively.
     */
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String tagname = node.getTagName();
        if (CFEXECUTE.equalsIgnoreCase(tagname)) {
            validateCfExecuteTag(node, validator);
        }
    }
    
    private static void validateCfExecuteTag(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // Each attribute that is present starts its own walk at depth 0, so a tainted name and
        // tainted arguments produce separate reports.
        for (String attrName : VULNERABLE_ATTRIBUTES) {
            Node attrNode = node.getNamedAttribute(attrName);
            if (attrNode != null) {
                checkNodeAndChildrenForVulnerability(attrNode, validator, attrName, 0);
            }
        }
    }
    
    /**
     * Depths 0 through 25 are examined, and deeper nodes are silently ignored. The branches below
     * are ordered so that a node whose type resolves stops the walk, while an unresolved node
     * falls through to its children.
     */
    private static void checkNodeAndChildrenForVulnerability(Node node, CFMLSecurityAnalyzerValidator validator, String context, int depth) {
        if (node == null || depth > MAX_RECURSION_DEPTH) {
            return;
        }
        
        // A resolved output expression ends the walk here whether or not it is vulnerable. An
        // unresolved one falls through to the generic lookup and then to its children.
        if (node instanceof ASTevalcfoutput) {
            VariableType type = null;
            coldfusion.compiler.ASTstart fileRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
            if (fileRoot != null) {
                type = RulesCommon.getVariableReferenceTypeFromNode(node, fileRoot, new java.util.ArrayList<VariableType>());
            }
            else {
                type = RulesCommon.getVariableReferenceTypeFromNode(node);
            }   
            if (type != null && isVulnerableType(type)) {
                collectCommandInjectionError(type, node, validator, context);
                return;  
            } else if (type != null) {
                return;
            }
        }
        
        // A literal is handled entirely by its tokens: plain string parts are ignored, and only
        // the embedded Node tokens are typed.
        if (node instanceof ASTliteral) {
            ASTliteral literal = (ASTliteral) node;
            if (literal.tokens != null && !literal.tokens.isEmpty()) {
                for (int i = 0; i < literal.tokens.size(); i++) {
                    Object token = literal.tokens.get(i);
                    if (token instanceof Node) {
                        Node tokenNode = (Node) token;
                        VariableType tokenType = null;
                        // A failed type lookup is swallowed and leaves tokenType null, so that
                        // token is descended into instead of aborting the whole scan.
                        try {
                            coldfusion.compiler.ASTstart fileRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
                            if (fileRoot != null) {
                                tokenType = RulesCommon.getVariableReferenceTypeFromNode(tokenNode, fileRoot, new java.util.ArrayList<VariableType>());
                            } else {
                                tokenType = RulesCommon.getVariableReferenceTypeFromNode(tokenNode);
                            }
                        } catch (Exception e) {
                        }
                        
                        if (tokenType != null && isVulnerableType(tokenType)) {
                            collectCommandInjectionError(tokenType, tokenNode, validator, context);
                            // The first tainted token ends the scan of this literal, so one
                            // literal yields at most one report.
                            return;  
                        }
                        
                        // A token that resolves to a non-vulnerable type is trusted as-is and not
                        // descended into.
                        if (tokenType == null) {
                            checkNodeAndChildrenForVulnerability(tokenNode, validator, context, depth + 1);
                        }
                    }
                }
            }
            // Returning here means getAllChildren is never used for literals; only the token list
            // is walked.
            return;
        }
        
        // Each array element is typed on its own, and every tainted element reports against the
        // array node itself, so one array can yield several reports. Unresolved elements are not
        // descended into.
        if (node instanceof ASTArrayInitializer) {
            ASTArrayInitializer arrayInit = (ASTArrayInitializer) node;
            java.util.List<?> initializers = arrayInit.getInitializers();
            if (initializers != null) {
                coldfusion.compiler.ASTstart arrFileRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
                for (Object init : initializers) {
                    if (init instanceof Node) {
                        VariableType elemType = (arrFileRoot != null)
                            ? RulesCommon.getVariableReferenceTypeFromNode((Node) init, arrFileRoot, new java.util.ArrayList<VariableType>())
                            : RulesCommon.getVariableReferenceTypeFromNode((Node) init);
                        if (elemType != null && isVulnerableType(elemType)) {
                            collectCommandInjectionError(elemType, node, validator, context);
                        }
                    }
                }
            }
            return;
        }
        
        VariableType type = null;
        coldfusion.compiler.ASTstart fileRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
        if (fileRoot != null) {
            type = RulesCommon.getVariableReferenceTypeFromNode(node, fileRoot, new java.util.ArrayList<VariableType>());
        }
        else {
            type = RulesCommon.getVariableReferenceTypeFromNode(node);
        }   
        
        // A resolved runtime call is treated as opaque, so its arguments are not inspected. Any
        // other resolved but non-vulnerable node still has its children walked.
        if (type != null && isVulnerableType(type)) {
            collectCommandInjectionError(type, node, validator, context);
            return;  
        } else if (type != null && node instanceof ASTruntimeCall) {
            return;
        }
        
        List<Node> children = node.getAllChildren();
        if (children != null && !children.isEmpty()) {
            for (Node child : children) {
                checkNodeAndChildrenForVulnerability(child, validator, context, depth + 1);
            }
        }
    }
    
    /**
     * Convenience entry that starts the walk at depth 0.
     */
    private static void checkNodeAndChildrenForVulnerability(Node node, CFMLSecurityAnalyzerValidator validator, String context) {
        checkNodeAndChildrenForVulnerability(node, validator, context, 0);
    }
    
    /**
     * The cfexecute check runs before the set lookup because "cfexecute" is also in
     * COMMAND_EXECUTION_FUNCTIONS. Names matching none of the three branches are ignored.
     */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        String funcname = node.getFunctionName();
        if (funcname == null) {
            return;
        }
        
        String funcnameLower = funcname.toLowerCase();
        
        if (CFEXECUTE.equals(funcnameLower)) {
            validateCfExecuteFunction(node, validator);
            return;
        }
        
        if (COMMAND_EXECUTION_FUNCTIONS.contains(funcnameLower)) {
            validateCommandExecutionFunction(node, validator, funcname);
            return;
        }
        
        if ("createobject".equals(funcnameLower)) {
            validateCreateObjectCall(node, validator);
            return;
        }
    }
    
   
    /**
     * Named arguments appear as a name reference followed by the value node. For example, with
     * children [name, x, arguments, y], "name" at index 0 causes child 1 to be walked with context
     * "name". Other children are walked with the generic context "cfexecute_argument".
     */
    private static void validateCfExecuteFunction(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        List<Node> children = node.getAllChildren();
        for (Node child : children) {
            if (child instanceof ASTsimpleVariableReference) {
                ASTsimpleVariableReference varRef = (ASTsimpleVariableReference) child;
                String varName = varRef.getCodegenVariableName();
                if (varName != null) {
                    String varNameLower = varName.toLowerCase();
                    if (Arrays.asList(VULNERABLE_ATTRIBUTES).contains(varNameLower)) {
                        int childIndex = getChildIndex(node, child);
                        // Guards against a name reference that is the last child and so has no
                        // value node after it.
                        if (childIndex >= 0 && childIndex + 1 < children.size()) {
                            Node valueNode = children.get(childIndex + 1);
                            checkNodeAndChildrenForVulnerability(valueNode, validator, varName);
                        }
                    }
                }
            } else {
                checkNodeAndChildrenForVulnerability(child, validator, "cfexecute_argument");
            }
        }
    }
    
    /**
     * The report context keeps the function name's original case, for example "Exec_argument".
     */
    private static void validateCommandExecutionFunction(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator, String funcname) {
        List<Node> children = node.getAllChildren();
        for (Node child : children) {
            // Array arguments get only a one-level element check, reporting against the array
            // child, rather than the full recursive walk.
            if (child instanceof ASTArrayInitializer) {
                ASTArrayInitializer arrayInit = (ASTArrayInitializer) child;
                java.util.List<?> initializers = arrayInit.getInitializers();
                if (initializers != null) {
                    coldfusion.compiler.ASTstart fileRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
                    for (Object init : initializers) {
                        if (init instanceof Node) {
                            VariableType elemType = (fileRoot != null)
                                ? RulesCommon.getVariableReferenceTypeFromNode((Node) init, fileRoot, new java.util.ArrayList<VariableType>())
                                : RulesCommon.getVariableReferenceTypeFromNode((Node) init);
                            if (elemType != null && isVulnerableType(elemType)) {
                                collectCommandInjectionError(elemType, child, validator, funcname + "_argument");
                            }
                        }
                    }
                }
            } else {
                checkNodeAndChildrenForVulnerability(child, validator, funcname + "_argument");
            }
        }
    }
    
    /**
     * Only createObject calls whose first argument is a literal starting with the string token
     * "java" are examined. For example, createObject("java", "java.lang.Runtime") lowercases the
     * class to "java.lang.runtime", matches, and produces a warning.
     */
    private static void validateCreateObjectCall(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        List<Node> children = node.getAllChildren();
        if (children.size() >= 2) {
            Node firstArg = children.get(0);
            if (firstArg instanceof ASTliteral) {
                ASTliteral literal = (ASTliteral) firstArg;
                if (literal.tokens != null && !literal.tokens.isEmpty()) {
                    Object token = literal.tokens.get(0);
                    if (token instanceof String && "java".equalsIgnoreCase((String) token)) {
                        Node secondArg = children.get(1);
                        // getStringValue reads only the first token. A class name beginning with
                        // an interpolated expression therefore yields null and is not reported.
                        String className = getStringValue(secondArg);
                        if (className != null && isDangerousJavaClass(className)) {
                            String message = RB.getString(CommandInjectionRule.class, "JavaCommandExecution");
                            // A synthetic type is built here because the class name comes from a
                            // literal, not from a resolved variable.
                            VariableType type = new VariableType();
                            type.setType("vulnerable");
                            type.setValue(className);
                            validator.collectValidationResult("commandinjection", message, type, "warning", node);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Vulnerability is judged entirely by RulesCommon.isUserControlledInput.
     */
    private static boolean isVulnerableType(VariableType type) {
        return RulesCommon.isUserControlledInput(type);
    }
    
    private static void collectCommandInjectionError(VariableType type, Node node, CFMLSecurityAnalyzerValidator validator, String context) {
        if (type == null) {
            return;
        }
        // The type is checked again here, so callers may pass any non-null type. Only
        // user-controlled types are reported.
        if (isVulnerableType(type)) {
            String message = RB.getString(CommandInjectionRule.class, "CommandInjection");
            // Function-typed values become warnings unless the lowercased function name is in
            // paramDependentInbuiltMethodsList. Every other tainted type, including those listed
            // functions, is reported as an error.
            if (RulesCommon.isFunctionType(type) 
             && !RulesCommon.paramDependentInbuiltMethodsList.contains(type.getValue().toLowerCase()) ){
                validator.collectValidationResult("commandinjection", message, type, "warning", node);
            }
            else {
                validator.collectValidationResult("commandinjection", message, type, "error", node);
            }
        }
    }
    
    /**
     * Matches by reference identity, not equals, and returns -1 if the child is not found. It
     * re-reads the parent's child list on each call.
     */
    private static int getChildIndex(Node parent, Node child) {
        List<Node> children = parent.getAllChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns only the lowercased first token, and only when that token is a String. Any other
     * node gives null.
     */
    private static String getStringValue(Node node) {
        if (node instanceof ASTliteral) {
            ASTliteral literal = (ASTliteral) node;
            if (literal.tokens != null && !literal.tokens.isEmpty()) {
                Object token = literal.tokens.get(0);
                if (token instanceof String) {
                    return ((String) token).toLowerCase();
                }
            }
        }
        return null;
    }
    
    /**
     * Case-insensitive: "Java.Lang.ProcessBuilder" matches the lowercase set entry.
     */
    private static boolean isDangerousJavaClass(String className) {
        if (className == null) {
            return false;
        }
        String classNameLower = className.toLowerCase();
        return DANGEROUS_JAVA_CLASSES.contains(classNameLower);
    }
    
    /**
     * Tries the hash-delimited pattern first, then the bare scope pattern. A hash-delimited
     * reference also satisfies the bare one, since "#" before the scope name is a word boundary.
     */
    private static boolean containsUserInputInterpolation(Node node) {
        if (node == null) {
            return false;
        }
        
        String nodeContent = getNodeStringContent(node);
        if (nodeContent == null || nodeContent.isEmpty()) {
            return false;
        }
        
        java.util.regex.Matcher matcher = USER_INPUT_PATTERN.matcher(nodeContent);
        if (matcher.find()) {
            return true;
        }
        
        matcher = USER_INPUT_VAR_PATTERN.matcher(nodeContent);
        return matcher.find();
    }
    
    /**
     * Extracts the user-controlled variable name from the node.
     * Returns null if no user input variable found.
     */
    private static String extractUserInputVariable(Node node) {
        if (node == null) {
            return null;
        }
        
        String nodeContent = getNodeStringContent(node);
        if (nodeContent == null || nodeContent.isEmpty()) {
            return null;
        }
        
        // For "# url.id #" the hashes are removed and the result is trimmed, giving "url.id".
        java.util.regex.Matcher matcher = USER_INPUT_PATTERN.matcher(nodeContent);
        if (matcher.find()) {
            String match = matcher.group();
            return match.replaceAll("#", "").trim();
        }
        
        matcher = USER_INPUT_VAR_PATTERN.matcher(nodeContent);
        if (matcher.find()) {
            return matcher.group().trim();
        }
        
        return null;
    }
    
    /**
     * Extracts string content from various node types.
     */
    private static String getNodeStringContent(Node node) {
        if (node == null) {
            return null;
        }
        
        if (node instanceof ASTliteral) {
            ASTliteral literal = (ASTliteral) node;
            if (literal.tokens != null && !literal.tokens.isEmpty()) {
                StringBuilder content = new StringBuilder();
                for (Object token : literal.tokens) {
                    if (token != null) {
                        content.append(token.toString());
                    }
                }
                return content.toString();
            }
        }
        
        try {
            if (node.toString() != null) {
                return node.toString();
            }
        } catch (Exception e) {
        }
        
        List<Node> children = node.getAllChildren();
        if (children != null && !children.isEmpty()) {
            StringBuilder content = new StringBuilder();
            for (Node child : children) {
                String childContent = getNodeStringContent(child);
                if (childContent != null) {
                    content.append(childContent).append(" ");
                }
            }
            // Child contents are joined with single spaces and the trailing space is trimmed.
            return content.toString().trim();
        }
        
        return null;
    }
    
}
