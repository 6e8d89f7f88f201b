/*
 * Reports template-injection risks where user-controlled input reaches a template path, a
 * component or method name, or an argument of an evaluating function such as evaluate or iif. The
 * tag and function entry points hand each candidate node to findVulnerableType. That method walks
 * down the node and its children, asks RulesCommon for a resolved type, and stops at the first
 * user-controlled one. Each hit is reported under "templateinjection" with a localized message, as
 * an error or, for some function return types, as a warning.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TemplateInjectionRule {

	private static final String MESSAGE_KEY = "TemplateInjection";
	private static final String CFMODULE = "cfmodule";
	private static final String CFINVOKE = "cfinvoke";
	private static final String COMPONENT = "component";
	private static final String METHOD = "method";
	private static final String NAME = "name";
	
	/**
	 * Holds lowercase names only; the function entry point lowercases the call's name before the
	 * lookup.
	 */
	private static final Set<String> TEMPLATE_SINK_FUNCTIONS = new HashSet<String>();
	
	static {
		// Functions that can execute template/script strings
		TEMPLATE_SINK_FUNCTIONS.add("evaluate");
		TEMPLATE_SINK_FUNCTIONS.add("de");
		TEMPLATE_SINK_FUNCTIONS.add("evaluatetemplate");
		TEMPLATE_SINK_FUNCTIONS.add("iif");
		TEMPLATE_SINK_FUNCTIONS.add("setvariable");
	}

	private TemplateInjectionRule() {
	}

	public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		if (node == null || node.getTagName() == null) {
			return;
		}
		String tagName = node.getTagName();
		// Tag names are compared ignoring case. Only the listed attributes of cfmodule, cfinclude
		// and cfinvoke are checked; other tags produce nothing.
		if (CFMODULE.equalsIgnoreCase(tagName)) {
			analyzeAttribute(node.getNamedAttribute("template"), validator);
			analyzeAttribute(node.getNamedAttribute(NAME), validator);
		} else if ("cfinclude".equalsIgnoreCase(tagName)) {
			analyzeAttribute(node.getNamedAttribute("template"), validator);
		} else if (CFINVOKE.equalsIgnoreCase(tagName)) {
			analyzeAttribute(node.getNamedAttribute(COMPONENT), validator);
			analyzeAttribute(node.getNamedAttribute(METHOD), validator);
		}
	}

	public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
		if (node == null || node.getFunctionName() == null) {
			return;
		}
		String funcName = node.getFunctionName().toLowerCase();
		if (!TEMPLATE_SINK_FUNCTIONS.contains(funcName)) {
			return;
		}
		List<Node> children = node.getAllChildren();
		if (children == null || children.isEmpty()) {
			return;
		}
		// Each child is scanned on its own, so a call with two user-controlled arguments yields
		// two reports.
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			VariableType vulnerableType = findVulnerableType(child);
			if (vulnerableType != null) {
				collectTemplateInjectionError(vulnerableType, child, validator);
			}
		}
	}

	private static void analyzeAttribute(Node attribute, CFMLSecurityAnalyzerValidator validator) {
		if (attribute == null) {
			return;
		}
		VariableType type = findVulnerableType(attribute);
		if (type != null) {
			collectTemplateInjectionError(type, attribute, validator);
		}
	}

	/**
	 * Recursively walks an AST node to find expressions
	 * whose resolved type indicates they contain user-controlled input.
	 * Returns the first such VariableType found, or null if none.
	 */
	private static VariableType findVulnerableType(Node node) {
		if (node == null) {
			return null;
		}
		VariableType type = resolveVariableType(node);
		if (isUserControlled(type)) {
			return type;
		}
		// If the node itself resolved to a known non-controlled type, don't recurse
		if (type != null) {
			return null;
		}
		// For nodes that didn't resolve directly, check their children
		if (node instanceof ASTliteral) {
			ASTliteral literal = (ASTliteral) node;
			if (literal.tokens != null) {
				for (Object token : literal.tokens) {
					if (token instanceof Node) {
						VariableType nested = findVulnerableType((Node) token);
						if (nested != null) {
							return nested;
						}
					}
				}
			}
		}
		List<Node> children = node.getAllChildren();
		if (children != null) {
			for (Node child : children) {
				VariableType nested = findVulnerableType(child);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}

	private static VariableType resolveVariableType(Node node) {
		if (node == null) {
			return null;
		}
		try {
			ASTstart root = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
			if (root != null) {
				// When the file root is available, the lookup gets the root and a fresh list on
				// every call; otherwise it falls back to the node-only lookup. Any Throwable
				// yields null, so the node counts as unresolved and its children are still
				// searched.
				return RulesCommon.getVariableReferenceTypeFromNode(node, root, new ArrayList<>());
			}
			return RulesCommon.getVariableReferenceTypeFromNode(node);
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean isUserControlled(VariableType type) {
		return RulesCommon.isUserControlledInput(type);
	}

	private static void collectTemplateInjectionError(VariableType type, Node node,
			CFMLSecurityAnalyzerValidator validator) {
		VariableType resultType = type;
		if (resultType == null) {
			resultType = new VariableType();
			resultType.setType("variablenotfound");
		}
		String message = RB.getString(TemplateInjectionRule.class, MESSAGE_KEY);
		// Function-return types not in the param-dependent built-in list are reported as warnings
		if (RulesCommon.isFunctionType(resultType)
				&& resultType.getValue() != null
				&& !RulesCommon.paramDependentInbuiltMethodsList.contains(resultType.getValue().toLowerCase())) {
			// For example, a function type valued "GetData" is lowercased to "getdata" and, if
			// absent from the list, is reported as a warning. Any non-function type, or a null
			// value, goes to the error branch.
			validator.collectValidationResult("templateinjection", message,
					resultType, "warning", node);
		} else {
			validator.collectValidationResult("templateinjection", message,
					resultType, "error", node);
		}
	}

}
