/*
 * Detects XML injection risks: calls to XML functions whose input argument comes from a
 * user-controlled source, and cfwddx or cffeed tags that read external input. Each public validate
 * entry point picks the argument or attribute to inspect and passes it to validateParam.
 * validateParam unwraps output nodes and decides vulnerability from the resolved variable type or
 * a scope-prefixed name. It then reports through the validator and recurses into children, literal
 * tokens and, for unresolved variables, the earlier assignment in the enclosing script. Each entry
 * call creates one identity-based visited set that the whole recursion shares, so no node is
 * examined twice and cycles end.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTarrayReference;
import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XmlSecurityRule {

    /**
     * Lowercase function names; validate lowercases the called name before looking it up here.
     */
    private static final Set<String> XML_PRONE_FUNCTIONS = new HashSet<String>();
    /**
     * A function-typed value whose function name appears here is not reported by
     * isVulnerableXmlType, e.g. a value produced by expandPath.
     */
    private static final Set<String> XML_SAFE_FUNCTIONS;
    /**
     * Maps a lowercase tag name to the attributes that carry XML input; a tag with no entry makes
     * the tag validate return at once.
     */
    private static final Map<String, List<String>> TAG_XML_ATTRIBUTES;

    static {
        XML_PRONE_FUNCTIONS.addAll(Arrays.asList(
                "xmlsearch",
                "xmlparse",
                "xmltransform",
                "xmlvalidate",
                "isxml",
                "isvalid"));

        XML_SAFE_FUNCTIONS = new HashSet<String>();
        XML_SAFE_FUNCTIONS.addAll(Arrays.asList(
                "expandpath",
                "gettempdirectory",
                "getcurrenttemplatepath"));

        TAG_XML_ATTRIBUTES = new HashMap<String, List<String>>();
        TAG_XML_ATTRIBUTES.put("cfwddx", Arrays.asList("input"));
        TAG_XML_ATTRIBUTES.put("cffeed", Arrays.asList("source"));
    }

    public XmlSecurityRule() {

    }

    /**
     * Only a params node whose parent is a runtime call is checked, because the called function's
     * name is read from that parent.
     */
    public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        Node parent = node.jjtGetParent();
        if (!(parent instanceof ASTruntimeCall)) {
            return;
        }

        XmlSecurityRule.validate(node, validator, (ASTruntimeCall) parent);

    }

    /**
     * Chooses which argument to inspect and which message to use. For example, xmlSearch(doc,
     * path) checks the second argument as XPath injection. isValid("xml", value) checks the second
     * argument only when the first resolves to "xml". Calls with too few arguments inspect
     * nothing.
     */
    private static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator, ASTruntimeCall runtimeCall) {
        if (runtimeCall == null) {
            return;
        }

        String functionName = runtimeCall.getFunctionName();
        if (functionName == null) {
            return;
        }
        functionName = functionName.toLowerCase();

        if (!XML_PRONE_FUNCTIONS.contains(functionName)) {
            return;
        }

        List<Node> params = node.getAllChildren();
        if (params.isEmpty()) {
            return;
        }

        // Identity-based set so each node instance is visited only once.
        Set<Node> visited = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());

        if ("xmlsearch".equals(functionName)) {
            if (params.size() >= 2) {
                XmlSecurityRule.validateParam(params.get(1), validator, SecurityAnalyzerConstants.XPATHINJECTIONMESSAGE, visited);
            }
        } else if ("xmlparse".equals(functionName)) {
            // params is known to be non-empty here, because of the isEmpty return above.
            XmlSecurityRule.validateParam(params.get(0), validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
        } else if ("xmltransform".equals(functionName)) {
            if (params.size() >= 2) {
                XmlSecurityRule.validateParam(params.get(1), validator, SecurityAnalyzerConstants.XSLTINJECTIONMESSAGE, visited);
            }
        } else if ("xmlvalidate".equals(functionName)) {
            if (params.size() >= 1) {
                XmlSecurityRule.validateParam(params.get(0), validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
            }
            if (params.size() >= 2) {
                XmlSecurityRule.validateParam(params.get(1), validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
            }
        } else if ("isxml".equals(functionName)) {
            if (params.size() >= 1) {
                XmlSecurityRule.validateParam(params.get(0), validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
            }
        } else if ("isvalid".equals(functionName)) {
            if (params.size() >= 2) {
                // The first argument's resolved value is the type name that isValid tests against.
                VariableType firstParam = RulesCommon.getVariableReferenceTypeFromNode(params.get(0));
                String val = (firstParam != null) ? firstParam.getValue() : null;
                if ("xml".equalsIgnoreCase(val)) {
                    XmlSecurityRule.validateParam(params.get(1), validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
                }
            }
        }
    }

    /**
     * visited.add returns false for a node already seen, so a repeated or cyclic reference ends
     * the walk there.
     */
    private static void validateParam(Node paramNode, CFMLSecurityAnalyzerValidator validator, String errorMessage, Set<Node> visited) {
        if (paramNode == null || !visited.add(paramNode)) {
            return;
        }

        Node current = paramNode;

        // Unwraps nested output nodes through their first direct child, marking each one visited.
        // A wrapper with no children stays as the node that is checked.
        while (current instanceof ASTevalcfoutput) {
            List<Node> children = current.getDirectChildren();
            if (children.isEmpty()) {
                break;
            }
            current = children.get(0);
            if (!visited.add(current)) {
                return;
            }
        }

        VariableType type = null;
        // A failure to resolve the type is ignored, so the name-based check below still decides
        // the result.
        try {
            type = RulesCommon.getVariableReferenceTypeFromNode(current);
        } catch (Exception e) {
        }

        String varName = RulesCommon.getVariableReferenceNameFromNode(current);

        // Either test is enough. For example, a reference named url.xml is vulnerable by its name
        // even when its type could not be resolved.
        boolean vulnerable = (type != null && XmlSecurityRule.isVulnerableXmlType(type))
                || (varName != null && XmlSecurityRule.isVulnerableVariableName(varName));

        if (vulnerable) {
            // Builds a placeholder type so the report still carries the variable name. Its
            // "variablenotfound" type also triggers the assignment tracing below.
            if (type == null) {
                type = new VariableType();
                type.setType("variablenotfound");
                type.setValue(varName);
            }

            // Only variable references are reported. Other vulnerable nodes fall through to the
            // child recursion, so the report lands on the reference inside them.
            if (current instanceof ASTsimpleVariableReference
                    || current instanceof ASTstructureReference
                    || current instanceof ASTarrayReference) {

                XmlSecurityRule.reportVulnerability(current, type, validator, errorMessage);

                // When the variable is unresolved, trace the value assigned to it
                // in the enclosing script block.
                if ("variablenotfound".equals(type.getType())) {
                    // For example, with xmlBody unresolved in XmlParse(xmlBody), the right side of
                    // an earlier xmlBody assignment is checked next, using the same visited set.
                    Node assignedRval = findAssignmentInScript(varName, current);
                    if (assignedRval != null) {
                        XmlSecurityRule.validateParam(assignedRval, validator, errorMessage, visited);
                    }
                }
                // A reported reference is not searched further, so its children produce no second
                // report.
                return;
            }
        }

        // Recursing into children covers compound expressions such as concatenations, where the
        // risky reference sits below the argument node.
        for (Node child : current.getAllChildren()) {
            XmlSecurityRule.validateParam(child, validator, errorMessage, visited);
        }

        // A literal's tokens can include Node instances, and these are checked the same way as
        // children.
        if (current instanceof ASTliteral) {
            ASTliteral lit = (ASTliteral) current;
            if (lit.tokens != null) {
                for (int i = 0; i < lit.tokens.size(); i++) {
                    Object token = lit.tokens.get(i);
                    if (token instanceof Node) {
                        XmlSecurityRule.validateParam((Node) token, validator, errorMessage, visited);
                    }
                }
            }
        }
    }

    /**
     * Walks up the AST to find the enclosing ASTcfscript or ASTstart block,
     * then scans its children that start before the current node's line
     * for the first ASTcfscriptStatement whose LVAL matches varName.
     * Returns the RVAL node of that statement, or null if not found.
     *
     * Example:
     *   xmlBody = getHttpRequestData()
     *   data = XmlParse(xmlBody)
     */
    private static Node findAssignmentInScript(String varName, Node startNode) {
        if (varName == null) {
            return null;
        }
        Node scope = startNode;
        while (scope != null && !(scope instanceof ASTcfscript) && !(scope instanceof ASTstart)) {
            scope = scope.jjtGetParent();
        }
        if (scope == null) {
            return null;
        }

        // The scan goes in child order and returns the first match, so when several earlier
        // assignments exist the first one listed wins. An assignment on the same line as the use
        // is not found.
        for (Node child : scope.getAllChildren()) {
            // Stop scanning at or after the current node's line — we only care about
            // assignments that precede the vulnerable call.
            if (child.getStartToken().beginLine >= startNode.getStartToken().beginLine) {
                break;
            }
            if (child instanceof ASTcfscriptStatement) {
                Node lval = ((ASTcfscriptStatement) child).getNamedAttribute("LVAL");
                if (lval != null && varName.equalsIgnoreCase(RulesCommon.getVariableReferenceNameFromNode(lval))) {
                    return ((ASTcfscriptStatement) child).getNamedAttribute("RVAL");
                }
            }
        }
        return null;
    }

    /**
     * Each finding is recorded twice: as a warning result carrying the type, and as an
     * invalid-result entry for the same node.
     */
    private static void reportVulnerability(Node node, VariableType type, CFMLSecurityAnalyzerValidator validator, String errorMessage) {
        validator.collectValidationResult("xmlsecurity", errorMessage, type, "warning", node);
        validator.collectInvalidValidationResult("xmlsecurity", false, node);
    }

    /**
     * Prefers the resolved value of the attribute. Otherwise it falls back to the node's text with
     * quotes removed, so action="read" gives read.
     */
    private static String getAttributeValue(TagNode node, String attrName) {
        Node attrNode = node.getNamedAttribute(attrName);
        if (attrNode == null) {
            return null;
        }
        VariableType type = RulesCommon.getVariableReferenceTypeFromNode(attrNode);
        if (type != null && type.getValue() != null) {
            return type.getValue();
        }

        return attrNode.toString().replace("\"", "").replace("'", "").trim();
    }

    /**
     * Matches the bare scope name or a dotted member, ignoring case. url and URL.x match, but urlx
     * does not.
     */
    private static boolean isVulnerableVariableName(String varName) {
        if (varName == null) {
            return false;
        }
        String lowerName = varName.toLowerCase();
        return lowerName.startsWith("url.") || lowerName.startsWith("form.")
                || lowerName.startsWith("cookie.") || lowerName.startsWith("cgi.")
                || lowerName.equals("url") || lowerName.equals("form")
                || lowerName.equals("cookie") || lowerName.equals("cgi");
    }

    /**
     * The type must come from a vulnerable scope and must not be a constant. A function-typed
     * value is vulnerable unless its lowercased function name is in XML_SAFE_FUNCTIONS.
     */
    private static boolean isVulnerableXmlType(VariableType type) {
        if (!RulesCommon.isScopeVulnerable(type)) {
            return false;
        }

        if (RulesCommon.isConstantType(type)) {
            return false;
        }

        if (RulesCommon.isFunctionType(type)) {
            String fn = type.getValue().toLowerCase();
            return !XML_SAFE_FUNCTIONS.contains(fn);
        }

        return true;
    }

    public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
        if (node.getTagName() == null) {
            return;
        }
        String tagname = node.getTagName().toLowerCase();
        List<String> vulnerableAttrs = XmlSecurityRule.TAG_XML_ATTRIBUTES.get(tagname);
        if (vulnerableAttrs == null) {
            return;
        }
        // Identity-based set so each node instance is visited only once.
        Set<Node> visited = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());

        // cfwddx is checked only with action wddx2cfml, and cffeed only with action read. A
        // missing action yields null and returns.
        if ("cfwddx".equalsIgnoreCase(tagname)) {
            String actionVal = XmlSecurityRule.getAttributeValue(node, "action");
            if (!"wddx2cfml".equalsIgnoreCase(actionVal)) {
                return;
            }
        }

        if ("cffeed".equalsIgnoreCase(tagname)) {
            String actionVal = XmlSecurityRule.getAttributeValue(node, "action");
            if (!"read".equalsIgnoreCase(actionVal)) {
                return;
            }
        }

        // Every listed attribute is checked with the XXE message, and all of them share one
        // visited set.
        for (String attr : vulnerableAttrs) {
            Node attrNode = node.getNamedAttribute(attr);
            if (attrNode != null) {
                XmlSecurityRule.validateParam(attrNode, validator, SecurityAnalyzerConstants.XXEINJECTIONMESSAGE, visited);
            }
        }
    }
}
