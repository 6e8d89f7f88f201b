/*
 * Reports cross-site scripting risks in CFML output. For tags, validate starts at the outermost
 * XSS-prone tag, and _validateXss walks its subtree. The walk skips subtrees with an accepted
 * encodeFor setting and cfquery and script tags, and passes each output expression to
 * collectXssError, which picks a severity. For writeOutput calls, the function-params validate
 * accepts an encoding second argument, otherwise it inspects the first argument, descending
 * through operator trees. Walking stops once RulesCommon reports the analysis budget exceeded.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Flags unsafe output inside XSS-prone tags and writeOutput calls without
 * regard to the output context, unless a recognised encoding is specified.
 */
public class XssRule {
    /**
     * A prone tag nested in another prone tag returns early, since the outer tag's walk already
     * covers its subtree; this avoids duplicate reports.
     */
    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        String tagname = node.getTagName();
        if(null == tagname) return;
        if(!SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagname.toLowerCase()) || isChildOfOtherXssproneTag(node)) {
        	return;
        }
        XssRule._validateXss(node, validator, false);
    }

    /**
     * Climbs parent links until it reaches ASTstart, returning true at the first ancestor whose
     * lowercased tag name is XSS-prone.
     */
    private static boolean isChildOfOtherXssproneTag(TagNode node) {
    	Node parent = node.jjtGetParent();

    	while (true) {
    		if(parent instanceof ASTstart) {
    			break;
    		}
    		if(parent instanceof TagNode) {
    			String tagname = ((TagNode) parent).getTagName();
    			if(null != tagname && SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagname.toLowerCase())) {
    				return true;
    			}
    		}
    		parent = parent.jjtGetParent();
    	}

    	return false;
    }

    /**
     * Accepted encoding names; candidates are lowercased before comparison.
     */
    private static String[] allowedEncodeValues = {"url", "css", "javascript", "xml", "html", "htmlattribute", "xmlattribute", "ldap", "xpath", "dn"};

    /**
     * Each prefix includes the dot, so a name such as sessionid does not match session.
     */
    private static final String[] SAFE_SCOPE_PREFIXES = {"application.", "server.", "session."};

    private static boolean shouldSkipXssCheck(String varName) {
        if (varName == null || varName.isEmpty()) {
            return false;
        }
        String lower = varName.toLowerCase();
        for (String prefix : SAFE_SCOPE_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When insideXssProneTag is true, the node's encodefor setting is not consulted. The root call
     * passes false, so the outermost tag's own setting counts. A nested prone tag is walked with
     * true, so its setting is ignored.
     */
    private static void _validateXss(Node node, CFMLSecurityAnalyzerValidator validator, boolean insideXssProneTag) {
        if (RulesCommon.isAnalysisBudgetExceeded()) return;
        boolean encodeFor = insideXssProneTag ? false : XssRule.checkEncodeFor(node);
        if(encodeFor) return;
        // cfquery bodies are not checked for XSS
        if(node instanceof TagNode) {
            String tagname = ((TagNode) node).getTagName();
            if("cfquery".equalsIgnoreCase(tagname)) return;
            // <script> tags: skip the entire subtree
            if("script".equalsIgnoreCase(tagname)) return;
        }
        List<Node> children = node.getAllChildren();

        for(Node n : children) {
        	if (RulesCommon.isAnalysisBudgetExceeded()) return;
            try {
                // Output expressions are leaves that get reported; every other child is walked
                // recursively.
                if(n instanceof ASTevalcfoutput) {
                    String varName = RulesCommon.getVariableReferenceNameFromNode(n);

                    // Skip variables in application/server/session scope.
                    if (shouldSkipXssCheck(varName)) {
                        continue;
                    }

                    VariableType type =  RulesCommon.getVariableReferenceTypeFromNode(n);
                    XssRule.collectXssError(type, n, validator, true);
                    // In testing mode the walk returns after the first output it checks, leaving
                    // later siblings unvisited.
                    if(validator.isTesting()) return; // stop at the first output when testing
                    validator.collectInvalidValidationResult("xss", true, n);
                } else {
                    boolean childInXssProneTag = insideXssProneTag ||
                        (n instanceof TagNode && ((TagNode)n).getTagName() != null &&
                         SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(((TagNode)n).getTagName().toLowerCase()));
                    XssRule._validateXss(n, validator, childInXssProneTag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A literal value must be an allowed encoding, and a plain variable reference is accepted
     * without resolving it. A struct uses its type or encodefor keys. An attributecollection
     * literal is checked last and overwrites the earlier result. On an exception, the value
     * reached so far is returned.
     */
    private static boolean checkEncodeFor(Node node) {
        boolean encodeFor = false;
        try {
            Node encodeForNode = node.getNamedAttribute("encodefor");
            if(null != encodeForNode) {
                if(encodeForNode instanceof ASTliteral) {
                    encodeFor = checkAstLiteral((ASTliteral)encodeForNode, node, allowedEncodeValues, "type");
                } else if (encodeForNode instanceof ASTsimpleVariableReference) {
                	encodeFor = true;
                } else if(encodeForNode instanceof ASTStructInitializer) {
                    ASTStructInitializer struct = (ASTStructInitializer) encodeForNode;
                    Map map = struct.getInitializers();
                    Set keys = map.keySet();
                    // Each matching key overwrites encodeFor, so the last matching key in map
                    // order decides.
                    for(Object key : keys) {
                        if(key instanceof Token) {
                            String k = ((Token)key).image;
                            if(!k.equalsIgnoreCase("type") && !k.equalsIgnoreCase("encodefor")) continue;
                            Object val = map.get(key);
                            if(val instanceof ASTliteral) {
                                encodeFor = checkAstLiteral((ASTliteral)val, node, allowedEncodeValues, "");
                                continue;
                            } else if(val instanceof ASTsimpleVariableReference) {
                                encodeFor = true;
                            }
                        }
                    }
                }

            }

            encodeForNode = node.getNamedAttribute("attributecollection");
            if(encodeForNode instanceof ASTliteral) {
                encodeFor = checkAstLiteral((ASTliteral)encodeForNode, node, allowedEncodeValues, "encodefor");
            }
        } catch (Exception e) {
        }

        return encodeFor;
    }
    /**
     * Only the first token is examined. A variable reference is resolved as name plus "." plus
     * attr, e.g. opts.type for attr "type". A string token is compared directly after lowercasing.
     */
    private static boolean checkAstLiteral(ASTliteral encodeForNode, Node node, String[] values, String attr) {
        boolean encodeFor = false;
        Object val = encodeForNode.tokens.get(0);
        if(val instanceof ASTsimpleVariableReference) {
            String c = ((ASTsimpleVariableReference) val).getCodegenVariableName();
            VariableType  v = RulesCommon.getVariableTypeFromAppcfcsOrCurrentfile(c + "." + attr, encodeForNode, node, new ArrayList<VariableType>());
            if(Arrays.asList(values).contains(v.getValue().toLowerCase())) {
                encodeFor = true;
            }
        } else if (val instanceof String && Arrays.asList(values).contains(((String) val).toLowerCase())) {
            encodeFor = true;
        }
        return encodeFor;
    }

    /**
     * With nullIsError, an unresolved type is treated as a missing variable and checked; without
     * it, nothing is reported. Output inside cfhtmltopdf is a warning. Function types outside
     * paramDependentInbuiltMethodsList are warnings too, and anything else vulnerable is an error.
     */
    private static void collectXssError(VariableType type, Node n, CFMLSecurityAnalyzerValidator validator, boolean nullIsError) {
        if(null == type) {
            if(!nullIsError) return;
            type = new VariableType();
            type.setType("variablenotfound");
        }

        if(RulesCommon.isVulnerableXssType(type, n)) {
            validator.collectInvalidValidationResult("xss", false, n);
            // output inside cfhtmltopdf is reported as a warning
            if(XssRule.isChildOfHtmltopdf(n)) {
                validator.collectValidationResult("htmltopdfxss", SecurityAnalyzerConstants.HTMLTOPDFXSSATTACKSTARTMESSAGE, type, "warning", n);
            } else if (RulesCommon.isFunctionType(type) && !RulesCommon.paramDependentInbuiltMethodsList.contains(type.getValue().toLowerCase())) {
                validator.collectValidationResult("xss", SecurityAnalyzerConstants.XSSATTACKSTARTMESSAGE, type, "warning", n);
            } else {
                validator.collectValidationResult("xss", SecurityAnalyzerConstants.XSSATTACKSTARTMESSAGE, type, "error", n);
            }
        }
    }

    private static boolean isChildOfHtmltopdf(Node n) {
    	Node parent = n.jjtGetParent();
    	while (true) {
    		if(parent instanceof ASTstart) break;

    		if(parent instanceof TagNode) {
    			String tagname = ((TagNode) parent).getTagName();
    			if("cfhtmltopdf".equalsIgnoreCase(tagname)) {
    				return true;
    			}
    		}
    		parent = parent.jjtGetParent();
    	}
    	return false;
    }

    /**
     * writeOutput(x, "html") with a second argument that resolves to an allowed encoding is
     * skipped. Otherwise a non-operator first argument is reported on the params node, while
     * operands inside an operator tree are reported on their own nodes.
     */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        String funcname = node.getFunctionName();
        if(funcname.equalsIgnoreCase("writeoutput")) {
            if(node.getAllChildren().size() == 2) {
                VariableType type = RulesCommon.getVariableReferenceTypeFromNode((Node) node.getAllChildren().get(1));
                if(null != type && Arrays.asList(allowedEncodeValues).contains(type.getValue().toLowerCase())) {
                    return;
                }
            }
            Node child = (Node) node.getAllChildren().get(0);
            if(child instanceof ASToperator) {
                _validate((ASToperator) child, validator);
            } else {
                XssRule.collectXssError(RulesCommon.getVariableReferenceTypeFromNode(child), node, validator, false);
            }
        }
    }

    /**
     * Walks an operator tree recursively and checks each non-operator operand. An unresolved
     * operand is not reported, because nullIsError is false.
     */
    private static void _validate(ASToperator child, CFMLSecurityAnalyzerValidator validator) {
        for(Node n: child.getDirectChildren()) {
            if(n instanceof ASToperator) {
                _validate((ASToperator) n, validator);
            } else {
                XssRule.collectXssError(RulesCommon.getVariableReferenceTypeFromNode(n), n, validator, false);
            }
        }
    }
}
