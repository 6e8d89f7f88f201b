/*
 * Reports weak cryptography in CFML. It flags weak random and deprecated crypto functions, weak
 * hash and encryption algorithms, ECB cipher mode, and constant keys or IVs. Function calls are
 * inspected through their argument list, but only when its parent is a runtime call, because the
 * function name is taken from that call. Tags are inspected through their named attributes.
 * Algorithm names come from RulesCommon's resolved value of the argument node. Each finding calls
 * collectValidationResult with a warning and then collectInvalidValidationResult("cryptography",
 * false, node) for the same node.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

public class CryptographyRule {

    /**
     * Argument lists whose parent is not a runtime call are skipped, since no function name can be
     * obtained.
     */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        Node parent = node.jjtGetParent();
        
        if (!(parent instanceof ASTruntimeCall)) {
            return;
        }
        

        validate(node, validator, (ASTruntimeCall) parent);
    }
    
    private static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator, 
                                ASTruntimeCall runtimeCall) {
        String methodName = runtimeCall.getFunctionName();
        if (methodName == null) {
            return;
        }

        // Lowercased so the constant sets can be matched case-insensitively. Random and deprecated
        // matches return early, so a function in either set is never also checked as hash or
        // encrypt.
        methodName = methodName.toLowerCase();

        if (SecurityAnalyzerConstants.WEAK_RANDOM_FUNCTIONS.contains(methodName)) {
            validator.collectValidationResult("cryptography",
                SecurityAnalyzerConstants.WEAK_RANDOM_MESSAGE + ": " + methodName + "()", 
                null, "warning", runtimeCall);
            validator.collectInvalidValidationResult("cryptography", false, runtimeCall);
            return;
        }

        if (SecurityAnalyzerConstants.DEPRECATED_CRYPTO_FUNCTIONS.contains(methodName)) {
            validator.collectValidationResult("cryptography",
                SecurityAnalyzerConstants.WEAK_ALGORITHM_MESSAGE + ": " + methodName.toUpperCase(), 
                null, "warning", runtimeCall);
            validator.collectInvalidValidationResult("cryptography", false, runtimeCall);
            return;
        }

        if ("hash".equals(methodName)) {
            validateHashFunction(node, validator, runtimeCall);
        }
        else if ("encrypt".equals(methodName) || "decrypt".equals(methodName)) {
            validateEncryptionFunction(node, validator, runtimeCall);
        }
    }
    
    /**
     * Algorithm strings may have the form algorithm/mode/padding. For example,
     * "AES/ECB/PKCS5Padding" gives base "AES" and mode "ECB". "AES/" splits to ["AES"] because
     * Java drops trailing empty strings, so the mode stays null. The weak-algorithm and ECB checks
     * are independent, so one value can produce two findings.
     */
    private static void checkWeakEncryptionAlgorithm(Node algoNode, Node reportNode, CFMLSecurityAnalyzerValidator validator) {
    	VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(algoNode);
    	if (nodetype == null || nodetype.getValue() == null)
    		return;

    	String algoValue = nodetype.getValue();
        // Extract base algorithm from algorithm/mode/padding
        String baseAlgo = algoValue;
        String mode = null;
        if (algoValue.contains("/")) {
            String[] parts = algoValue.split("/");
            baseAlgo = parts[0];
            if (parts.length >= 2) {
                mode = parts[1]; // ECB, CBC, etc.
            }
        }
        if (SecurityAnalyzerConstants.WEAK_ENCRYPTION_ALGORITHMS.contains(baseAlgo.toUpperCase())) {
            String errorMsg = SecurityAnalyzerConstants.WEAK_ALGORITHM_MESSAGE + ": " + baseAlgo;
            if ("CFMX_COMPAT".equalsIgnoreCase(baseAlgo)) {
                // The CFMX_COMPAT message is read from the resource bundle keyed on PasswordRule,
                // not this class.
                errorMsg = RB.getString(PasswordRule.class, "CfmxCompatUsed");
            }
            VariableType algoType = new VariableType();
            // The stored value carries an "ALGO:" or "MODE:" prefix so the finding records which
            // kind of weakness was found.
            algoType.setValue("ALGO:" + baseAlgo.toUpperCase());
            validator.collectValidationResult("cryptography", errorMsg, algoType, "warning", reportNode);
            validator.collectInvalidValidationResult("cryptography", false, reportNode);
        }
        
        // Check for weak cipher mode (ECB)
        if (mode != null && "ECB".equalsIgnoreCase(mode)) {
            VariableType modeType = new VariableType();
            modeType.setValue("MODE:ECB");
            validator.collectValidationResult("cryptography", 
                SecurityAnalyzerConstants.WEAK_CIPHER_MODE_MESSAGE + ": ECB mode in " + algoValue, 
                modeType, "warning", reportNode);
            validator.collectInvalidValidationResult("cryptography", false, reportNode);
        }
    }

    private static void validateHashFunction(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator, 
                                            ASTruntimeCall runtimeCall) {
        int paramCount = node.jjtGetNumChildren();

        if (paramCount >= 2) {
            // The algorithm is the second argument, as in hash(input, "MD5"). With fewer than two
            // arguments nothing is checked, and an unresolvable value is skipped.
            Node algoNode = node.jjtGetChild(1);
        	VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(algoNode);
        	if (nodetype == null || nodetype.getValue() == null)
        		return;
        	String algoValue = nodetype.getValue();
            
            // Matched uppercased, but the message shows the value as written.
            if (SecurityAnalyzerConstants.WEAK_HASH_ALGORITHMS.contains(algoValue.toUpperCase())) {
                validator.collectValidationResult("cryptography",
                    SecurityAnalyzerConstants.WEAK_ALGORITHM_MESSAGE + ": " + algoValue, 
                    null, "warning", runtimeCall);
                validator.collectInvalidValidationResult("cryptography", false, runtimeCall);
            }
        }
    }

    /**
     * Checks positional arguments in Encrypt/Decrypt order: index 1 is the key, 2 the algorithm
     * and 4 the IV or salt. Index 3, the encoding, is not examined. Each check needs enough
     * arguments to reach its position.
     */
    private static void validateEncryptionFunction(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator, 
                                                  ASTruntimeCall runtimeCall) {
        int paramCount = node.jjtGetNumChildren();
        if (paramCount >= 2) {
            Node keyNode = node.jjtGetChild(1);
            if (isHardcodedKey(keyNode)) {
                validator.collectValidationResult("cryptography", SecurityAnalyzerConstants.HARDCODED_KEY_MESSAGE, null, "warning", runtimeCall);
                validator.collectInvalidValidationResult("cryptography", false, runtimeCall);
            }
        }
        if (paramCount >= 3) {
            Node algoNode = node.jjtGetChild(2);
            checkWeakEncryptionAlgorithm(algoNode, runtimeCall, validator);
        }
        if (paramCount >= 5) {
            Node ivNode = node.jjtGetChild(4);
            if (isHardcodedKey(ivNode)) {
                validator.collectValidationResult("cryptography", SecurityAnalyzerConstants.HARDCODED_IV_MESSAGE, null, "warning", runtimeCall);
                validator.collectInvalidValidationResult("cryptography", false, runtimeCall);
            }
        }
    }

    /**
     * Tags without a name are ignored, and tag names are compared lowercased. cfhash checks only
     * its algorithm attribute. cfencrypt and cfdecrypt check algorithm, key and iv, each only when
     * present.
     */
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        if (node.getTagName() == null) {
            return;
        }
        
        String tagName = node.getTagName().toLowerCase();

        if ("cfhash".equals(tagName)) {
            Node algoNode = node.getNamedAttribute("algorithm");
            if (algoNode != null) {
            	VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(algoNode);
            	if (nodetype != null && nodetype.getValue() != null) {
 	               	String algoValue = nodetype.getValue();
	                if (SecurityAnalyzerConstants.WEAK_HASH_ALGORITHMS.contains(algoValue.toUpperCase())) {
	                    validator.collectValidationResult("cryptography",
	                        SecurityAnalyzerConstants.WEAK_ALGORITHM_MESSAGE + ": " + algoValue, 
	                        null, "warning", node);
	                    validator.collectInvalidValidationResult("cryptography", false, node);
	                }
            	}
            }
        } else if ("cfencrypt".equals(tagName) || "cfdecrypt".equals(tagName)) {
            Node algoNode = node.getNamedAttribute("algorithm");
            if (algoNode != null) {
                checkWeakEncryptionAlgorithm(algoNode, node, validator);
            }
            
            Node keyNode = node.getNamedAttribute("key");
            if (keyNode != null && isHardcodedKey(keyNode)) {
                validator.collectValidationResult("cryptography", SecurityAnalyzerConstants.HARDCODED_KEY_MESSAGE, null, "warning", node);
                validator.collectInvalidValidationResult("cryptography", false, node);
            }
            
            Node ivNode = node.getNamedAttribute("iv");
            if (ivNode != null && isHardcodedKey(ivNode)) {
                validator.collectValidationResult("cryptography", SecurityAnalyzerConstants.HARDCODED_IV_MESSAGE, null, "warning", node);
                validator.collectInvalidValidationResult("cryptography", false, node);
            }
        }
    }

    /**
     * A key counts as hardcoded only when RulesCommon classifies it as a constant with a non-blank
     * value. Whitespace-only or null constants return false.
     */
    private static boolean isHardcodedKey(Node node) {
        VariableType nodetype = RulesCommon.getVariableReferenceTypeFromNode(node);
        if (RulesCommon.isConstantType(nodetype)) {
            String value = nodetype.getValue();
        	return (value != null && !value.trim().isEmpty());
        }
        return false;
    }
    
}
