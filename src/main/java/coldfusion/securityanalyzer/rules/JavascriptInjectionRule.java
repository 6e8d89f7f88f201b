package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stateless set of static checks for JavaScript injection in CFML tags, writeOutput calls and
 * PCDATA. Each finding is recorded under the "javascriptinjection" rule key.
 */
public class JavascriptInjectionRule {

	/**
	 * Pattern to detect HTML tags with event handler attributes.
	 * \2 back-references the opening quote.
	 * Captures attribute name (group 1) and attribute value (group 3).
	 */
	private static final Pattern HTML_TAG_WITH_EVENT_HANDLER = Pattern.compile(
        "(?:<[^>]+?|\\G(?<!^)[^>]*?)\\s+(onclick|onerror|onload|onmouseover|onchange|onsubmit|onfocus|onblur|href)\\s*=\\s*([\"'])((?:(?!\\2).)*)\\2",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

	/**
	 * Pattern for partial/unclosed HTML tags with event handlers at the end of pcdata.
	 * Detects an unclosed tag whose quoted attribute value is still open at the end of the string
	 * (e.g., <div onclick="alert(&amp; followed by a #variable#).
	 */
	private static final Pattern PARTIAL_EVENT_HANDLER_PATTERN = Pattern.compile(
		"<[^>]*\\s+(onclick|onerror|onload|onmouseover|onchange|onsubmit|onfocus|onblur|href)\\s*=\\s*(?:\"[^\"]*|'[^']*)$",
		Pattern.CASE_INSENSITIVE
	);
	/**
	 * Set of dangerous patterns related to prototype pollution
	 */
	private static final Set<String> PROTOTYPE_POLLUTION_PATTERNS = new HashSet<>();
	static {
		PROTOTYPE_POLLUTION_PATTERNS.add("__proto__");
		PROTOTYPE_POLLUTION_PATTERNS.add("constructor.prototype");
		PROTOTYPE_POLLUTION_PATTERNS.add("object.prototype");
		PROTOTYPE_POLLUTION_PATTERNS.add("array.prototype");
		PROTOTYPE_POLLUTION_PATTERNS.add("function.prototype");
	}

	/**
	 * Set of dangerous location APIs for open redirect detection
	 */
	private static final Set<String> DANGEROUS_LOCATION_APIS = new HashSet<>();
	static {
		DANGEROUS_LOCATION_APIS.add("window.location");
		DANGEROUS_LOCATION_APIS.add("location.href");
		DANGEROUS_LOCATION_APIS.add("location.replace");
		DANGEROUS_LOCATION_APIS.add("location.assign");
		DANGEROUS_LOCATION_APIS.add("document.location");
		DANGEROUS_LOCATION_APIS.add("location.hash");
	}

	/**
	 * Set of dangerous storage APIs
	 */
	private static final Set<String> DANGEROUS_STORAGE_APIS = new HashSet<>();
	static {
		DANGEROUS_STORAGE_APIS.add("localstorage.setitem");
		DANGEROUS_STORAGE_APIS.add("sessionstorage.setitem");
		DANGEROUS_STORAGE_APIS.add("document.cookie");
	}

	/**
	 * Angular template syntax pattern
	 */
	private static final Pattern ANGULAR_PATTERN = Pattern.compile("\\{\\{.*\\}\\}", Pattern.CASE_INSENSITIVE);

	/**
	 * Vue template syntax pattern
	 */
	private static final Pattern VUE_PATTERN = Pattern.compile("\\{\\{.*\\}\\}", Pattern.CASE_INSENSITIVE);

	/**
	 * Angular directive pattern
	 */
	private static final Pattern NG_DIRECTIVE_PATTERN = Pattern.compile("\\bng-[a-z-]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Vue directive pattern
	 */
	private static final Pattern V_DIRECTIVE_PATTERN = Pattern.compile("\\bv-[a-z-]+", Pattern.CASE_INSENSITIVE);

	/**
	 * Pre-compiled ReDoS pattern to avoid per-call Pattern.compile()
	 */
	private static final Pattern REDOS_PATTERN = Pattern.compile("(a\\+\\+)|(\\(a\\+\\+\\))|(\\(a\\*\\)\\*)|(new\\s+RegExp)|(RegExp\\s*\\()", Pattern.CASE_INSENSITIVE);

	/**
	 * Pre-compiled user input pattern
	 */
	private static final Pattern USER_INPUT_PATTERN = Pattern.compile("#\\s*(url|form|cookie|cgi)\\s*\\.\\s*[a-zA-Z0-9_\\[\\]'\".]+\\s*#", Pattern.CASE_INSENSITIVE);

	/**
	 * Set of dangerous object manipulation methods
	 */
	private static final Set<String> DANGEROUS_OBJECT_METHODS = new HashSet<>();
	static {
		DANGEROUS_OBJECT_METHODS.add("object.assign");
		DANGEROUS_OBJECT_METHODS.add("object.defineproperty");
		DANGEROUS_OBJECT_METHODS.add("reflect.set");
		DANGEROUS_OBJECT_METHODS.add("json.parse");
	}

	/**
	 * Compared against the lowercased attribute value, so the entries must stay lowercase.
	 */
	private static final String[] ALLOWED_ENCODE_VALUES = { "url", "css", "javascript", "xml", "html", "htmlattribute", "xmlattribute", "ldap", "xpath", "dn" };

	/**
	 * Returns true if the tag's encodefor attribute is a literal naming one of
	 * ALLOWED_ENCODE_VALUES, or is any variable reference. It also returns true for a struct whose
	 * "type" or "encodefor" key holds such a literal or a variable. Any exception is swallowed and
	 * counts as not encoded.
	 */
	private static boolean checkEncodeFor(Node node) {
		boolean encodeFor = false;
		try {
			Node encodeForNode = node.getNamedAttribute("encodefor");
			if (encodeForNode != null) {
				if (encodeForNode instanceof ASTliteral) {
					// Only the first token of the literal is read. A literal with more tokens is
					// judged by its first one.
					Object val = ((ASTliteral) encodeForNode).tokens.get(0);
					if (val instanceof String && Arrays.asList(ALLOWED_ENCODE_VALUES).contains(((String) val).toLowerCase())) {
						encodeFor = true;
					}
				} else if (encodeForNode instanceof ASTsimpleVariableReference) {
					// Any variable reference is accepted without looking at its value.
					encodeFor = true;
				} else if (encodeForNode instanceof ASTStructInitializer) {
					ASTStructInitializer struct = (ASTStructInitializer) encodeForNode;
					Map map = struct.getInitializers();
					for (Object key : map.keySet()) {
						if (key instanceof Token) {
							String k = ((Token) key).image;
							if (k.equalsIgnoreCase("type") || k.equalsIgnoreCase("encodefor")) {
								Object val = map.get(key);
								if (val instanceof ASTliteral) {
									Object litVal = ((ASTliteral) val).tokens.get(0);
									if (litVal instanceof String && Arrays.asList(ALLOWED_ENCODE_VALUES).contains(((String) litVal).toLowerCase())) {
										encodeFor = true;
									}
								} else if (val instanceof ASTsimpleVariableReference) {
									encodeFor = true;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return encodeFor;
	}

	/**
	 * Set of safe cfparam types
	 */
	private static final Set<String> SAFE_CFPARAM_TYPES = new HashSet<>();
	static {
		// Lowercased once here, so that isSafeCfparamType can match lowercased type names.
		for (String t : SecurityAnalyzerConstants.PARAM_TYPES_ALLOWED) {
			SAFE_CFPARAM_TYPES.add(t.toLowerCase());
		}
	}

	/**
	 * Additional safe functions beyond SecurityAnalyzerConstants.XSSENCODEFUNCTIONS
	 */
	private static final Set<String> ADDITIONAL_SAFE_FUNCTIONS = new HashSet<>();
	static {
		ADDITIONAL_SAFE_FUNCTIONS.add("jsstringformat");
		ADDITIONAL_SAFE_FUNCTIONS.add("val");
		ADDITIONAL_SAFE_FUNCTIONS.add("int");
		ADDITIONAL_SAFE_FUNCTIONS.add("isnumeric");
		ADDITIONAL_SAFE_FUNCTIONS.add("numberformat");
		ADDITIONAL_SAFE_FUNCTIONS.add("decimalformat");
		ADDITIONAL_SAFE_FUNCTIONS.add("getcsrftoken");
		ADDITIONAL_SAFE_FUNCTIONS.add("xmlformat");
		ADDITIONAL_SAFE_FUNCTIONS.add("htmleditformat");
		ADDITIONAL_SAFE_FUNCTIONS.add("urlencodedformat");
	}

	/**
	 * Dangerous CGI variables that should still be flagged (can be manipulated by user)
	 */
	private static final Set<String> DANGEROUS_CGI_VARIABLES = new HashSet<>();
	static {
		DANGEROUS_CGI_VARIABLES.add("cgi.query_string");
		DANGEROUS_CGI_VARIABLES.add("cgi.http_referer");
		DANGEROUS_CGI_VARIABLES.add("cgi.http_cookie");
		DANGEROUS_CGI_VARIABLES.add("cgi.path_info");
		DANGEROUS_CGI_VARIABLES.add("cgi.path_translated");
		DANGEROUS_CGI_VARIABLES.add("cgi.http_user_agent");
		DANGEROUS_CGI_VARIABLES.add("cgi.content_type");
		DANGEROUS_CGI_VARIABLES.add("cgi.http_host");
		DANGEROUS_CGI_VARIABLES.add("cgi.request_uri");
	}

	/**
	 * Check if a variable's type is a safe cfparam type (number, date, etc.)
	 */
	private static boolean isSafeCfparamType(VariableType type) {
		// A missing type or type name is never treated as safe.
		if (type != null && type.getType() != null) {
			return SAFE_CFPARAM_TYPES.contains(type.getType().toLowerCase());
		}
		return false;
	}

	/**
	 * Check if the given tag node is nested inside another script tag.
	 */
	private static boolean isChildOfOtherScriptTag(TagNode node){
		// This walk has no depth limit and stops at the document root (ASTstart).
		Node parent = node.jjtGetParent();
		while (parent != null && !(parent instanceof ASTstart)) {
			if (parent instanceof TagNode) {
				String parentTag = ((TagNode) parent).getTagName();
				if (parentTag != null && "script".equalsIgnoreCase(parentTag)) {
					return true;
				}
			}
			parent = parent.jjtGetParent();
		}
		return false;
	}

	/**
	 * Validates a TagNode for JavaScript Injection
	 *
	 * @param node The TagNode to validate
	 * @param validator The validator to collect results
	 */
	public static void validate(TagNode node, CFMLSecurityAnalyzerValidator validator) {
		// Nodes without a tag name are ignored.
		if (node == null || node.getTagName() == null) return;

		String tagname = node.getTagName().toLowerCase();
		if ("script".equalsIgnoreCase(tagname)) {
			// Skip <script> tags nested inside other <script> tags to avoid double-flagging.
			if(isChildOfOtherScriptTag(node))
				return;

			// This return leaves the whole method, so a script tag with an accepted encodefor also
			// skips the event-handler, href, src and action checks below. The same is true for a
			// nested script at the early return above.
			if (checkEncodeFor(node)) {
				return;
			}

			_validateJavaScriptInjection(node, validator);
		}

		// Check for dangerous JavaScript event handlers
		Node onclickAttr = node.getNamedAttribute("onclick");
        Node onerrorAttr = node.getNamedAttribute("onerror");
        Node onloadAttr = node.getNamedAttribute("onload");
        Node onmouseoverAttr = node.getNamedAttribute("onmouseover");
        Node onchangeAttr = node.getNamedAttribute("onchange");
        Node onsubmitAttr = node.getNamedAttribute("onsubmit");
        Node onfocusAttr = node.getNamedAttribute("onfocus");
        Node onblurAttr = node.getNamedAttribute("onblur");

		// Each event-handler attribute is checked separately, so one tag can produce several
		// reports.
		if (onclickAttr != null) {
			_validateAttributeForJavaScriptInjection(onclickAttr, validator);
		}
		if (onerrorAttr != null) {
			_validateAttributeForJavaScriptInjection(onerrorAttr, validator);
		}
		if (onloadAttr != null) {
			_validateAttributeForJavaScriptInjection(onloadAttr, validator);
		}
		if (onmouseoverAttr != null) {
			_validateAttributeForJavaScriptInjection(onmouseoverAttr, validator);
        }
        if (onchangeAttr != null) {
			_validateAttributeForJavaScriptInjection(onchangeAttr, validator);
        }
        if (onsubmitAttr != null) {
			_validateAttributeForJavaScriptInjection(onsubmitAttr, validator);
        }
        if (onfocusAttr != null) {
			_validateAttributeForJavaScriptInjection(onfocusAttr, validator);
        }
        if (onblurAttr != null) {
			_validateAttributeForJavaScriptInjection(onblurAttr, validator);
		}
		// src and action are checked as well, even though they are not in the event-handler
		// patterns used for PCDATA.
		Node hrefAttr = node.getNamedAttribute("href");
		Node srcAttr = node.getNamedAttribute("src");
		Node actionAttr = node.getNamedAttribute("action");
		if (hrefAttr != null) {
			_validateAttributeForJavaScriptInjection(hrefAttr, validator);
		}
		if (srcAttr != null) {
			_validateAttributeForJavaScriptInjection(srcAttr, validator);
		}
		if (actionAttr != null) {
			_validateAttributeForJavaScriptInjection(actionAttr, validator);
		}
	}

	/**
	 * Validates an ASTfuncparams node for JavaScript Injection
	 *
	 * @param node The ASTfuncparams node to validate
	 * @param validator The validator to collect results
	 */
	public static void validate(ASTfuncparams node, CFMLSecurityAnalyzerValidator validator) {
        if (node == null || node.getFunctionName() == null) return;

		String funcName = node.getFunctionName().toLowerCase();

		// Only writeOutput calls are examined. A child is reported only when it holds a vulnerable
		// variable and its extracted text also contains a script-like pattern.
		if ("writeoutput".equals(funcName)) {
			List<Node> children = node.getAllChildren();
			if (children != null && !children.isEmpty()) {
				for (Node child : children) {
					// Check if this child contains a vulnerable variable
					VariableType vulnerableType = _findVulnerableType(child);
					if (vulnerableType != null) {
						// Check if the content being written includes JS injection patterns
						String content = _extractContentFromNode(child);
						if (content != null && _containsJavaScriptPattern(content)) {
							// This is JS injection in writeoutput
							_collectJavaScriptInjectionError(vulnerableType, child, validator);
						}
					}
				}
			}
        }
    }

    /**
     * Validates HTML attribute content for JavaScript injection vulnerabilities.
     * Detects variables directly and wrapped in scopes.
     *
     * @param attribute The attribute Node to validate
     * @param validator The validator to collect results
     */
    private static void _validateAttributeForJavaScriptInjection(Node attribute, CFMLSecurityAnalyzerValidator validator) {
        if (attribute == null) return;

        // The extracted content shows each variable only as "#". The regex below can therefore
        // match only user-input references written out in the literal text itself.
        String content = _extractContentFromNode(attribute);
        VariableType vulnerableType = _findVulnerableType(attribute);

        // A typed vulnerable variable is reported first and ends the check, so one attribute
        // yields at most one report.
        if (vulnerableType != null) {
            _collectJavaScriptInjectionError(vulnerableType, attribute, validator);
            return;
        }

        // If user input is directly added without typing (e.g., #url.id#)
        if (content != null && !content.isEmpty()) {
            Matcher matcher = USER_INPUT_PATTERN.matcher(content);
            if (matcher.find()) {
                String match = matcher.group();
                String varName = match.replaceAll("#", "").trim();

                if (!_isIgnoredVariable(varName)) {
                    VariableType type = _createVulnerableVariableType(varName);
                    _reportVulnerability(type, attribute, validator);
                    return;
                }
            }
        }

        // If variable is inside JS event/context, flag it
        if (content != null && _containsJavaScriptPattern(content)) {

            // Past the first two checks, a report needs a script-like pattern together with either
            // an open-redirect API or a javascript: scheme.
            String lowerContent = content.toLowerCase();

            if (_containsOpenRedirect(content) || lowerContent.contains("javascript:")) {
                _reportVulnerability(null, attribute, validator);
            }
        }
    }



	/**
	 * Finds a variable reference node and checks its type.
	 * A variable is vulnerable to JavaScript injection if it matches XSS vulnerability criteria.
	 * @param node The node to search for variable references
	 * @return The VariableType if it's vulnerable, null otherwise
	 */
	private static VariableType _findVulnerableType(Node node) {
		if (node == null) return null;

		// Checks run in this order: encode-function wrappers, then ignored CGI names and the
		// local./variables. scopes, then missing type, constants and safe cfparam types. A name
		// that is dropped early never reaches the scope test below.
		if (node instanceof ASTevalcfoutput) {
			VariableType type = RulesCommon.getVariableReferenceTypeFromNode(node);
			String varName = RulesCommon.getVariableReferenceNameFromNode(node);

			// Safe encode functions - don't flag variables wrapped inside them
			if (_isSafeEncodeFunction(type, node, varName)) {
				return null;
			}


			boolean hasVulnerableScope = false;
			if (varName != null) {
				String lowerVarName = varName.toLowerCase();
				hasVulnerableScope = lowerVarName.startsWith("url.") ||
									  lowerVarName.startsWith("form.") ||
									  lowerVarName.startsWith("cookie.") ||
									  lowerVarName.startsWith("cgi.") ||
									  lowerVarName.startsWith("cgi[") ||
									  lowerVarName.equals("cgi.query_string");
			}

			if (_isIgnoredVariable(varName) || _isSafeScope(varName)) {
				return null;
			}

			// Without type information, only the url., form. and cookie. prefixes yield a
			// synthetic "variablenotfound" type. An untyped cgi. name returns null.
			if (type == null) {
				if (_hasVulnerablePrefix(varName)) {
					type = new VariableType();
					type.setType("variablenotfound");
					return type;
				}
				return null;
			}
			if ("constant".equals(type.getType())) {
				return null;
			}

			// Skip variables typed as safe cfparam types (e.g., numeric, date)
			if (isSafeCfparamType(type)) {
				return null;
			}

			// CGI names that are not in DANGEROUS_CGI_VARIABLES have already returned null at the
			// ignore check, so only the listed ones can get here by scope alone.
			if (RulesCommon.isVulnerableXssType(type, node) || hasVulnerableScope ||
				"vulnerable".equals(type.getType())) {
				return type;
			}
		}

		// An ASTevalcfoutput that was not judged vulnerable falls through to this search. The
		// first vulnerable match in depth-first order wins.
		if (node instanceof ASTliteral) {
			ASTliteral literal = (ASTliteral) node;
			if (literal.tokens != null) {
				for (Object token : literal.tokens) {
					if (token instanceof Node) {
						VariableType nested = _findVulnerableType((Node) token);
						if (nested != null) return nested;
					}
				}
			}
		}

		List<Node> children = node.getAllChildren();
		if (children != null) {
			for (Node child : children) {
				VariableType nested = _findVulnerableType(child);
				if (nested != null) return nested;
			}
		}

		return null;
	}

	/**
	 * Checks if the encode function is a safe encode function for JavaScript context.
	 * Checks both function name and type value (e.g., encodeForHTML, encodeHTML, etc.)
	 */
	private static boolean _isSafeEncodeFunction(VariableType type, Node node, String varName) {
		// 1) Check function name/value against known safe encode functions
		if (varName != null) {
			// Every lookup uses the lowercased name, so a set entry matches only if it is stored
			// in lowercase.
			String lowerName = varName.toLowerCase();
			if (SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(lowerName) || ADDITIONAL_SAFE_FUNCTIONS.contains(lowerName)) {
				return true;
			}
		}

		// 2) Check the type value
		if (type != null && type.getValue() != null) {
			String lowerValue = type.getValue().toLowerCase();
			if (SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(lowerValue) || ADDITIONAL_SAFE_FUNCTIONS.contains(lowerValue)) {
				return true;
			}
		}

		// 3) Check node's children for function names
		if (node != null) {
			// The search goes down exactly two levels, to children and grandchildren. An encode
			// call nested deeper is not recognised.
			List<Node> children = node.getAllChildren();
			if (children != null) {
				for (Node child : children) {
					if (child instanceof ASTfuncparams) {
						String funcName = ((ASTfuncparams) child).getFunctionName();
						if (funcName != null) {
							String lowerFunc = funcName.toLowerCase();
							if (SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(lowerFunc) || ADDITIONAL_SAFE_FUNCTIONS.contains(lowerFunc)) {
								return true;
							}
						}
					}
					// Also check grandchildren (e.g., evalcfoutput -> funcparams)
					List<Node> grandChildren = child.getAllChildren();
					if (grandChildren != null) {
						for (Node grandChild : grandChildren) {
							if (grandChild instanceof ASTfuncparams) {
								String funcName = ((ASTfuncparams) grandChild).getFunctionName();
								if (funcName != null) {
									String lowerFunc = funcName.toLowerCase();
									if (SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(lowerFunc) || ADDITIONAL_SAFE_FUNCTIONS.contains(lowerFunc)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Extracts concatenated string content from a node tree.
	 */
	private static String _extractContentFromNode(Node node) {
		if (node == null) return null;

        // Each variable is replaced by a single "#", so the literal parts "a", a variable and "b"
        // give "a#b". Callers therefore see a marker but never the variable's name.
        if (node instanceof ASTliteral) {
            ASTliteral literal = (ASTliteral) node;
			if (literal.tokens != null) {
				StringBuilder content = new StringBuilder();
				for (Object token : literal.tokens) {
					if (token != null) {
						if (token instanceof ASTevalcfoutput) {
							// Represent variable as #
							content.append("#");
						} else {
							content.append(token.toString());
						}
					}
				}
				return content.toString();
			}
		}

        if (node instanceof ASTpcdata) {
            ASTpcdata pcdata = (ASTpcdata) node;
			if (pcdata.buffer != null) {
				return pcdata.buffer.toString();
			}
		}

		List<Node> children = node.getAllChildren();
		if (children != null && !children.isEmpty()) {
			StringBuilder content = new StringBuilder();
			for (Node child : children) {
				// Don't recurse into ASTevalcfoutput children (would extract the variable name)
				// Instead, add a marker that there was a variable
				if (child instanceof ASTevalcfoutput) {
					content.append("#");
					continue;
				}
				if (child instanceof ASTpcdata && ((ASTpcdata) child).buffer != null) {
					content.append(((ASTpcdata) child).buffer.toString());
				} else {
					String childContent = _extractContentFromNode(child);
					if (childContent != null) {
						content.append(childContent);
					}
				}
			}
			// An empty result is returned as null rather than "".
			if (content.length() > 0) {
				return content.toString();
			}
		}
		return null;
	}

	private static boolean _containsJavaScriptPattern(String content) {
		if (content == null) return false;
		String lowerContent = content.toLowerCase();
		// These are plain case-insensitive substring tests, so "onload" also matches inside longer
		// words such as "onloadstart".
		return lowerContent.contains("javascript:") || lowerContent.contains("vbscript:") ||
			   lowerContent.contains("onclick") || lowerContent.contains("onerror") ||
			   lowerContent.contains("onload") || lowerContent.contains("eval(") ||
			   lowerContent.contains("function(");
	}

	private static boolean _isSafeScope(String varName) {
		if (varName == null) return false;
		String lowerVarName = varName.toLowerCase();
		// Variables in the local. and variables. scopes are never reported by any path.
		return lowerVarName.startsWith("local.") || lowerVarName.startsWith("variables.");
	}

	private static boolean _hasVulnerablePrefix(String varName) {
		if (varName == null) return false;
		String lower = varName.toLowerCase();

		return lower.startsWith("url.") ||
			   lower.startsWith("form.") ||
			   lower.startsWith("cookie.");
	}
	private static boolean _isIgnoredVariable(String varName) {
		if (varName == null) return false;
		String lower = varName.toLowerCase();

		// Names outside the cgi scope are never ignored. CGI names are ignored unless their full
		// lowercased name appears in DANGEROUS_CGI_VARIABLES. For example, "cgi.http_host" is kept
		// and "cgi.server_name" is ignored.
		if (!lower.startsWith("cgi.") && !lower.startsWith("cgi[")) {
			return false;
		}

		return !_isDangerousCgiVariable(lower);
	}

	/**
	 * Checks if a CGI variable is in the dangerous set (user-controllable)
	 */
	private static boolean _isDangerousCgiVariable(String lowerVarName) {
		return DANGEROUS_CGI_VARIABLES.contains(lowerVarName);
	}


	/**
	 * Helper to create a "variablenotfound" VariableType from a variable name
	 */
private static VariableType _createVulnerableVariableType(String varName) {
    // The synthetic type used when the real type is unknown. The name is stored as its value only
    // when it is non-null.
    VariableType type = new VariableType();
    type.setType("variablenotfound");

    if (varName != null) {
        type.setValue(varName);
    }
    return type;
}

private static void _reportVulnerability(VariableType type, Node node, CFMLSecurityAnalyzerValidator validator) {
    // A null type becomes "variablenotfound" with no value.
    if (type == null) {
        type = _createVulnerableVariableType(null);
    }
    // Every report records both a result with severity "error" and an invalid-result entry under
    // the same rule key.
    validator.collectValidationResult("javascriptinjection",
        SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE,
        type,
        "error", node);

    validator.collectInvalidValidationResult("javascriptinjection", false, node);
}


	private static void _collectJavaScriptInjectionError(VariableType type, Node node, CFMLSecurityAnalyzerValidator validator) {
		_reportVulnerability(type, node, validator);
	}


	/**
	 * Validates an ASTpcdata node for JavaScript Injection
	 * Also validates PCDATA that contains JavaScript patterns (e.g., <script> tags)
	 *
	 * Strategy:
	 * 1. Always check for user input patterns (#url.x#, #form.x#, #cookie.x#) - these are vulnerabilities
	 * 2. For variable references, check type-based vulnerability
	 */
	public static void validate(ASTpcdata node, CFMLSecurityAnalyzerValidator validator) {
		// node is dereferenced without a null check, so callers must pass a non-null node.
		if (node.buffer != null) {
			String content = node.buffer.toString();
			boolean containsScript = content != null && content.toLowerCase().contains("<script");
			// Track variables already reported in this PCDATA node to avoid duplicates
			// across the detection paths below.
			Set<String> reportedInThisNode = new HashSet<>();

			// Check for HTML tags with event handlers in the PCDATA content.
			// e.g., <p onclick="alert(&amp; #url.search2#">
			Node parent = node.jjtGetParent();
		   if (content != null && !content.isEmpty()) {
                Matcher htmlMatcher = HTML_TAG_WITH_EVENT_HANDLER.matcher(content);
                while (htmlMatcher.find()) {
                    // HTML_TAG_WITH_EVENT_HANDLER gives group 1 as the attribute name and group 3
                    // as the value. The value runs up to the same quote that opened it, so <a
                    // href="x'y"> yields x'y. DOTALL lets one match cross line breaks.
                    String attrName = htmlMatcher.group(1).toLowerCase();
                    String attrValue = htmlMatcher.group(3);

                    Matcher userInputMatcher = USER_INPUT_PATTERN.matcher(attrValue);
                    if (userInputMatcher.find()) {
                        String match = userInputMatcher.group();
                        String varName = match.replaceAll("#", "").trim();
                        // Only the first user-input match inside each attribute value is
                        // considered. The name is the match with '#' removed and trimmed, so
                        // "#url.id#" becomes "url.id".
                        if (!_isIgnoredVariable(varName) && reportedInThisNode.add(varName)) {
                            VariableType type = _createVulnerableVariableType(varName);
                            _reportVulnerability(type, node, validator);
                        }
                    }

                    // A javascript: href is reported at most once per PCDATA node, under the
                    // sentinel key.
                    if ("href".equals(attrName)
                        && attrValue.toLowerCase().contains("javascript:")
                        && reportedInThisNode.add("__javascript_protocol__")) {
                        _reportVulnerability(null, node, validator);
                    }
                }
			}
			// Check for partial/unclosed HTML tags with event handlers at the end of pcdata.
			// The variable inside the attribute value follows as an ASTevalcfoutput sibling.
			// e.g., last PCDATA: <a href="xxx" onclick="something&amp;
			// followed by ASTevalcfoutput(url.id) as a sibling
			if (content != null && !content.isEmpty() && parent != null) {
				// PARTIAL_EVENT_HANDLER_PATTERN is anchored with $. It matches only when this text
				// ends inside a quoted attribute value that is still open, so the value goes on in
				// the following sibling nodes.
				Matcher partialMatcher = PARTIAL_EVENT_HANDLER_PATTERN.matcher(content);
				if (partialMatcher.find()) {
					List<Node> siblings = parent.getAllChildren();
					boolean foundSelf = false;
					for (Node sibling : siblings) {
						if (sibling == node) {
							foundSelf = true;
							continue;
						}
						// Only siblings after this node are examined. The first ASTevalcfoutput
						// settles the result and the loop breaks whether or not that variable was
						// reported.
						if (!foundSelf) continue;

						if (sibling instanceof ASTevalcfoutput) {
							String varName = RulesCommon.getVariableReferenceNameFromNode(sibling);
							VariableType type = RulesCommon.getVariableReferenceTypeFromNode(sibling);

							if (_isSafeScope(varName)) break;
							if (_isSafeEncodeFunction(type, sibling, varName)) break;
							if (_isIgnoredVariable(varName)) break;

							boolean isVulnerable = false;
							if (type == null) {
								if (_hasVulnerablePrefix(varName)) {
									type = _createVulnerableVariableType(varName);
									isVulnerable = true;
								}
							} else if (!"constant".equals(type.getType()) && !isSafeCfparamType(type)) {
								if (RulesCommon.isVulnerableXssType(type, sibling) ||
									_hasVulnerablePrefix(varName) || "vulnerable".equals(type.getType())) {
									isVulnerable = true;
								}
							}

							if (isVulnerable) {
								String dedupKey = (varName != null) ? varName : "__partial_event__";
								if (reportedInThisNode.add(dedupKey)) {
									_reportVulnerability(type, sibling, validator);
								}
							}
							break;
						}
						// If we hit a non-evalcfoutput sibling that's a pcdata (closing tag), stop
						if (sibling instanceof ASTpcdata) break;
					}
				}
			}

			// ONLY flag if PCDATA contains <script> tags - but only if NOT inside a TagNode script tag
			if (containsScript) {
				// Check if this PCDATA node is inside a script TagNode
				// If it is, skip it here since _validateJavaScriptInjection will handle it
				// with proper variable tracking
				boolean insideScriptTagNode = _hasScriptTagAncestor(node);

				// Only check PCDATA content if NOT inside a script TagNode
				if (!insideScriptTagNode) {
					// Check if the PCDATA contains user input patterns
					Matcher matcher = USER_INPUT_PATTERN.matcher(content);
					if (matcher.find()) {
						// Found user input pattern - this is a vulnerability
						String match = matcher.group();
						String varName = match.replaceAll("#", "").trim();
						if (!_isIgnoredVariable(varName) && reportedInThisNode.add(varName)) {
							VariableType type = _createVulnerableVariableType(varName);
							_reportVulnerability(type, node, validator);
						}
					}

					// Also check if there are evalcfoutput variables within script context
					if (parent != null) {
						List<Node> siblings = parent.getAllChildren();
						boolean inScriptTag = false;
						for (Node sibling : siblings) {
							// containsScript is always true inside this block, so this matches
							// exactly when the loop reaches this node. Only siblings after it can
							// switch into script mode.
							if (sibling == node && containsScript) {
								// Only enter script mode if there's a <script> WITHOUT matching </script> after
								String lowerSelf = content.toLowerCase();
								int lastClose = lowerSelf.lastIndexOf("</script>");
								int lastOpen = lowerSelf.lastIndexOf("<script");
								// Script mode is skipped when the last "<script" in this node
								// comes before the last "</script>". For example,
								// "<script>x</script>" gives open 0 and close 9, so it is skipped.
								// "</script><script>" gives close 0 and open 9, so later siblings
								// are treated as script body.
								if (lastClose >= 0 && lastOpen <= lastClose) {
									// <script> and </script> in same node — already handled above, don't set inScriptTag
									continue;
								}
								inScriptTag = true;
								continue;
							}
							if (inScriptTag) {
								// Check if we hit the closing </script> tag pcdata
								if (sibling instanceof ASTpcdata && sibling != node) {
									String siblingContent = (((ASTpcdata) sibling).buffer != null) ? ((ASTpcdata) sibling).buffer.toString() : "";
									if (siblingContent.toLowerCase().contains("</script>")) {
										break;  // Stop when we reach </script>
									}
								}
							}
							if (inScriptTag && sibling instanceof ASTevalcfoutput) {
								String varName = RulesCommon.getVariableReferenceNameFromNode(sibling);
								VariableType type = RulesCommon.getVariableReferenceTypeFromNode(sibling);

								if (_isSafeScope(varName)) continue;
								if (_isSafeEncodeFunction(type, sibling, varName)) continue;
								if (_isIgnoredVariable(varName)) continue;

								// Without type information, only variables with a vulnerable prefix are flagged
								if (type == null) {
									if (!_hasVulnerablePrefix(varName)) {
										continue;
									}
									type = _createVulnerableVariableType(varName);
								}
								if ("constant".equals(type.getType()) || isSafeCfparamType(type)) continue;

								// Deduplicate reports within this node
								String dedupKey = (varName != null) ? varName : "__sibling_null__";
								if (reportedInThisNode.add(dedupKey)) {
									_reportVulnerability(type, sibling, validator);
								}
							}
						}
						// Fallback: if this node is the parent's only child, look for the
						// script context among the grandparent's children
						if (siblings != null && siblings.size() == 1 && containsScript) {
							// This fallback runs only when this node is the parent's single child.
							// It then scans the grandparent's children from the first PCDATA that
							// contains "<script" until one that contains "</script>".
							Node grandParent = parent.jjtGetParent();
							if (grandParent != null) {
								List<Node> grandSiblings = grandParent.getAllChildren();
								boolean inScript = false;
								for (Node grandSibling : grandSiblings) {
									if (grandSibling instanceof ASTpcdata) {
										String pcdataContent = (((ASTpcdata) grandSibling).buffer != null) ? ((ASTpcdata) grandSibling).buffer.toString() : "";
										String lowerPcdata = pcdataContent.toLowerCase();
										if (lowerPcdata.contains("<script")) {
											inScript = true;
											// Also check user input since this is a fallback path
											Matcher grandMatcher = USER_INPUT_PATTERN.matcher(pcdataContent);
											if (grandMatcher.find()) {
												String match = grandMatcher.group();
												String varName = match.replaceAll("#", "").trim();
												// Only report direct-prefix (#url.x#, #form.x#, #cookie.x#) variables here
												if (!_isIgnoredVariable(varName) && _hasVulnerablePrefix(varName) && reportedInThisNode.add(varName)) {
													VariableType type = _createVulnerableVariableType(varName);
													_reportVulnerability(type, grandSibling, validator);
												}
											}
										}
										// A PCDATA that holds both "<script" and "</script>" ends
										// the scan right after its own regex check.
										if (lowerPcdata.contains("</script>")) {
											if (inScript) break; // Found proper </script> in grandparent
											inScript = false;
										}
									}
									if (inScript && grandSibling instanceof ASTevalcfoutput) {
										String varName = RulesCommon.getVariableReferenceNameFromNode(grandSibling);
										VariableType type = RulesCommon.getVariableReferenceTypeFromNode(grandSibling);

										if (_isSafeScope(varName)) continue;
										if (_isSafeEncodeFunction(type, grandSibling, varName)) continue;
										if (_isIgnoredVariable(varName)) continue;

										// Apply same type-based checks as main path
										if (type == null) {
											if (!_hasVulnerablePrefix(varName)) {
												continue;
											}
											type = _createVulnerableVariableType(varName);
										}
										if ("constant".equals(type.getType()) || isSafeCfparamType(type)) continue;

										String dedupKey = (varName != null) ? varName : "__grand_null__";
										if (reportedInThisNode.add(dedupKey)) {
											_reportVulnerability(type, grandSibling, validator);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Validate text content over PCDATA
		_validateTextContent(node, validator);
	}

	/**
	 * Validates JavaScript Injection by checking both:
	 * 1. PCDATA content for predefined vulnerable patterns
	 * 2. Variables within script tags for vulnerable types
	 */
	private static void _validateJavaScriptInjection(Node node, CFMLSecurityAnalyzerValidator validator) {
		// Get direct children only (PCDATA nodes and variables)
		List<Node> children = node.getDirectChildren();
		// When there are no direct children, all children are used instead.
		if (children == null || children.isEmpty()) {
			// If direct children is empty, try all children as fallback
			children = node.getAllChildren();
		}

		StringBuilder combinedContent = new StringBuilder();
		boolean hasVulnerableVariable = false;
		List<ASTevalcfoutput> vulnerableVariables = new ArrayList<>();

		// Collect children
		for (Node child : children) {
			// Exceptions are swallowed for each child, so one child that cannot be parsed does not
			// stop the scan of the rest.
			try {
				if (child instanceof ASTevalcfoutput) {
					boolean isInScriptTag = false;
					if (node instanceof TagNode) {
						String tagname = ((TagNode) node).getTagName();
						if ("script".equalsIgnoreCase(tagname)) {
							isInScriptTag = true;
						}
					}
					if (!isInScriptTag) {
						isInScriptTag = _isInJavaScriptContextForNode(node);
					}

					VariableType type = RulesCommon.getVariableReferenceTypeFromNode(child);
					String varName = RulesCommon.getVariableReferenceNameFromNode(child);
					boolean isSafeScope = _isSafeScope(varName);

					if (_isSafeEncodeFunction(type, child, varName)) {
						continue;
					}

					// Only check for vulnerable type if NOT in safe scope
					boolean isVulnerable = false;
					if (!_isIgnoredVariable(varName) && !isSafeScope) {
						if (type == null) {
							if (_hasVulnerablePrefix(varName)) {
								isVulnerable = true;
								type = _createVulnerableVariableType(varName);
							}
						} else if (!"constant".equals(type.getType()) && !isSafeCfparamType(type)) {
							if (_hasVulnerablePrefix(varName)) {
								isVulnerable = true;
							} else if ("vulnerable".equals(type.getType())) {
								isVulnerable = true;
							} else {
								isVulnerable = RulesCommon.isVulnerableXssType(type, child);
							}
						}
					}

					if (isVulnerable) {
						hasVulnerableVariable = true;
						vulnerableVariables.add((ASTevalcfoutput) child);
						// Only vulnerable variables leave a marker. Safe or non-vulnerable
						// variables add nothing to the combined text.
						combinedContent.append("#VARIABLE#");
					}
				}
				else if (child instanceof ASTpcdata) {
					if (((ASTpcdata) child).buffer != null) {
						combinedContent.append(((ASTpcdata) child).buffer.toString());
					}
				}
				else if (child instanceof TagNode) {
					String tagname = ((TagNode) child).getTagName();
					// Nested script or XSS-prone tags are checked on their own unless they carry
					// an accepted encodefor. Other tag nodes are not descended into.
					if (tagname != null && ("script".equalsIgnoreCase(tagname) || SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagname.toLowerCase()))) {
						if (!checkEncodeFor(child)) _validateJavaScriptInjection(child, validator);
					}
				}
				else {
					// Nodes that are not tags, text or variables are descended into, so variables
					// inside wrappers are still found.
					_validateJavaScriptInjection(child, validator);
				}
			} catch (Exception e) {
			}
		}

		// Check if we're in a script tag or XSS-prone tag context
		boolean isInJavaScriptContext = _isInJavaScriptContextForNode(node);

		if (node instanceof TagNode) {
			String tagname = ((TagNode) node).getTagName();
			if (tagname != null && ("script".equalsIgnoreCase(tagname) || SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(tagname.toLowerCase()))) {
				isInJavaScriptContext = true;
			}
		}

		// Report all vulnerable variables when detected in script context.
		if (hasVulnerableVariable && isInJavaScriptContext) {
			// Report errors for ALL vulnerable variables found
			for (ASTevalcfoutput varNode : vulnerableVariables) {
				VariableType varType = RulesCommon.getVariableReferenceTypeFromNode(varNode);
				if (varType == null) {
					// Create a basic VariableType placeholder
					String varNodeName = RulesCommon.getVariableReferenceNameFromNode(varNode);
					varType = _createVulnerableVariableType(varNodeName);
				}
				_reportVulnerability(varType, varNode, validator);
			}
		}

		// Check predefined patterns in content when there is a vulnerable variable
		// or the node is in a JavaScript context
		if (combinedContent.length() > 0) {
			String content = combinedContent.toString().toLowerCase();
			// Remove the marker to check actual text content
			content = content.replace("#variable#", "#");
			// Each vulnerable variable is reported above, and one node-level pattern report may
			// follow here as well.
			if (hasVulnerableVariable || isInJavaScriptContext) {
				_checkContentForPatterns(content, hasVulnerableVariable, node, validator);
			}
		}
	}

	/**
	 * Check if a specific vulnerable variable is in a JavaScript-injectable context
	 */
	private static void _checkVariableInJavaScriptContext(ASTevalcfoutput varNode, Node contextNode, CFMLSecurityAnalyzerValidator validator) {
		Node parent = varNode.jjtGetParent();
		if (parent == null) return;

		// Check the JavaScript context by looking at sibling nodes
		StringBuilder surroundingContent = new StringBuilder();
		List<Node> siblings = parent.getAllChildren();
		for (int i = 0; i < siblings.size(); i++) {
			if (siblings.get(i) == varNode) {
				surroundingContent.append("#VARIABLE#");
			} else if (siblings.get(i) instanceof ASTpcdata && ((ASTpcdata) siblings.get(i)).buffer != null) {
				surroundingContent.append(((ASTpcdata) siblings.get(i)).buffer.toString());
			}
		}

		if (surroundingContent.length() > 0) {
			String content = surroundingContent.toString().toLowerCase();
			content = content.replace("#variable#", "#");

			if (_containsPrototypePollution(content) || _containsReDoS(content) ||
				_containsOpenRedirect(content) || _containsStorageInjection(content) ||
				_containsDangerousObjectManipulation(content)) {
				VariableType varType = RulesCommon.getVariableReferenceTypeFromNode(varNode);
				if (varType == null) {
					String varNodeName = RulesCommon.getVariableReferenceNameFromNode(varNode);
					varType = _createVulnerableVariableType(varNodeName);
				}
				_reportVulnerability(varType, varNode, validator);
			}
		}
	}

	/**
	 * Check content for predefined JavaScript injection patterns
	 * Only reports if we're in a JavaScript-injectable context
	 */
	private static void _checkContentForPatterns(String content, boolean hasVariableReference, Node node, CFMLSecurityAnalyzerValidator validator) {
		// Only the first matching category is reported, so the order sets the severity. For
		// example, "json.parse(x.__proto__)" is caught by the prototype-pollution check as an
		// error before the object-manipulation check could record it as a warning. ReDoS, storage
		// and object-manipulation hits are warnings; the others are errors.
		if (content.trim().isEmpty()) return;

		// Only report if:
		// 1. We have a variable reference (dynamic content)
		// 2. OR we're in a JavaScript-injectable context (script tag or XSS-prone tag)
		boolean isInJavaScriptContext = (node instanceof TagNode) &&
			(((TagNode) node).getTagName() != null &&
			 ("script".equalsIgnoreCase(((TagNode) node).getTagName()) ||
			  SecurityAnalyzerConstants.XSS_PRONE_TAGS.contains(((TagNode) node).getTagName().toLowerCase())));

		// If no variable and not in injectable context, skip the check
		if (!hasVariableReference && !isInJavaScriptContext) {
			return;
		}

		// 1. Prototype Pollution
		if (_containsPrototypePollution(content)) {
			_reportVulnerability(null, node, validator);
			return;
		}

		// 2. Regular Expression DoS (ReDoS)
		if (_containsReDoS(content)) {
			VariableType type = _createVulnerableVariableType(null);
			validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
			validator.collectInvalidValidationResult("javascriptinjection", false, node);
			return;
		}

		// 3. Open Redirects
		if (_containsOpenRedirect(content)) {
			_reportVulnerability(null, node, validator);
			return;
		}

		// 4. Template Literal Injection
		if (_containsTemplateInjection(content)) {
			_reportVulnerability(null, node, validator);
			return;
		}

		// 5. Storage Injection
		if (_containsStorageInjection(content)) {
			VariableType type = _createVulnerableVariableType(null);
			validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
			validator.collectInvalidValidationResult("javascriptinjection", false, node);
			return;
		}

		// 6. Dangerous Object Manipulation
		if (_containsDangerousObjectManipulation(content)) {
			VariableType type = _createVulnerableVariableType(null);
			validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
			validator.collectInvalidValidationResult("javascriptinjection", false, node);
		}
	}

	/**
	 * Validates text content (PCDATA) for JavaScript injection vulnerabilities
	 * This is for PCDATA nodes NOT inside script tags
	 */
	private static void _validateTextContent(ASTpcdata node, CFMLSecurityAnalyzerValidator validator) {
		if (node.buffer == null) return;

		// SKIP if this PCDATA is inside a script tag - already validated in _validateJavaScriptInjection
		if (_hasScriptTagAncestor(node)) {
			// Script ancestors are checked here up to the same depth of ten. Past this point,
			// JavaScript context comes only from this node's own "<script" text.
			return;
		}

		// Content is lowercased once here, and the pattern helpers below match against lowercase
		// entries.
		String content = node.buffer.toString().toLowerCase();
		if (content.trim().isEmpty()) return;

		// Check if this PCDATA has a variable reference inside it
		boolean hasVariableReference = content.contains("#");

		// Check if we're in a JavaScript injectable context
		boolean isInJavaScriptContext = _isInJavaScriptContext(node);

		// Check if there are tainted evalcfoutput siblings even without # in PCDATA
		boolean hasTaintedSibling = false;
		// Siblings are scanned only in JavaScript context, so a tainted sibling can never enable
		// reporting on its own.
		Node parent = node.jjtGetParent();
		if (parent != null && isInJavaScriptContext) {
			List<Node> siblings = parent.getAllChildren();
			for (Node sibling : siblings) {
				if (sibling instanceof ASTevalcfoutput) {
					VariableType type = RulesCommon.getVariableReferenceTypeFromNode(sibling);
					String siblingVarName = RulesCommon.getVariableReferenceNameFromNode(sibling);
					if (_isSafeEncodeFunction(type, sibling, siblingVarName)) continue;
					if (_isIgnoredVariable(siblingVarName)) continue;
					if (_isSafeScope(siblingVarName)) continue;
					if (RulesCommon.isVulnerableXssType(type, sibling) || _hasVulnerablePrefix(siblingVarName) ||
						(type != null && "vulnerable".equals(type.getType()))) {
						hasTaintedSibling = true;
						break;
					}
				}
			}
		}

		// If no variable reference and not in JS context and not near tainted sibling, skip
		if (!hasVariableReference && !isInJavaScriptContext && !hasTaintedSibling) {
			return;
		}

		// Only report if:
		// - We're in a JavaScript-injectable context
		// - OR we have a tainted sibling that's being rendered near the JS context
		// This prevents false positives for plain HTML content like <p>Welcome, #name#!</p>
		if (isInJavaScriptContext || hasTaintedSibling) {
			// 1. Prototype Pollution
			if (_containsPrototypePollution(content)) {
				_reportVulnerability(null, node, validator);
				return;
			}

			// 2. Regular Expression DoS (ReDoS)
			if (_containsReDoS(content)) {
				VariableType type = _createVulnerableVariableType(null);
				validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
				validator.collectInvalidValidationResult("javascriptinjection", false, node);
				return;
			}

			// 3. Open Redirects
			if (_containsOpenRedirect(content)) {
				_reportVulnerability(null, node, validator);
				return;
			}

			// 4. Template Literal Injection
			if (_containsTemplateInjection(content)) {
				_reportVulnerability(null, node, validator);
				return;
			}

			// 5. Storage Injection
			if (_containsStorageInjection(content)) {
				VariableType type = _createVulnerableVariableType(null);
				validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
				validator.collectInvalidValidationResult("javascriptinjection", false, node);
				return;
			}

			// 6. Dangerous Object Manipulation
			if (_containsDangerousObjectManipulation(content)) {
				VariableType type = _createVulnerableVariableType(null);
				validator.collectValidationResult("javascriptinjection", SecurityAnalyzerConstants.JAVASCRIPTINJECTIONSTARTMESSAGE, type, "warning", node);
				validator.collectInvalidValidationResult("javascriptinjection", false, node);
			}
		}
	}

	/**
	 * Check if the node or one of its ancestors (up to 10 levels) is a script tag
	 */
	private static boolean _isInJavaScriptContextForNode(Node node) {
		// The node itself counts as well as its ancestors. The walk stops after ten steps, so a
		// script tag further up is not seen.
		if (node == null) return false;

		// Walk up through ancestors looking for script TagNode
		Node ancestor = node;
		int depth = 0;
		while (ancestor != null && depth < 10) {
			if (ancestor instanceof TagNode) {
				String tagname = ((TagNode) ancestor).getTagName();
				if ("script".equalsIgnoreCase(tagname)) {
					return true;
				}
			}

			ancestor = ancestor.jjtGetParent();
			depth++;
		}

		return false;
	}

	/**
	 * Check if node has a script TagNode as an ancestor
	 */
	private static boolean _hasScriptTagAncestor(Node node) {
		// Unlike the helper above, this walk starts at the parent, so a script TagNode passed in
		// does not match itself. It also stops after ten levels.
		Node ancestor = node.jjtGetParent();
		int depth = 0;
		while (ancestor != null && depth < 10) {
			if (ancestor instanceof TagNode) {
				if ("script".equalsIgnoreCase(((TagNode) ancestor).getTagName())) {
					return true;
				}
			}
			ancestor = ancestor.jjtGetParent();
			depth++;
		}
		return false;
	}

	private static boolean _isInJavaScriptContext(ASTpcdata node) {
		// Walk up the AST to see if we're inside a script tag
		Node parent = node.jjtGetParent();
		int depth = 0;

		while (parent != null && depth < 10) {
			if (parent instanceof TagNode) {
				String tagname = ((TagNode) parent).getTagName();
				if ("script".equalsIgnoreCase(tagname)) {
					return true;
				}
			}
			parent = parent.jjtGetParent();
			depth++;
		}

		// Also check if the pcdata node itself contains a script tag
		String content = (node.buffer != null) ? node.buffer.toString().toLowerCase() : "";
		// A node whose own text opens a script block also counts as JavaScript context.
		if (content.contains("<script")) {
			return true;
		}

		return false;
	}

	/**
	 * Check for prototype pollution patterns
	 */
	private static boolean _containsPrototypePollution(String content) {
		// Check for direct patterns
		for (String pattern : PROTOTYPE_POLLUTION_PATTERNS) {
			if (content.contains(pattern.toLowerCase())) {
				return true;
			}
		}

		// Special check for JSON.parse with __proto__
		if (content.contains("json.parse") && content.contains("__proto__")) {
			return true;
		}

		// Check for Object.assign with __proto__
		if (content.contains("object.assign") && content.contains("__proto__")) {
			return true;
		}

		// Check for spread operator with dangerous keys
		if (content.contains("...") && (content.contains("__proto__") || content.contains("constructor"))) {
			// Any "..." together with "__proto__" or "constructor" anywhere in the content is
			// enough. They do not need to be next to each other.
			return true;
		}

		return false;
	}

	/**
	 * Check for Regular Expression Denial of Service (ReDoS) patterns.
	 */
	private static boolean _containsReDoS(String content) {
		// A match on the listed regex forms counts only when a "#" marker is present. The three
		// literal backtracking forms below count even without one.
		if (REDOS_PATTERN.matcher(content).find()) {
			// A variable marker in the content means the user may control the regex pattern
			if (content.contains("#")) {
				return true;
			}
		}

		// Also check for catastrophic backtracking patterns
		if (content.contains("(a+)+") || content.contains("(a*)*") || content.contains("(x+x+)+")) {
			return true;
		}

		return false;
	}

	/**
	 * Check for open redirect patterns
	 */
	private static boolean _containsOpenRedirect(String content) {
		// Check for dangerous location APIs
		for (String api : DANGEROUS_LOCATION_APIS) {
			if (content.contains(api.toLowerCase())) {
				return true;
			}
		}

		// Check for meta refresh redirects
		if (content.contains("meta") && content.contains("refresh")) {
			// "meta" and "refresh" may appear anywhere in the content, and not necessarily in the
			// same tag.
			return true;
		}

		return false;
	}

	/**
	 * Check for template literal injection patterns
	 */
	private static boolean _containsTemplateInjection(String content) {
		// Check for Angular template syntax
		if (ANGULAR_PATTERN.matcher(content).find()) {
			// Without DOTALL, ".*" does not cross line breaks, so both pairs of braces must be on
			// one line.
			return true;
		}

		// Check for Vue template syntax
		if (VUE_PATTERN.matcher(content).find()) {
			return true;
		}

		// Check for Angular directives
		if (NG_DIRECTIVE_PATTERN.matcher(content).find()) {
			return true;
		}

		// Check for Vue directives
		if (V_DIRECTIVE_PATTERN.matcher(content).find()) {
			return true;
		}

		return false;
	}

	/**
	 * Check for storage injection patterns
	 */
	private static boolean _containsStorageInjection(String content) {
		for (String api : DANGEROUS_STORAGE_APIS) {
			// The comparison is case-sensitive and the entries are lowercase.
			if (content.contains(api.toLowerCase())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check for dangerous object manipulation patterns
	 */
	private static boolean _containsDangerousObjectManipulation(String content) {
		for (String method : DANGEROUS_OBJECT_METHODS) {
			// The comparison is case-sensitive and the entries are lowercase. json.parse here
			// yields a warning only when the prototype-pollution check has not already matched.
			if (content.contains(method.toLowerCase())) {
				return true;
			}
		}

		return false;
	}
}
