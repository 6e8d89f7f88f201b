package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTcffunction;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTfunctionDefinition;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.util.RB;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Detects use of variables without explicit scope prefixes in CFML code.
 *
 * Detects:
 *   - Unscoped variable reads in CFML code outside of functions
 *   - Unscoped cfparam usage
 *
 * Does NOT flag:
 *   - Variables with explicit scope prefixes (variables., local., arguments., etc.)
 *   - Variables inside functions (implicitly local — safe pattern)
 *   - Variables assigned unscoped in the same file
 */
public class UnscopedVariableRule {

	private static final String MESSAGE_KEY = "UnscopedVariable";

	// Known CFML scope prefixes (lowercase for case-insensitive matching)
	private static final Set<String> KNOWN_SCOPE_PREFIXES = new HashSet<String>();
	static {
		KNOWN_SCOPE_PREFIXES.add("variables.");
		KNOWN_SCOPE_PREFIXES.add("local.");
		KNOWN_SCOPE_PREFIXES.add("url.");
		KNOWN_SCOPE_PREFIXES.add("form.");
		KNOWN_SCOPE_PREFIXES.add("cookie.");
		KNOWN_SCOPE_PREFIXES.add("cgi.");
		KNOWN_SCOPE_PREFIXES.add("session.");
		KNOWN_SCOPE_PREFIXES.add("application.");
		KNOWN_SCOPE_PREFIXES.add("server.");
		KNOWN_SCOPE_PREFIXES.add("request.");
		KNOWN_SCOPE_PREFIXES.add("arguments.");
		KNOWN_SCOPE_PREFIXES.add("this.");
		KNOWN_SCOPE_PREFIXES.add("caller.");
		KNOWN_SCOPE_PREFIXES.add("client.");
		KNOWN_SCOPE_PREFIXES.add("flash.");
		KNOWN_SCOPE_PREFIXES.add("thistag.");
		KNOWN_SCOPE_PREFIXES.add("thread.");
		KNOWN_SCOPE_PREFIXES.add("cfcatch.");
		KNOWN_SCOPE_PREFIXES.add("cffile.");
		KNOWN_SCOPE_PREFIXES.add("cfhttp.");
		KNOWN_SCOPE_PREFIXES.add("super.");
	}

	// cfparam types that suppress the unscoped warning
	private static final Set<String> SAFE_CFPARAM_TYPES;
	static {
		// The cfparam type is lowercased before the lookup, so only lowercase entries in
		// PARAM_TYPES_ALLOWED can suppress a warning.
		SAFE_CFPARAM_TYPES = new HashSet<String>(
			Arrays.asList(SecurityAnalyzerConstants.PARAM_TYPES_ALLOWED)
		);
	}

	// Known scope names (uppercase) — these are NOT unscoped variable references
	private static final Set<String> KNOWN_SCOPE_NAMES;
	static {
		// Compared against codegen variable names, which must be uppercase for these entries to
		// match. These names are also kept out of the page assignment set. The last three have no
		// counterpart in KNOWN_SCOPE_PREFIXES, so a cfparam named "attributes.x" is not treated as
		// scoped.
		KNOWN_SCOPE_NAMES = new HashSet<String>();
		KNOWN_SCOPE_NAMES.add("VARIABLES");
		KNOWN_SCOPE_NAMES.add("LOCAL");
		KNOWN_SCOPE_NAMES.add("URL");
		KNOWN_SCOPE_NAMES.add("FORM");
		KNOWN_SCOPE_NAMES.add("COOKIE");
		KNOWN_SCOPE_NAMES.add("CGI");
		KNOWN_SCOPE_NAMES.add("SESSION");
		KNOWN_SCOPE_NAMES.add("APPLICATION");
		KNOWN_SCOPE_NAMES.add("SERVER");
		KNOWN_SCOPE_NAMES.add("REQUEST");
		KNOWN_SCOPE_NAMES.add("ARGUMENTS");
		KNOWN_SCOPE_NAMES.add("THIS");
		KNOWN_SCOPE_NAMES.add("CALLER");
		KNOWN_SCOPE_NAMES.add("CLIENT");
		KNOWN_SCOPE_NAMES.add("FLASH");
		KNOWN_SCOPE_NAMES.add("THISTAG");
		KNOWN_SCOPE_NAMES.add("THREAD");
		KNOWN_SCOPE_NAMES.add("CFCATCH");
		KNOWN_SCOPE_NAMES.add("CFFILE");
		KNOWN_SCOPE_NAMES.add("CFHTTP");
		KNOWN_SCOPE_NAMES.add("SUPER");
		// Implicit scopes
		KNOWN_SCOPE_NAMES.add("ATTRIBUTES");
		KNOWN_SCOPE_NAMES.add("HTTP");
		KNOWN_SCOPE_NAMES.add("FILE");
	}

