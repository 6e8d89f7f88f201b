package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.List;
import java.util.Vector;

/**
 * Reports user-controlled values in cfldap attributes that are not wrapped in the encoder matching
 * that attribute.
 */
public class LdapInjectionRule {
    
    // Constants for tag name and attribute names
    private static final String CFLDAP = "cfldap";
    private static final String ATTR_FILTER = "filter";
    private static final String ATTR_DN = "dn";
    private static final String ATTR_START = "start";
    private static final String ATTR_ATTRIBUTES = "attributes";
    private static final String ATTR_SERVER = "server";
    private static final String ATTR_SCOPE = "scope";
    
    /**
     * Validates if an LDAP tag is potentially vulnerable to injection.
     * 
     * @param node The TagNode to validate
     * @param validator The validator instance collecting validation results
     */
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        // A null tag name fails equalsIgnoreCase, so such tags return here too.
        if (!CFLDAP.equalsIgnoreCase(node.getTagName())) {
            return;
        }
        
        // Check each attribute that could be vulnerable
        validateAttribute(node, ATTR_FILTER, "encodeforldap", SecurityAnalyzerConstants.LDAPFILTERINJECTIONMESSAGE, validator);
        // dn and start require encodefordn; filter, attributes, server and scope require
        // encodeforldap.
        validateAttribute(node, ATTR_DN, "encodefordn", SecurityAnalyzerConstants.LDAPDNINJECTIONMESSAGE, validator);
        validateAttribute(node, ATTR_START, "encodefordn", SecurityAnalyzerConstants.LDAPDNINJECTIONMESSAGE, validator);
        validateAttribute(node, ATTR_ATTRIBUTES, "encodeforldap", SecurityAnalyzerConstants.LDAPINJECTIONMESSAGE, validator);
        validateAttribute(node, ATTR_SERVER, "encodeforldap", SecurityAnalyzerConstants.LDAPINJECTIONMESSAGE, validator);
        validateAttribute(node, ATTR_SCOPE, "encodeforldap", SecurityAnalyzerConstants.LDAPINJECTIONMESSAGE, validator);
    }
    
    /**
     * Validates a specific LDAP attribute for potential injection vulnerabilities.
     */
    private static void validateAttribute(TagNode node, String attrName, String requiredSanitizer, 
                                         String message, CFMLSecurityAnalyzerValidator validator) {
        Node attrNode = node.getNamedAttribute(attrName);
        if (attrNode == null) {
            return; // Attribute is not present
        }
        
        // Literal values are checked token by token
        if (attrNode instanceof ASTliteral) {
            Vector tokens = ((ASTliteral) attrNode).tokens;
            
            // Check individual tokens
            for (Object token : tokens) {
                // String tokens are fixed text and are skipped; only expression tokens are
                // checked.
                if (token instanceof Node) {
                    checkNodeForVulnerability((Node) token, requiredSanitizer, message, validator);
                }
            }
        } else {
            // For non-literal attributes, check the whole expression
            checkNodeForVulnerability(attrNode, requiredSanitizer, message, validator);
        }
    }
    
    /**
     * Checks if a specific node contains potential injection vulnerabilities.
     */
    private static void checkNodeForVulnerability(Node node, String requiredSanitizer, 
                                                 String message, CFMLSecurityAnalyzerValidator validator) {
        // Handle operator expressions
        if (node instanceof ASToperator) {
            // Recursively check each operand
            for (Node child : node.getDirectChildren()) {
                // Operands are checked one by one, so in "uid=" & url.name only url.name is
                // examined.
                checkNodeForVulnerability(child, requiredSanitizer, message, validator);
            }
            return;
        }
        
        // Handle output expressions
        Node target = node;
        if (node instanceof ASTevalcfoutput) {
            List<Node> children = node.getDirectChildren();
            if (!children.isEmpty()) {
                // An output expression is judged by its first child only; with no children the
                // node itself is used.
                target = children.get(0);
            }
        }
        
        // Get variable type
        VariableType type = RulesCommon.getVariableReferenceTypeFromNode(target);
        if (type == null) {
            // A node whose type cannot be found is not reported.
            return;
        }
        
        // Check if it's a function with the correct sanitizer
        if (RulesCommon.isFunctionType(type)) {
            String funcName = type.getValue();
            // Only the exact encoder counts: encodeforldap around a dn value is still checked
            // below.
            if (requiredSanitizer.equalsIgnoreCase(funcName)) {
                return; // Properly sanitized
            }
        }
        
        // Check if it's user-controlled
        if (RulesCommon.isUserControlledInput(type)) {
            // Values that are not user-controlled are never reported, even without an encoder.
            reportVulnerability(node, type, message, validator);
        }
    }
    
    /**
     * Reports a vulnerability to the validator.
     */
    private static void reportVulnerability(Node node, VariableType type, String message, 
                                          CFMLSecurityAnalyzerValidator validator) {
        validator.collectInvalidValidationResult("ldapinjection", false, node);
        
        // Function results are reported as warnings
        String severity = "warning";
        
        // Direct variables are reported as errors
        if (!RulesCommon.isFunctionType(type)) {
            // An unencoded function result stays a warning; a direct variable reference is an
            // error.
            severity = "error";
        }
        
        validator.collectValidationResult("ldapinjection", message, type, severity, node);
    }
}