	private UnscopedVariableRule() {
	}

	// =========================================================================
	// Per-file cache: collect assigned vars once per file, reuse across nodes
	// =========================================================================

	// Track which root node we last scanned for — reset cache when it changes
	private static final ThreadLocal<ASTstart> lastScannedRoot = new ThreadLocal<ASTstart>();
	private static final ThreadLocal<Set<String>> pageAssignedVarsCache = new ThreadLocal<Set<String>>();

	/**
	 * Clear the per-file cache.
	 */
	public static void clearCache() {
		// Must run on the thread that filled the cache. Clearing both entries forces a full rescan
		// on the next lookup.
		pageAssignedVarsCache.remove();
		lastScannedRoot.remove();
	}

	// =========================================================================
	// Entry points
	// =========================================================================

	/**
	 * Check cfparam tags for unscoped names.
	 */
	public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		if (node == null || node.getTagName() == null) return;

		String tagName = node.getTagName().toLowerCase();

		if ("cfparam".equals(tagName)) {
			validateCfparam(node, validator);
		}
	}

	/**
	 * Check for unscoped variable references in CFML code.
	 * Only flags simple variable references that:
	 *   - Are not l-values (assignments)
	 *   - Are not inside a function body (implicitly local)
	 *   - Are not inside a query loop
	 *   - Have a non-empty codegen name
	 *   - Are not known scope names themselves (VARIABLES, LOCAL, etc.)
	 *   - Are not assigned in the same file
	 */
	public static void validate(ASTsimpleVariableReference node, CFMLSecurityAnalyzerValidator validator) {
		// Cheap parent-chain checks run first and the page scan runs last, since the first lookup
		// for each file walks the whole tree.
		if (node == null) return;

		// Skip l-values (assignments)
		if (node.isLval()) return;

		// Skip if inside a function (function-local variables are implicitly scoped)
		if (isInsideFunction(node)) return;

		// Skip variables inside query loops (cfoutput query=, cfloop query=) — these
		// are often query column references auto-scoped by ColdFusion, not unscoped
		// variable leaks
		if (isInsideQueryLoop(node)) return;

		// Skip references without a codegen name
		String varName = node.getCodegenVariableName();
		if (varName == null || varName.isEmpty()) {
			return;
		}

		// Skip known scope names — these aren't unscoped variable references
		if (KNOWN_SCOPE_NAMES.contains(varName) || isScopedVariable(varName)) return;

		// Skip if the variable is assigned anywhere in the same file
		// (page-level procedural includes: variable assigned then used)
		if (getPageAssignedVars().contains(varName)) return;

		// Reported under the reference's variable name; the codegen name is used only for
		// matching.
		collectUnscopedWarning(node.getVariableName(), node, validator);
	}

	/**
	 * Validate a cfparam tag for unscoped usage.
	 */
	private static void validateCfparam(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		// Skip if inside a function
		if (isInsideFunction(node)) return;

		Node nameAttr = node.getNamedAttribute("name");
		if (nameAttr == null) return;

		// Get variable name from the name attribute
		String paramName = extractLiteralValue(nameAttr);
		// A name with no readable literal value is not reported.
		if (paramName == null || paramName.isEmpty()) return;

		// Skip if variable has explicit scope
		if (isScopedVariable(paramName)) return;

		// A type attribute from the allowed type list suppresses the warning
		Node typeAttr = node.getNamedAttribute("type");
		if (typeAttr != null) {
			String typeValue = extractLiteralValue(typeAttr);
			// Only a literal type value can suppress the warning.
			if (typeValue != null && SAFE_CFPARAM_TYPES.contains(typeValue.toLowerCase())) {
				return;
			}
		}

		collectUnscopedWarning(paramName, node, validator);
	}

	// =========================================================================
	// Helpers
	// =========================================================================

	/**
	 * Extract the literal string value from an AST node.
	 * Handles cases where the value is a string literal or a Node with children.
	 */
	@SuppressWarnings("unchecked")
	private static String extractLiteralValue(Node attr) {
		// Order of preference: a String first token, then the start token image, then the first
		// child that yields a value, searched depth first. An ASTliteral with a start token image
		// never reaches the child search.
		if (attr == null) return null;

		// Try direct ASTliteral first
		if (attr instanceof ASTliteral) {
			Vector<Object> tokens = ((ASTliteral) attr).tokens;
			if (tokens != null && tokens.size() > 0) {
				Object first = tokens.get(0);
				if (first instanceof String) {
					return (String) first;
				}
			}
			// Try start token image as fallback
			if (attr.getStartToken() != null && attr.getStartToken().image != null) {
				return attr.getStartToken().image;
			}
		}

		// Search children for literal values
		List<Node> children = attr.getAllChildren();
		if (children != null) {
			for (Node child : children) {
				String val = extractLiteralValue(child);
				if (val != null) return val;
			}
		}

		return null;
	}

	/**
	 * Get the set of uppercase variable names assigned anywhere in the same file.
	 * Only top-level (page-script) assignments are collected — variables assigned inside
	 * functions are local to that function and should NOT suppress unscoped variable
	 * warnings elsewhere in the page.
	 * Cached per-file to avoid re-scanning on every variable reference node.
	 */
	private static Set<String> getPageAssignedVars() {
		ASTstart currentRoot = CFMLSecurityAnalyzerValidator.getCurrentFileRoot();
		if (currentRoot == null) {
			return Collections.emptySet();
		}

		// Check if cache is for the same file
		if (currentRoot != lastScannedRoot.get()) {
			// Built once per root; later references in the same file on the same thread reuse the
			// set.
			Set<String> vars = new HashSet<String>();
			collectPageLevelAssignments(currentRoot, vars);
			pageAssignedVarsCache.set(vars);
			lastScannedRoot.set(currentRoot);
		}

		Set<String> result = pageAssignedVarsCache.get();
		// Falls back to an empty set if the cache holds nothing.
		return (result != null) ? result : Collections.emptySet();
	}

	/**
	 * Walk the AST collecting variable names from assignments that occur at page-script
	 * level only. Skips over function bodies (cffunction, function definitions) so their
	 * local assignments don't suppress warnings elsewhere in the page.
	 */
	private static void collectPageLevelAssignments(Node node, Set<String> vars) {
		if (node == null) return;

		// Skip function bodies — assignments inside functions are local/scoped and
		// should not count as procedural page-level assignments
		if (node instanceof ASTcffunction || node instanceof ASTfunctionDefinition) {
			return;
		}

		// Check for cfscript assignments (var x = ..., x = ...)
		if (node instanceof ASTcfscriptStatement) {
			Node lval = node.getNamedAttribute("LVAL");
			if (lval instanceof ASTsimpleVariableReference) {
				String name = ((ASTsimpleVariableReference) lval).getCodegenVariableName();
				// Codegen names are stored uppercase, the same form validate() looks up.
				if (!KNOWN_SCOPE_NAMES.contains(name)) {
					vars.add(name);
				}
			}
			else if (lval instanceof ASTstructureReference) {
				// variables.dto = ... → adds "DTO"
				ASTstructureReference structRef = (ASTstructureReference) lval;
				Node stem = structRef.getStem();
				if (stem instanceof ASTsimpleVariableReference) {
					String stemName = ((ASTsimpleVariableReference) stem).getCodegenVariableName();
					// Only the variables scope counts; an assignment like session.dto = ... adds
					// nothing.
					if ("VARIABLES".equals(stemName)) {
						String[] keys = structRef.getStructureKeys();
						if (keys != null && keys.length > 0) {
							// Only the first key is taken, uppercased to match codegen names.
							vars.add(keys[0].toUpperCase());
						}
					}
				}
			}
		}

		// Check for cfml assignments
		if (node instanceof TagNode) {
			TagNode tag = (TagNode) node;
			String tagName = tag.getTagName();
			if (tagName != null) {
				String lower = tagName.toLowerCase();

				// cfparam name="var" — the name defines the variable being set
				// (with or without default value, the variable is established)
				if ("cfparam".equals(lower)) {
					addTagAttrVar(tag, "name", vars);
				}

				// cfquery name="var"
				if ("cfquery".equals(lower)) {
					addTagAttrVar(tag, "name", vars);
				}

				// cfdirectory name="var"
				if ("cfdirectory".equals(lower)) {
					addTagAttrVar(tag, "name", vars);
				}

				// cfldap name="var", cfpop name="var"
				if ("cfldap".equals(lower) || "cfpop".equals(lower)) {
					addTagAttrVar(tag, "name", vars);
				}

				// cfsavecontent variable="var"
				if ("cfsavecontent".equals(lower)) {
					addTagAttrVar(tag, "variable", vars);
				}

				// cffile action="read" variable="var"
				if ("cffile".equals(lower)) {
					addTagAttrVar(tag, "variable", vars);
				}

				// cfhttp result="var"
				if ("cfhttp".equals(lower)) {
					addTagAttrVar(tag, "result", vars);
				}

				// cfftp result="var"
				if ("cfftp".equals(lower)) {
					addTagAttrVar(tag, "result", vars);
				}

				// cfinvoke result="var"
				if ("cfinvoke".equals(lower)) {
					addTagAttrVar(tag, "result", vars);
				}

				// cfloop index="var"
				if ("cfloop".equals(lower)) {
					addTagAttrVar(tag, "index", vars);
					// cfloop item="var" (for collections)
					addTagAttrVar(tag, "item", vars);
				}

				// Custom tag attributes: var attribute in custom tags
				if (tagName.contains(":") || lower.startsWith("cf_")) {
					addTagAttrVar(tag, "var", vars);
				}
			}
		}

		// Recurse into children (but NOT into function bodies — handled above)
		List<Node> children = node.getAllChildren();
		if (children != null) {
			for (Node child : children) {
				collectPageLevelAssignments(child, vars);
			}
		}
	}

	/**
	 * Extract a variable name from a tag attribute and add it to the set.
	 */
	private static void addTagAttrVar(TagNode tag, String attrName, Set<String> vars) {
		Node attr = tag.getNamedAttribute(attrName);
		if (attr == null) return;
		String val = extractLiteralValue(attr);
		if (val != null && !val.isEmpty()) {
			// Uppercased so that matching against codegen names ignores case. Dotted names in
			// other scopes, such as "session.x", are left out, while "variables.a.b" adds "A.B".
			String upper = val.toUpperCase();
			// Strip the VARIABLES. prefix so the bare name matches
			// codegen variable names (e.g. "VARIABLES.dto" → "DTO")
			if (upper.startsWith("VARIABLES.")) {
				vars.add(upper.substring("VARIABLES.".length()));
			} else if (!upper.contains(".")) {
				vars.add(upper);
			}
		}
	}

	/**
	 * Check if a variable name has an explicit scope prefix.
	 */
	private static boolean isScopedVariable(String varName) {
		// A null name counts as scoped, so callers never warn on it.
		if (varName == null) return true; // null = treat as safe
		String lower = varName.toLowerCase();
		for (String prefix : KNOWN_SCOPE_PREFIXES) {
			if (lower.startsWith(prefix)) return true;
		}
		return false;
	}

	/**
	 * Check if the given AST node is inside a function body.
	 * Variables inside functions without scope prefixes are implicitly local.
	 */
	private static boolean isInsideFunction(Node node) {
		// The walk starts at the parent, so a function node itself does not count as being inside
		// a function.
		Node parent = node.jjtGetParent();
		while (parent != null) {
			if (parent instanceof ASTcffunction || parent instanceof ASTfunctionDefinition) {
				return true;
			}
			parent = parent.jjtGetParent();
		}
		return false;
	}

	/**
	 * Check if the given AST node is inside a cfoutput or cfloop tag that iterates over
	 * a query result. When a variable is used inside a query loop, ColdFusion auto-scopes
	 * it to the query result, so it's not a true unscoped variable leak.
	 * The check walks up the parent chain looking for a cfoutput or cfloop TagNode
	 * that has a query= attribute.
	 */
	private static boolean isInsideQueryLoop(Node node) {
		Node parent = node.jjtGetParent();
		while (parent != null) {
			if (parent instanceof TagNode) {
				TagNode tag = (TagNode) parent;
				String tagName = tag.getTagName();
				if (tagName != null) {
					String lower = tagName.toLowerCase();
					// Any query attribute counts, whatever its value. A cfoutput or cfloop without
					// one does not stop the walk; ancestors above it are still checked.
					if ("cfoutput".equals(lower) ||
						"cfloop".equals(lower)) {
						// Check if this tag has a query= attribute
						Node queryAttr = tag.getNamedAttribute("query");
						if (queryAttr != null) {
							return true;
						}
					}
				}
			}
			parent = parent.jjtGetParent();
		}
		return false;
	}

	/**
	 * Collect an unscoped variable warning.
	 */
	private static void collectUnscopedWarning(String varName, Node node,
			CFMLSecurityAnalyzerValidator validator) {
		VariableType type = new VariableType();
		type.setType("variablenotfound");
		type.setValue(varName);

		String message = RB.getString(UnscopedVariableRule.class, MESSAGE_KEY);

		// Always a warning, never an error, with the variable name carried as the type value.
		validator.collectValidationResult(
			"unscopedvariable",
			message,
			type,
			"warning",
			node
		);
	}
}
