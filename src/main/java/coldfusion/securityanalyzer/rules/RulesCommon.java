/*
 * Classifies CFML expressions found in a parsed template as constant, request-derived, function
 * results or unresolved, so the security rules can decide whether a value reaching an output or
 * query is tainted. A name is resolved by climbing to the page root and walking the AST in source
 * order up to the node that uses it. Assignments, cfparam, cfargument, loop indexes, cfinclude,
 * cfsavecontent and cfscript statements along the way each append a VariableType, and the last
 * typed entry wins. Names the page does not resolve fall back to the nearest Application.cfc or
 * Application.cfm, located through a directory index or an upward directory walk. Per-thread state
 * (descendant sets, a per-file name cache, a call budget) is cleared by clearNodeCaches and
 * resetAnalysisBudget. Static maps of parsed included and Application files, resolved paths and
 * directory encodings persist across files until clearAllCaches.
 */
package coldfusion.securityanalyzer.rules;

import coldfusion.compiler.ASTArrayInitializer;
import coldfusion.compiler.ASTStructInitializer;
import coldfusion.compiler.ASTarrayReference;
import coldfusion.compiler.ASTcfargument;
import coldfusion.compiler.ASTcffunction;
import coldfusion.compiler.ASTcfloop;
import coldfusion.compiler.ASTcfscript;
import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTcftag;
import coldfusion.compiler.ASTevalcfoutput;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTfunctionDefinition;
import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.ASToperator;
import coldfusion.compiler.ASTparameterDefinition;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.ASTstructureReference;
import coldfusion.compiler.ASTvariableDefinition;
import coldfusion.compiler.NamedAttributeNode;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.Node;
import coldfusion.compiler.ParserStateCleanup;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.TemplateReader;
import coldfusion.compiler.Token;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPageMethod;
import coldfusion.runtime.Cast;
import coldfusion.securityanalyzer.CFMLSecurityAnalyzerValidator;
import coldfusion.securityanalyzer.SecurityAnalyzerConstants;
import coldfusion.securityanalyzer.SecurityAnalyzerUtils;
import coldfusion.util.RB;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateless helper holding only static members; rules call its public methods with AST nodes of
 * the template being analysed, and mutable state lives in the thread-local and concurrent caches
 * below.
 */
public class RulesCommon {


	// Per-thread caches
	private static final ThreadLocal<Map<Node, Set<Node>>> containsNodeCache = ThreadLocal.withInitial(HashMap::new);
	/**
	 * Keyed by variable name alone, not by file, so it is valid only for the file currently being
	 * analysed on this thread; getVariableTypeFromAppcfcsOrCurrentfile stores only unresolved
	 * names and position-independent safe types here.
	 */
	private static final ThreadLocal<Map<String, VariableType>> fileVariableCache = ThreadLocal.withInitial(HashMap::new);

	// Performance: Budget limits to prevent timeouts on complex files
	private static final int MAX_RECURSION_DEPTH = 50;
	/**
	 * Counts every call of _getVariableReferenceTypeInternal on this thread; once reached, each
	 * further call returns at once, so lookups for the rest of the file find nothing new until
	 * resetAnalysisBudget.
	 */
	private static final int MAX_ANALYSIS_CALLS_PER_FILE = 200000; // Bail out if too many calls
	/**
	 * A one-element array lets the thread-local counter be incremented in place with ++ instead of
	 * boxing and re-setting an Integer on every call.
	 */
	private static final ThreadLocal<int[]> analysisCallCount = ThreadLocal.withInitial(() -> new int[]{0});

	/**
	 * Zeroes only the calling thread's counter, so each analysing thread must reset its own budget
	 * before starting a file.
	 */
	public static void resetAnalysisBudget() {
		analysisCallCount.get()[0] = 0;
	}

	/**
	 * True once this thread's counter reaches the cap; callers can use it to stop running further
	 * rules on an oversized file.
	 */
	public static boolean isAnalysisBudgetExceeded() {
		return analysisCallCount.get()[0] >= MAX_ANALYSIS_CALLS_PER_FILE;
	}

	/**
	 * Shared by all threads and keyed by the already lower-cased dotted name; entries are removed
	 * only by clearAllCaches.
	 */
	private static final Map<String, String[]> splitCache = new ConcurrentHashMap<>();

	// Directory-level encoding cache: avoids re-detecting encoding for every file
	private static final ConcurrentHashMap<String, String> directoryEncodingCache = new ConcurrentHashMap<>();

	/**
	 * Get the encoding for a CFML file using directory-level caching.
	 * All files in the same directory almost always share the same encoding,
	 * so caching at directory level eliminates per-file encoding detection overhead.
	 */
	public static String getEncodingForFile(String filePath) {
		// getParent returns null for a bare file name with no directory part; such files get no
		// encoding and nothing is cached for them.
		String dir = new java.io.File(filePath).getParent();
		if (dir == null) {
			return null;
		}
		// The first file looked up in a directory decides the encoding for all its siblings, and a
		// failed detection is cached too, so it is not retried for later files in that directory.
		String result = directoryEncodingCache.computeIfAbsent(dir, d -> {
			String detected = detectFileEncoding(filePath);
			return (detected != null) ? detected : "";
		});
		return result.isEmpty() ? null : result;
	}

	/**
	 * Detect the encoding of a CFML file using TemplateReader.
	 * Returns null if encoding cannot be determined.
	 */
	private static String detectFileEncoding(String filePath) {
		try {
			try (java.io.InputStream is = new java.io.FileInputStream(filePath);
				 java.io.BufferedInputStream bis = new java.io.BufferedInputStream(is)) {
				// The reader is closed explicitly before returning; the try-with-resources then
				// closes the buffered and file streams as well.
				TemplateReader tr = new TemplateReader(bis);
				String encoding = tr.getEncoding();
				tr.close();
				return encoding;
			}
		} catch (java.io.IOException e) {
			if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("Encoding detection failed for " + filePath + ": " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Parse a CFML file using encoding detection and fallback.
	 * First tries with encoding-specific translation, falls back to default if that fails.
	 */
	public static coldfusion.compiler.ASTstart parseWithEncodingFallback(
			coldfusion.compiler.NeoTranslator translator,
			String path) throws java.io.IOException {
		// A null result means either no directory or no detected encoding; both go straight to the
		// default translation.
		String encoding = getEncodingForFile(path);

		if (encoding != null) {
			// Any exception from the encoding-specific parse triggers one retry with the default
			// encoding; if that retry throws, the exception reaches the caller.
			try {
				return translator.translateToASTNode(path, encoding);
			} catch (Exception e) {
				return translator.translateToASTNode(path);
			}
		}

		return translator.translateToASTNode(path);
	}


	/**
	 * A null vtype counts as vulnerable: isScopeVulnerable returns true for it and its type stays
	 * null. Example: type "constant" gives false, while "functioninbuilt" gives true through
	 * isFunctionType, so callers needing finer function handling use isVulnerableXssType instead.
	 */
	public static boolean isVulnerableType(VariableType vtype){
		if(!isScopeVulnerable(vtype)){
			return false;
		}
		String type = null;
		if(vtype != null){type = vtype.getType();}
		return null == type ||
				   "vulnerable".equals(type) ||
				   "variablenotfound".equals(type) ||
				   "cfparaminvalid".equals(type) ||
				   "string".equals(type) ||
				   "function".equals(type) ||
				   RulesCommon.isFunctionType(vtype);
	}


	/**
	 * Types whose verdict does not depend on where in the file the reference sits;
	 * getVariableTypeFromAppcfcsOrCurrentfile caches only these (plus unresolved names) per file.
	 */
	private static boolean isPositionIndependentSafeType(String typeStr) {
		return typeStr != null && (
			"constant".equals(typeStr)
			|| "functioninbuilt".equals(typeStr)
			|| "admin:l10n".equals(typeStr)
		);
	}

	/**
	 * The order of checks decides the result. Example: type "variablenotfound" with value "url.id"
	 * is true through the value prefix; with value "local.total" it is false; type "string" with
	 * value "name" is false through the final non-variablenotfound test; a null type string falls
	 * through every check and returns true.
	 */
	public static boolean isUserControlledInput(VariableType type) {
		if (type == null) {
			return false;
		}

		// Comparisons here ignore case, unlike the exact matches in isVulnerableType, so
		// "Constant" is treated as constant only in this method.
		String typeStr = type.getType();
		if (typeStr != null && "constant".equalsIgnoreCase(typeStr)) {
			return false;
		}

		if (!isScopeVulnerable(type)) {
			return false;
		}

		// URL, FORM, COOKIE, CGI scopes are user-controlled
		if (typeStr != null) {
			String typeUpper = typeStr.toUpperCase();
			if (typeUpper.equals("URL") || typeUpper.equals("FORM") ||
			    typeUpper.equals("COOKIE") || typeUpper.equals("CGI") ||
			    typeUpper.startsWith("URL.") || typeUpper.startsWith("FORM.") ||
			    typeUpper.startsWith("COOKIE.") || typeUpper.startsWith("CGI.")) {
				return true;
			}
		}

		// The value carries the source expression name, so an unresolved reference such as
		// FORM.email is recognised as request input even though its type says nothing about scope.
		String value = type.getValue();
		if (value != null) {
			String valueUpper = value.toUpperCase();
			if (valueUpper.startsWith("URL.") || valueUpper.startsWith("FORM.") ||
			    valueUpper.startsWith("COOKIE.") || valueUpper.startsWith("CGI.") ||
			    valueUpper.equals("URL") || valueUpper.equals("FORM") ||
			    valueUpper.equals("COOKIE") || valueUpper.equals("CGI")) {
				return true;
			}
		}

		// vulnerable and functionwithvulnerableparam types are considered user-controlled
		if (typeStr != null && ("vulnerable".equalsIgnoreCase(typeStr) ||
		                        "functionwithvulnerableparam".equalsIgnoreCase(typeStr))) {
			return true;
		}

		// values treated as safe internal scopes
		if (typeStr != null && "variablenotfound".equalsIgnoreCase(typeStr) && value != null) {
			String valueUpper = value.toUpperCase();
			if (valueUpper.startsWith("LOCAL.") || valueUpper.startsWith("VARIABLES.") ||
			    valueUpper.equals("LOCAL") || valueUpper.equals("VARIABLES")) {
				return false;
			}
		}

		if (typeStr != null) {
			String typeUpper = typeStr.toUpperCase();
			if (typeUpper.equals("LOCAL") || typeUpper.equals("VARIABLES") ||
			    typeUpper.startsWith("LOCAL.") || typeUpper.startsWith("VARIABLES.")) {
				return false;
			}
		}

		// variablenotfound values not recognized as safe are assumed user-controlled
		if (typeStr != null && !"variablenotfound".equalsIgnoreCase(typeStr)) {
			return false;
		}

		return true;
	}

	/**
	 * The three function types are produced by createFunctionType; a null argument or null type
	 * string gives false.
	 */
	public static boolean isFunctionType(VariableType type){
		return type != null &&
		       type.getType() != null &&
		       (type.getType().equals("function") ||
		        type.getType().equals("functionwithvulnerableparam") ||
		        type.getType().equals("functioninbuilt"));
	}

	public static boolean isConstantType(VariableType nodetype){
		return nodetype != null &&
		       nodetype.getType() != null &&
		       nodetype.getType().equals("constant");
	}

	/**
	 * createFunctionType stores the called function's name as the value, so for function types
	 * this is that name; a null argument throws NullPointerException.
	 */
	public static String getFunctionName(VariableType nodetype){
		return nodetype.getValue();
	}


	/**
	 * Only "vulnerable" and "variablenotfound" types are examined; every other input, including
	 * null, returns true. The allowed-scope list holds just the empty string, so false comes back
	 * only when the value's first dotted segment is empty and more segments follow, e.g. ".x"
	 * splits to ["", "x"]; "url.id" returns true.
	 */
	public static boolean isScopeVulnerable(VariableType nodetype){
		String[] scopes = {""};
		List<String> scopeslist = Arrays.asList(scopes);
		if(null != nodetype && null != nodetype.getType()){
			if(nodetype.getType().equals("vulnerable") || nodetype.getType().equals("variablenotfound")){
				String value = nodetype.getValue();
				// A missing value cannot be matched to a scope, so it is treated as vulnerable.
				if (value == null) return true; // treat as vulnerable
				String[] split = value.split("\\.");
				if(split.length == 0 || !scopeslist.contains(split[0].toLowerCase())){
					return true;
				}else{
					if(split.length == 1){
						return true;
					}
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Check if a variable is only resolvable at runtime (URL, FORM, CGI, COOKIE scope).
	 * These should not be resolved via AST lookup as they come from HTTP request.
	 */
	private static boolean isRuntimeOnlyScope(String variablename) {
		// Lower-cases before matching, so URL.x and url.x are treated alike; the caller has
		// already rejected null and empty names.
		String lc = variablename.toLowerCase();
		return lc.startsWith("form.") || lc.startsWith("cgi.") ||
		       lc.startsWith("url.") || lc.startsWith("cookie.");
	}

	/**
	 * Functions whose result carries whatever taint their arguments carry; isVulnerableXssType
	 * reports them only when typed functionwithvulnerableparam.
	 */
	private static String[] paramDependentInbuiltMethods = {"repeatstring","ucase","lcase","preservesinglequotes","left","right","mid","trim","duplicate"};
	/**
	 * Public so other rules can test membership; it is a fixed-size view of the array above, so
	 * add or remove calls throw UnsupportedOperationException.
	 */
	public static List<String> paramDependentInbuiltMethodsList = Arrays.asList(paramDependentInbuiltMethods);
	/**
	 * For function types: encoders are vulnerable only when used in the wrong output context,
	 * argument-dependent functions only with a tainted argument, safe or other built-in functions
	 * never, and user-defined functions always. Example: encodeForHTML typed "function" inside an
	 * open script block is true; trim typed "function" is false. Non-function types go to
	 * isVulnerableType. A function type with a null value throws.
	 */
	public static boolean isVulnerableXssType(VariableType type, Node n){
		if(isFunctionType(type)){
			// Lower-cased once so both the encoder set and the argument-dependent list must hold
			// lower-case names.
			String value = type.getValue().toLowerCase();
			if(SecurityAnalyzerConstants.XSSENCODEFUNCTIONS.contains(value)){
				// Without a node there is no surrounding markup to inspect, so any listed encoder
				// is accepted.
				if(null == n) return false;
				return checkForCorrectEncodingFunction(n, value);
			}
			else if(paramDependentInbuiltMethodsList.contains(value)){
				if(!type.getType().equalsIgnoreCase("functionwithvulnerableparam")){
					return false;
				}
				return true;
			}else if(isInbuiltSafeMethod(value)){
				return false;
			}else if(null != type.getType() && type.getType().equals("functioninbuilt")){
				return false;
			}
			return true;
		}
		return isVulnerableType(type);
	}

	/**
	 * Scans the plain-text siblings that come before n under the same parent. A style block opened
	 * and not closed requires encodeforcss; a script block opened and not closed requires
	 * encodeforjavascript. Example: a preceding sibling "<script>var a='" with value encodeforhtml
	 * returns true. Markup held in text of ancestors or later siblings is not examined.
	 */
	private static boolean checkForCorrectEncodingFunction(Node n, String value) {
	    boolean containsStartTag = false;
	    boolean containsEndTag = false;

	    for (Node child : n.jjtGetParent().getDirectChildren()) {

	        // Identity comparison; only siblings that precede n in the parent's child order are
	        // considered.
	        if (n == child) {
	            break;
	        }

	        if (child instanceof ASTpcdata) {
	            String data = ((ASTpcdata) child).buffer.toString().toLowerCase().trim();

	            if (data.contains("<style")) {
	                containsStartTag = true;
	            }

	            if (data.contains("</style>")) {
	                containsEndTag = true;
	            }
	        }
	    }

	    if (containsStartTag && !containsEndTag) {
	        if (!"encodeforcss".equals(value)) {
	            return true;
	        }
	    }

	    // The flags are reused for the independent script-block pass, so a style mismatch found
	    // above has already returned.
	    containsStartTag = false;
	    containsEndTag = false;

	    for (Node child : n.jjtGetParent().getDirectChildren()) {

	        if (n == child) {
	            break;
	        }

	        if (child instanceof ASTpcdata) {

	            String data = ((ASTpcdata) child).buffer.toString().toLowerCase().trim();

	            if (data.contains("<script")) {
	                containsStartTag = true;
	            }

	            if (data.contains("</script>")) {
	                containsEndTag = true;
	            }
	        }
	    }

	    if (containsStartTag && !containsEndTag) {
	        if (!"encodeforjavascript".equals(value)) {
	            return true;
	        }
	    }

	    return false;
	}

	//Returns true for inbuilt functions whose result is considered safe
	public static boolean isInbuiltSafeMethod(String mName){
		if(null == mName) return false;
		String[] safeMethods = {"repeatstring","duplicate","ucase","lcase","left","right","mid","trim","gettickcount","jstringformat","chr","listsort","getlocale","expandpath","createuuid","getpagecontext","getrequest","getcontextpath","hash","booleanformat","inputbasen","formatbasen","getcontextroot","numberformat","decimalformat","dollarformat","yesnoformat"};
		if(mName.equalsIgnoreCase(SecurityAnalyzerConstants.CSRFVERIFYTOKEN) || mName.equalsIgnoreCase(SecurityAnalyzerConstants.CSRFMETHOD))
			return true;
		if(Arrays.asList(safeMethods).contains(mName.toLowerCase())){
			return true;
		}
		if(isInbuiltDateFunction(mName.toLowerCase())){
			return true;
		}
		// When the map holds several entries, the loop leaves method set to the last one iterated,
		// and only that method's return type is checked.
		Map map = CFPageMethod.getMethodMap(mName);
		Method method = null;
		if(null != map){
			for (Object e : map.entrySet()) {
				Map.Entry pairs = (Map.Entry)e;
				method = (Method)pairs.getValue();
			}
			if(null != method){
				Class returntype = method.getReturnType();
				// getName gives "boolean", "int" and "double" for the primitive classes, while
				// Long is matched only in boxed form.
				if(returntype.getName().equalsIgnoreCase("boolean") || returntype.getName().equalsIgnoreCase("int") || returntype.getName().equalsIgnoreCase("double") || returntype.getName().equalsIgnoreCase("java.lang.Long")){
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * True for any name the runtime registers as a built-in function, regardless of what it
	 * returns; createFunctionType uses it to tell built-ins from user-defined functions.
	 */
	public static boolean isInbuiltMethod(String mName){
		if(null == mName) return false;
		Map map = CFPageMethod.getMethodMap(mName);
		if(null != map){
			return true;
		}
		return false;
	}

	//Date methods are always safe
	private static boolean isInbuiltDateFunction(String date){
		if((date.contains("date") && !date.contains("update"))||date.equals("now")||date.contains("time")||date.contains("day")||date.contains("month")||date.contains("year")||date.contains("second")){
			return true;
		}
		return false;
	}

	/**
	 * Dispatches on node kind and may return null for kinds it does not handle, for a literal
	 * whose first token is itself a node, or for structure and array references whose name comes
	 * out empty. The parent argument is passed through to the page-level lookup.
	 */
	public static VariableType getVariableReferenceTypeFromNode(Object token, Node parent, java.util.List<VariableType> variableTypes){
		//In cfinsert and cfupdate, the value of variable reference is a part of ASTevalcfoutput node
		if(token instanceof ASTevalcfoutput){
			ASTevalcfoutput evalNode = (ASTevalcfoutput)token;
			List<Node> childs = evalNode.getDirectChildren();
			if(childs.size() > 0){
				token = childs.get(0);
			}
		}
		//<cfset variable = ("abc"&testvar&"efg")
		if(token instanceof ASToperator){
			ASToperator operator = (ASToperator)token;
			List<Node> childs = operator.getAllChildren();
			VariableType type = new VariableType();
			for(Node node : childs) {
				type = getVariableReferenceTypeFromNode(node, parent, variableTypes);
				if(type != null && type.getType() != null && isVulnerableXssType(type, node)){
					return type;
				}
			}
			if(type == null){
				type = new VariableType();
			}
			type.setType("constant");
			return type;
		}
		// A literal with a nested child node is resolved through that child; otherwise its first
		// token decides. Strings and non-node scalars such as numbers or booleans become constants
		// carrying their text; an empty token list throws.
		if(token instanceof ASTliteral){
			ASTliteral literal = (ASTliteral)token;
			List<Node> childs = literal.getDirectChildren();
			if(childs.size() > 0){
				return getVariableReferenceTypeFromNode(childs.get(0), parent, variableTypes);
			}
			else {
				Vector tokens = literal.tokens;
				Object t = tokens.get(0);
				if(t instanceof String){
					VariableType type = new VariableType();
					type.setType("constant");
					type.setValue((String)t);
					return type;
				}
				else if(!(t instanceof Node)){
					VariableType type = new VariableType();
					type.setType("constant");
					type.setValue(String.valueOf(t));
					return type;
				}
			}
		}
		// Simple references go through the per-file cache, the current page and then the
		// Application files.
		if(token instanceof ASTsimpleVariableReference){
			ASTsimpleVariableReference atoken = (ASTsimpleVariableReference) token;
			String ocodgen = atoken.getCodegenVariableName();
			return getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent, variableTypes);
		}
		if(token instanceof ASTstructureReference){
			ASTstructureReference atoken = (ASTstructureReference) token;
			// The dotted form built from the stem and keys, e.g. user.address.city, is the name
			// that is looked up.
			String ocodgen = getVariablenameFromStruct(atoken);
			if(ocodgen != null && !ocodgen.isEmpty()){
				return getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent, variableTypes);
			}
			return null;
		}
		if(token instanceof ASTarrayReference){
			ASTarrayReference atoken = (ASTarrayReference)token;
			// Array references are looked up as stem plus index, e.g. items[2] becomes items.2.
			String ocodgen = getVariablenameFromArray(atoken);
			if(ocodgen != null && !ocodgen.isEmpty()){
				return getVariableTypeFromAppcfcsOrCurrentfile(ocodgen, atoken, parent, variableTypes);
			}
			return null;
		}
		if(token instanceof ASTruntimeCall){
			ASTruntimeCall runtimeCall = (ASTruntimeCall)token;
			// Called with an empty variable name, so only nested calls and argument types decide
			// between function, functioninbuilt and functionwithvulnerableparam.
			return createFunctionType(runtimeCall);
		}
		return null;
	}
	/**
	 * Convenience overload with no parent hint; the lookup then starts from the token's own
	 * parent.
	 */
	public static VariableType getVariableReferenceTypeFromNode(Object token, java.util.List<VariableType> variableTypes) {
		return getVariableReferenceTypeFromNode(token, null, variableTypes);
	}

	/**
	 * Uses a fresh result list, so nothing collected earlier influences the outcome.
	 */
	public static VariableType getVariableReferenceTypeFromNode(Object token) {
		return getVariableReferenceTypeFromNode(token, null, new ArrayList<VariableType>());
	}

	/**
	 * Returns null only when the name is empty or the node has no page file; otherwise the result
	 * is never null. Example: an undefined name foo becomes variablenotfound and is cached for the
	 * file, while a name assigned from url.x is not cached because a later use may see a different
	 * assignment.
	 */
	public static VariableType getVariableTypeFromAppcfcsOrCurrentfile(String ocodgen, Node atoken, Node parent, java.util.List<VariableType> variableTypes){
		if(ocodgen != null && !ocodgen.isEmpty())
		{
			if(atoken != null && atoken.getPageFile() != null)
			{
				// A cache hit skips the whole AST walk; entries hold only results that cannot
				// change with the position of the use.
				Map<String, VariableType> fileCache = fileVariableCache.get();
				VariableType cached = fileCache.get(ocodgen);
				if (cached != null) {
					return cached;
				}

				// Never null; it is variablenotfound unless some definition before the use was
				// found.
				VariableType type = getVariableReferenceType(ocodgen, atoken, parent, variableTypes);

				// If the variable is not resolved in the current file, check Application.cfc/cfm
				boolean notFoundInCurrentFile = (type == null || type.getType() == null ||
					type.getType().equals("variablenotfound"));
				if (notFoundInCurrentFile) {
					// Always returns a non-null type, with a null type string when nothing is
					// found there, which is handled next.
					type = getVariableTypeFromApplicationcfcs(ocodgen, atoken.getPageFile().getAbsolutePath());
				}

				if (type.getType() == null) {
					type.setType("variablenotfound");
				}

				// Cache unresolved results and position-independent safe types.
				// Other types need position-aware analysis and are not cached.
				boolean safeToCache = notFoundInCurrentFile || isPositionIndependentSafeType(type.getType());
				// Unresolved results are cached because neither the page nor the Application
				// lookup depends on the use position.
				if (safeToCache) {
					fileCache.put(ocodgen, type);
				}
				return type;
			}
			else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Gets the variable name from the given AST node.
	 * Handles both simple variable references and structure references.
	 *
	 * @param token The AST node to extract variable name from
	 * @return The variable name or null if not found
	 */
	public static String getVariableReferenceNameFromNode(Object token){
		// Unwrap ASTevalcfoutput if present
		if(token instanceof ASTevalcfoutput){
			// Same unwrapping as in getVariableReferenceTypeFromNode; only the first child of the
			// output node is examined.
			ASTevalcfoutput evalNode = (ASTevalcfoutput)token;
			List<Node> childs = evalNode.getDirectChildren();
			if(childs.size() > 0){
				token = childs.get(0);
			}
		}

		// Handle simple variable reference
		if(token instanceof ASTsimpleVariableReference){
			ASTsimpleVariableReference atoken = (ASTsimpleVariableReference)token;
			// createFunctionType compares this name with the assigned variable to detect calls
			// that receive the variable itself; array references are not handled here and give
			// null.
			return atoken.getCodegenVariableName();
		}

		// Handle structure reference (e.g., user.id, arr[i].field)
		if(token instanceof ASTstructureReference){
			ASTstructureReference atoken = (ASTstructureReference)token;
			return getVariablenameFromStruct(atoken);
		}

		return null;
	}

	/**
	 * Climbs from the use to the page root, or the topmost ancestor if there is no root, then
	 * walks the whole page in source order collecting types. The result defaults to
	 * variablenotfound carrying the name; if the walk appended anything, the last typed entry of
	 * the entire list wins, which may be an entry the caller added before this call. Never returns
	 * null.
	 */
	public static VariableType getVariableReferenceType(String ocodgen, Node currentnode, Node parent, List<VariableType> variableTypes){
		if(null == parent){
			parent = currentnode.jjtGetParent();
		}

		// A node without a parent is treated as its own root.
		if(null == parent){
			parent = currentnode;
		}
		// Climbing to the root means the walk starts at the top of the page, so assignments made
		// before the enclosing block are seen.
		while(null != parent && !(parent instanceof ASTstart)){
			Node node = parent.jjtGetParent();
			if(null == node){
				break;
			}
			parent = parent.jjtGetParent();
		}

		// Track the starting size to detect if new types were added
		int startLength = variableTypes.size();
		// Try to find the variable type within the current pages AST
		_getVariableReferenceType(parent, ocodgen, currentnode, false, variableTypes);

		// Always set default to variablenotfound
		VariableType finaltype = new VariableType();
		finaltype.setValue(ocodgen);
		finaltype.setType("variablenotfound");

		// Only use new type if variableTypes was modified (list size increased)
		if(startLength < variableTypes.size()){
			// Use the LAST type for the matching variable (last reference in code typically matters)
			for(VariableType type : variableTypes){
				if(type != null && type.getType() != null){
					finaltype = type;
				}
			}
		}
		return finaltype;
	}

	/**
	 * Convenience overload starting with an empty result list and no parent hint.
	 */
	public static VariableType getVariableReferenceType(String ocodgen, Node currentnode) {
		return getVariableReferenceType(ocodgen, currentnode, null, new ArrayList<VariableType>());
	}

	/**
	 * Overload that appends into the caller's list, so earlier entries take part in the last-entry
	 * rule.
	 */
	public static VariableType getVariableReferenceType(String ocodgen, Node currentnode, List<VariableType> variableTypes) {
		return getVariableReferenceType(ocodgen, currentnode, null, variableTypes);
	}

	/**
	 * Lower-cases the name once here, so every comparison in the recursive walk can assume lower
	 * case; callers must not pass null, because the walker calls contains on it.
	 */
	public static void _getVariableReferenceType(Node parent,String ocodgen, Node currentnode, boolean currentNodeCrossed, java.util.List<VariableType> variableTypes){
		_getVariableReferenceTypeInternal(parent, ocodgen != null ? ocodgen.toLowerCase() : ocodgen,
										   currentnode, currentNodeCrossed, variableTypes, 0);
	}

	/**
	 * Walks the children of parent in order, appending a type for every definition of ocodgen it
	 * meets. Once a child containing the use has been processed and descended into, the walk
	 * stops, so definitions after the use are ignored. Bodies of functions other than the one
	 * containing the use are not entered, so their locals do not leak.
	 */
	private static void _getVariableReferenceTypeInternal(Node parent,String ocodgen, Node currentnode, boolean currentNodeCrossed, java.util.List<VariableType> variableTypes, int depth){
		// Depth and call budget are checked before any work, so exceeding either leaves the list
		// unchanged for this subtree.
		if(depth >= MAX_RECURSION_DEPTH) {
			return;
		}
		if(++analysisCallCount.get()[0] >= MAX_ANALYSIS_CALLS_PER_FILE) {
			return;
		}

		List<Node> childs = parent.getDirectChildren();
		// Carries the name for the admin:l10n case below; it is added only when that tag's var
		// attribute matches.
		VariableType vtype = new VariableType();
		vtype.setValue(ocodgen);

		// Dotted names rooted at cfcatch and names listed as static tag variables are constant
		// wherever they occur, so the walk ends immediately.
		if(ocodgen.contains(".")){
			String[] scopeParts = splitCache.computeIfAbsent(ocodgen, s -> s.split("\\."));
			if(scopeParts.length > 0){
				String scope = scopeParts[0];
				if(scope.equalsIgnoreCase("cfcatch")){
					addVariableType(constantType(), variableTypes);
					return;
				}

				if(isSafeStaticTagVariable(ocodgen)){
					addVariableType(constantType(), variableTypes);
					return;
				}
			}
		}

		// Else and catch branches hang off named attributes, not children, so they are appended to
		// the list walked below.
		Node elseNode = parent.getNamedAttribute("ELSE");
		if(null != elseNode){
			childs.add(elseNode);
		}

		Node catchNode = parent.getNamedAttribute("CATCH1");
		if(null != catchNode){
			childs.add(catchNode);
		}

		// The crossed flag is tested before each child, so the child that contains the use is
		// itself fully processed before the walk stops.
		for(Node node: childs){
			if(currentNodeCrossed){
				return;
			}

			if(metCurrentNode(node, currentnode)){
				currentNodeCrossed = true;
			}


			// cfloop is also a tag node but is handled in its own branch below.
			if (node instanceof ASTcftag && !(node instanceof ASTcfloop)){
				ASTcftag cftag = (ASTcftag) node;
				//<cfinclude template="include3.cfm" attr=""/>
				if("cfinclude".equalsIgnoreCase(cftag.getTagName())){
					ASTstart root = null;
					root = getIncludedFileRoot(cftag);
					if(null != root){
						VariableType type = getVariableReferenceType (ocodgen, root, variableTypes);
						addVariableType(type, variableTypes);
					}
				}
				//<cfparam name = "param_variable" value="param_value" type="param_type">
				else if("cfparam".equalsIgnoreCase(cftag.getTagName())){
					Node varnode = cftag.getNamedAttribute("name");
					Node typenode = cftag.getNamedAttribute("type");
					VariableType type = getTypeFromCfparamTypeTags(varnode, typenode, ocodgen);
					addVariableType(type, variableTypes);
				} // <admin:l10n var="safeTharRTH67Jt">
				else if("admin:l10n".equalsIgnoreCase(cftag.getTagName())){
					Node varnode = cftag.getNamedAttribute("var");
					if(varnode instanceof ASTliteral){
						Vector tokens = ((ASTliteral)varnode).tokens;
						for(int i=0;i<tokens.size();i++){
							Object t = tokens.get(i);

							if(t instanceof java.lang.String){
								if(((java.lang.String)t).equalsIgnoreCase(ocodgen)){
									vtype.setType("admin:l10n");
									addVariableType(vtype, variableTypes);
								}
							}
						}
					}
                }else if("cfsavecontent".equalsIgnoreCase(cftag.getTagName())){
                    Node varnode = cftag.getNamedAttribute("variable");
                    if(varnode instanceof ASTliteral) {
                        Object variableo = ((ASTliteral) varnode).tokens.get(0);
                        if (variableo instanceof String) {
                            String variable = (String) variableo;
                            if (ocodgen.equalsIgnoreCase(variable)) {
                                VariableType type = new VariableType();
                                boolean isvul = false;
                                for (Node n : cftag.getAllChildren()) {
                                    if (n instanceof ASTcftag && !"cfqueryparam".equalsIgnoreCase(((ASTcftag)n).getTagName())) {
                                        for (Node scnode : n.getAllChildren()) {
                                            VariableType itype = getVariableReferenceTypeFromNode(scnode, variableTypes);
                                            if (itype != null && itype.getType() != null && isVulnerableType(itype)) {
                                                addVariableType(itype, variableTypes);
                                                isvul = true;
                                            }
                                        }
                                    }
                                }
                                if (!isvul) {
                                    type.setType("constant");
                                    addVariableType(type, variableTypes);
                                }
                            }
                        }
                    }

                }//<cfquery></cfquery>
				else if(isSafeDynamicTagVariable(cftag,ocodgen)){
					addVariableType(constantType(), variableTypes);
					return;
				}

			}
			//<cfloop from=0 to =10  index ="var" ></cfloop>
			else if (node instanceof ASTcfloop){
				// The map check runs first, so safe loop result names end the walk before index
				// handling.
				if(isSafeDynamicTagVariable(node,ocodgen)){
					addVariableType(constantType(), variableTypes);
					return;
				}
				// The index variable counts as constant only when the use lies inside this loop; a
				// use after the loop gets no entry from it.
				Node index = node.getNamedAttribute("index");
				if(index instanceof ASTliteral){
					String varvalue = getAstliteralValue((ASTliteral)index);
					if(null != varvalue && varvalue.equalsIgnoreCase(ocodgen)){
						//Only if currentnode is withinthe cfloop
						Node loopParent = currentnode;
						while(loopParent != null){
							if (loopParent == node){
								VariableType type = new VariableType();
								type.setType("constant");
								addVariableType(type, variableTypes);
								break;
							}
							loopParent = loopParent.jjtGetParent();
						}
					}

				}
			}
			else if(node instanceof ASTcfargument){
				// Arguments contribute only when they belong to the same function as the use.
				checkCfargument(node, ocodgen, variableTypes, currentnode);
			}//<cfset uuid = createUUID() />
			else if(node instanceof ASTcfscriptStatement){
				getVariableReferenceTypeFromCfscriptstatement(node, ocodgen, currentnode, variableTypes);
			}

			//cfscript scope - cfscript node contains all cfscript statements inside
			if (node instanceof ASTcfscript) {
				Node key = null;
				Node value = null;
				for(Node inode : node.getDirectChildren()) {
					List<Node> parentChildren = inode.jjtGetParent().getAllChildren();
					boolean flag = false;
					for(int i=0;i<parentChildren.size();i++){
						if(i > 0){
							// The previous sibling should not be the current node or within the current node
							Node n1 = parentChildren.get(i); Node n2 = parentChildren.get(i-1);
							// If the statement just before this one contains the use, the use has
							// been passed, so the entire walk ends, not only this script block.
							if(n1 == inode && containsNode(n2,currentnode)){
								flag = true;
								break;
							}
						}
					}
					if(flag){return;}

					// only inside a function
					if(inode instanceof ASTcffunction){
						List<Node> fchilds = inode.getAllChildren();
						if(fchilds.size() > 0){
							Node pnode = fchilds.get(0);
							if(pnode instanceof ASTparameterDefinition){
								List<Node> ipnode = pnode.getAllChildren();
								for(Node n : ipnode){
									checkCfargument(n, ocodgen, variableTypes, currentnode);
								}
							}
						}
					}
					// A var declaration wraps the assignment statement; unwrapping lets the LVAL
					// and RVAL lookup below see it.
					if(inode instanceof ASTvariableDefinition && inode.getDirectChildren().size() > 0){
						inode = (Node)inode.getDirectChildren().get(0);
					}

					if(inode instanceof ASTcfscriptStatement){
						key = ((ASTcfscriptStatement)inode).getNamedAttribute("LVAL");
						value = ((ASTcfscriptStatement)inode).getNamedAttribute("RVAL");
					}
					// A statement without an LVAL may be a setVariable("name", value) call; when
					// the literal first argument names the variable, the second argument's type is
					// recorded.
					if(null == key && inode instanceof ASTcfscriptStatement){
						Node expr = ((ASTcfscriptStatement)inode).getNamedAttribute("EXPR");
						if(expr instanceof ASTruntimeCall){
							ASTruntimeCall runtime = (ASTruntimeCall)expr;
							String funcname = runtime.getFunctionName();
							if("setvariable".equalsIgnoreCase(funcname)){
								List<Node> args = runtime.getParameters().getDirectChildren();
								Node varnode = args.get(0);
								if(varnode instanceof ASTliteral){
									String varvalue = getAstliteralValue((ASTliteral)varnode);
									if(null != varvalue && varvalue.equalsIgnoreCase(ocodgen)){
										Node valuenode = args.get(1);
										getType(valuenode, ocodgen, expr, variableTypes);
									}
								}
							}
							getVariableReferenceTypeFromCfscriptstatement(node, ocodgen, node, variableTypes);
						}

					}else{
						getVariableReferenceTypeFromCfscriptstatement(inode, ocodgen, node, variableTypes);
					}
				}
				continue;
			}

			// A function body is entered only when its name matches the function enclosing the
			// use, compared case-insensitively; a use outside any function skips every function
			// body.
			boolean isOtherfunction = false;
			// Check if node is a child of the function where the vulnerability is present
			if(node instanceof ASTfunctionDefinition){
				isOtherfunction = true;
				String currentfuncname = ((ASTfunctionDefinition) node).getUserName();
				String orignodefunc = getFunctionnameOfArgument(currentnode);
				// Same function if both are not null and are same
				if(currentfuncname != null && orignodefunc != null && currentfuncname.equalsIgnoreCase(orignodefunc)){
					isOtherfunction = false;
				}

			}
			if(!isOtherfunction){
				// Each child is walked with the crossed flag reset; after returning, the flag set
				// by metCurrentNode for this child ends the walk.
				_getVariableReferenceTypeInternal(node, ocodgen, currentnode, false, variableTypes, depth + 1);
				if(currentNodeCrossed){
					return;
				}
			}
		}//for
	}

	/**
	 * Checks if the node is a cfargument of the same function as currentnode
	 * Resolves the type of ocodgen from the cfargument's type attribute
	 */
	private static void checkCfargument(Node n, String ocodgen, List<VariableType> variableTypes, Node currentnode) {
		if(n instanceof ASTcfargument){
			ASTcfargument cftag = (ASTcfargument) n;
			String currentnodefunc = getFunctionnameOfArgument(cftag);
			String orignodefunc = getFunctionnameOfArgument(currentnode);
			if(currentnodefunc != null && orignodefunc != null && currentnodefunc.equalsIgnoreCase(orignodefunc)){
				Node varnode = cftag.getNamedAttribute("name");
				Node typenode = cftag.getNamedAttribute("type");
				VariableType type = getTypeFromCfparamTypeTags(varnode, typenode, ocodgen);
				addVariableType(type, variableTypes);
			}
		}
	}

	/**
	 * Identity test first, then a lookup in the lazily built descendant set, which is cached per
	 * thread for the node being tested, so repeated tests against the same subtree are constant
	 * time.
	 */
	private static boolean containsNode(Node n2,Node currentnode){
		if(n2 == currentnode)
			return true;
		if(n2 == currentnode)
			return true;
		if(currentnode == null)return false;

		Map<Node, Set<Node>> cncMap = containsNodeCache.get();
		Set<Node> cachedChildren = cncMap.get(n2);
		if (cachedChildren == null) {
			// Build cache of all descendant nodes recursively
			cachedChildren = new HashSet<>();
			buildContainsNodeCache(n2, cachedChildren);
			cncMap.put(n2, cachedChildren);
		}
		return cachedChildren.contains(currentnode);
	}


	/**
	 * Descends through both positional children and named attributes, because branches, LVAL and
	 * RVAL live in attributes; every node reached is added once per call.
	 */
	private static void buildContainsNodeCache(Node node, Set<Node> descendants) {
		int numChildren = node.jjtGetNumChildren();
		for (int i = 0; i < numChildren; i++) {
			Node child = node.jjtGetChild(i);
			if (child != null) {
				descendants.add(child);
				buildContainsNodeCache(child, descendants);
			}
		}
		// Iterate named attributes
		if (node instanceof NamedAttributeNode) {
			Enumeration<?> attrNames = node.getAttrNames();
			while (attrNames != null && attrNames.hasMoreElements()) {
				String key = attrNames.nextElement().toString();
				Node attr = node.getNamedAttribute(key);
				if (attr != null) {
					descendants.add(attr);
					buildContainsNodeCache(attr, descendants);
				}
			}
		}
	}

	/**
	 * Entries without a type string are dropped, so a list that grows always means at least one
	 * typed result was found.
	 */
	private static void addVariableType(VariableType type,List<VariableType> variableTypes){
		if(type != null  && null != type.getType()){
			variableTypes.add(type);
		}
	}



	//cftag : cfquery, cfhttp
	//cfloop is included for this method for efficiency
	private static boolean isSafeDynamicTagVariable(Node cftag,String ocodgen){
		// cfloop nodes are passed in directly and may not report a tag name, so the default
		// selects the cfloop entry of the map.
		String tagName = "cfloop" ;
		if (cftag instanceof ASTcftag && ((ASTcftag)cftag).getTagName()!= null ){
			tagName = ((ASTcftag)cftag).getTagName().toLowerCase();
		}
		if(SecurityAnalyzerConstants.dynamicTagVariablesMap.keySet().contains(tagName)){
			Map<String, List<String>> attrs = SecurityAnalyzerConstants.dynamicTagVariablesMap.get(tagName);
			if(null != attrs){
				for (Map.Entry<String, List<String>> entry : attrs.entrySet()) {
					//Eg : Entry Key is name="resuluttwo" for cfquery tag
					Node resultnode = cftag.getNamedAttribute(entry.getKey());
					if(null == resultnode || !(resultnode instanceof ASTliteral) ){
						continue;
					}
					Object token = ((ASTliteral)resultnode).tokens.get(0);
					if (token instanceof String){
						//attrscan ("recordcount","currentrow")
						List<String> values = entry.getValue();
						String value = (String) token;
						StringBuilder varBuilder = new StringBuilder(value.length() + 10);
						for(String attr : values){
							varBuilder.setLength(0);
							varBuilder.append(value).append(".").append(attr);
							//Eg datasourcename.recordcount == ocodgen == recordcount.1
							if(varBuilder.toString().equalsIgnoreCase(ocodgen)){
								return true;
							}
							//if attr.length is *, safe dynamic tag check is enough to return true. No need to check all values
							if(attr.equals("*") && ocodgen.startsWith(value)){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * A fresh object each time, because callers and later steps may change its value or type.
	 */
	private static VariableType constantType(){

		VariableType type = new VariableType();
		type.setType("constant");

		return type;

	}

	/**
	 * The first dotted segment is used as the tag key, so "cfquery.recordcount" matches when the
	 * map lists recordcount for cfquery; names with more segments can never equal tag plus one
	 * attribute.
	 */
	private static boolean isSafeStaticTagVariable(String ocodgen){
		String tag = ocodgen.split("\\.")[0].toLowerCase();
		//attrscan ("datasource","name")
		if(SecurityAnalyzerConstants.staticTagVariablesMap.keySet().contains(tag)){
			List<String> attrs = SecurityAnalyzerConstants.staticTagVariablesMap.get(tag);
			if(null != attrs){
				//Eg tag == cfquery and attr == resultname
				// ASTcfqueryresult Result = cfquery(name="resuluttwo")
				StringBuilder tagBuilder = new StringBuilder(tag.length() + 20);
				for(String str : attrs){
					tagBuilder.setLength(0);
					tagBuilder.append(tag).append(".").append(str);
					if(tagBuilder.toString().equalsIgnoreCase(ocodgen)){
						return true;
					}
				}
			}
		}


		return false;
	}

	//Return true if node contains currentnode
	//Used to stop looking for ocodgen beyond the node
	private static boolean metCurrentNode(Node node,Node currentnode){
		if(currentnode == null)return false;
		//First check FOR the complete node
		if(containsNode(node,currentnode)){
			return true;
		}
		try{
			// Getin the start attribute values for the node to find values starting with the currentnode
			Enumeration iter = node.getAttrNames();
			while(iter.hasMoreElements()){
				String name = (String)iter.nextElement();
				Node inode = node.getNamedAttribute(name);
				if(inode instanceof ASTliteral){
					Vector tokens = ((ASTliteral)inode).tokens;
					for(int i=0;i<tokens.size();i++){
						Object t = tokens.get(i);
						if(t == currentnode){
							return true;
						}
					}
				}
			}
		}//try
		catch(Throwable e){
			return false;
		}
		return false;
	}

	/**
	 * Handles one assignment statement, taking the assigned name from LVAL and deciding by the
	 * kind of RVAL. It matches when the name equals ocodgen, when the statement assigns a struct
	 * literal to ocodgen's parent, or, for cookie-scoped names, when the assignment target is a
	 * prefix of ocodgen. The node argument supplies context for encoder checks and nested lookups.
	 */
	public static void getVariableReferenceTypeFromCfscriptstatement(Node inode, String ocodgen,Node node, List<VariableType> variableTypes) {

		Node key = null;
		Node value = null;
		if (inode instanceof ASTcfscriptStatement) {
			key = ((ASTcfscriptStatement) inode).getNamedAttribute("LVAL");
			value = ((ASTcfscriptStatement) inode).getNamedAttribute("RVAL");
		}
		//<cfset var1 = "test">
		if(key instanceof ASTsimpleVariableReference || key instanceof ASTstructureReference || key instanceof ASTarrayReference){
			String codgen = "";
			if(key instanceof ASTsimpleVariableReference){
				codgen = ((ASTsimpleVariableReference)key).getCodegenVariableName();
			}else if(key instanceof ASTarrayReference){
				ASTarrayReference s = (ASTarrayReference)key;
				codgen = getVariablenameFromArray(s);
			}else{
				ASTstructureReference s = (ASTstructureReference)key;
				codgen = getVariablenameFromStruct(s);
			}
			//Array Example: 		<cfset vararray = [1,2,3] >
			//Array Inner Example: 	<cfset vararray[1] ="1"
			if(value instanceof ASTArrayInitializer){
				List intlzrs = ((ASTArrayInitializer)value).getInitializers();
				if(ocodgen.contains(".")){
					String[] parts = ocodgen.split("\\.");
					// Example: vararray.1
					if(parts.length >= 2){
						if(parts[0].equalsIgnoreCase(codgen)){
							int idx = 0;
							try{
								idx = Integer.parseInt(parts[1]);
								Object innernode = intlzrs.get(idx -1);
								getVariableReferenceTypeFromNode(innernode, value, variableTypes);
							}catch(Exception e){
								//not an int
							}

						}
					}
				}
			}
			// Example: user.email splits into user and email, used to match a struct literal
			// assigned to user.
			String dotOcodgen = ""; String afterdotOcodgen = "";
			//See if the .vaibale structure is set
			//<cfset User = structnew();
			//<cfset User.Email = "email value" >
			if(ocodgen.contains(".")){
				dotOcodgen = ocodgen.substring(0,ocodgen.lastIndexOf("."));
				afterdotOcodgen = ocodgen.substring(ocodgen.lastIndexOf(".")+1,ocodgen.length());
			}
			//Example: <cfset url = "vulnerable value">
			if(ocodgen.equalsIgnoreCase(codgen) ||(dotOcodgen.equalsIgnoreCase(codgen) && value instanceof ASTStructInitializer)){
				// A single string or scalar token is a constant. Otherwise tokens are resolved one
				// by one, and the first vulnerable token decides unless earlier text carries a
				// cfqueryparam marker. If no token is vulnerable, the assignment is constant.
				if(value instanceof ASTliteral){
					// ASTLiteral can have one or more tokens
					// Process each token until any one of them is vulnerable
					Vector tokens = ((ASTliteral)value).tokens;
					VariableType type = null;
					VariableType currentvulnerableNode = new VariableType();
					currentvulnerableNode.setType("constant");
						for(int i=0;i<tokens.size();i++){
						Object t = tokens.get(i);
						// Eg String literal, <cfset i ="my name is inquiry">
						if(tokens.size() == 1 && t instanceof String){
							VariableType itype = new VariableType();
							itype.setType("constant");
							itype.setValue((String)t);
							addVariableType(itype, variableTypes);
							return;
						}else if(tokens.size() == 1 && !(t instanceof Node)){
							VariableType itype = new VariableType();
							itype.setType("constant");
							// do not cast this, Strings are not trimmed here
							itype.setValue(String.valueOf(t));
							addVariableType(itype, variableTypes);
							return;
						}else{
							ArrayList<VariableType> ivariableTypes = new ArrayList<VariableType>();
							//Example '#a & #b'
							if(t instanceof ASTsimpleVariableReference){
								String iocodgen = ((ASTsimpleVariableReference)t).getCodegenVariableName();
								if(codgen.equalsIgnoreCase(iocodgen)){
									if(variableTypes.size() > 0){
										continue;
									}
									VariableType itype = new VariableType();
									itype.setType("variablenotfound");
									addVariableType(itype,variableTypes);
									return;
								}else{
									getType(t, codgen, inode, ivariableTypes);
								}
							}
							else{
								getType(t, codgen, inode, ivariableTypes);
							}

							if(null != type && tokens.size() == 1){
								addVariableType(type, variableTypes);
							}
							// A token that produced no typed result cannot be classified, so the
							// whole assignment is recorded as variablenotfound.
							if(ivariableTypes.size() == 0){
								currentvulnerableNode = new VariableType();
								currentvulnerableNode.setType("variablenotfound");
								addVariableType(currentvulnerableNode, variableTypes);
								return;
							}else if(isVulnerableXssType(ivariableTypes.get(ivariableTypes.size()-1), node)){
								// Example: cfquery(sql:"selectsssss" & " where x ="&arguments.SearchStr &                " and AD_Client_ID in ("& #ctx.getVariable "#getInactiveTabs()#G")#)")
								currentvulnerableNode = ivariableTypes.get(ivariableTypes.size()-1);
								boolean hasCfqueryparam = false;
								if(null != currentvulnerableNode && isVulnerableXssType(currentvulnerableNode, null)){
									// search backwards to check If the node contains cfqueryparam
									if(i>0){
										for(int j=i-1;j>=0;j--){
											ArrayList<VariableType> iivariableTypes = new ArrayList<VariableType>();
											getType(tokens.get(j), codgen,node ,iivariableTypes);
											if(iivariableTypes.size() > 0){
												VariableType previousToken = iivariableTypes.get(iivariableTypes.size()-1);
												if(isConstantType(previousToken)){
													String pvalue = previousToken.getValue();
													if(pvalue != null && pvalue.toLowerCase().contains("cfqueryparam")){
														hasCfqueryparam = true;
														currentvulnerableNode = constantType();
														break;
													}
												}
											}
											else{
												break;
											}
										}
									}
									// Without a cfqueryparam marker the token scan ends, and the
									// vulnerable type is recorded below.
									if(!hasCfqueryparam){
										break;
									}
								}
								if(!hasCfqueryparam){
									addVariableType(currentvulnerableNode, variableTypes);
									return;
								}

							}
						}
					}

					addVariableType(currentvulnerableNode, variableTypes);
					return;
				}//ASTLiteral
				else if(value instanceof ASTruntimeCall){
					//Not an inbuiltmethod ,Ex UDF, then check its parameters
					//<cfset customname=addApostrophe(getPageContext().getRequest().getParameter("customname") )>
					//NOTE: call done with varname.
					addVariableType(createFunctionType(value,codgen),variableTypes);
					return;
				}else if(value instanceof ASTstructureReference && value.getNamedAttribute("STEM") instanceof ASTarrayReference) {
					//Example: <cfset strURL = ArrayMerge>
					VariableType type = new VariableType();
					type.setType("vulnerable");
					addVariableType(type,variableTypes);
					return;
				}
				else if(value instanceof ASTStructInitializer){
					//Example: <cfset strURL = { folderId = matcherResponse.getFolderId(),name = matcherResponse.getName()} />
					Map struct = ((ASTStructInitializer) value).getInitializers();
					for(Iterator entries = struct.entrySet().iterator();entries.hasNext();) {
	                    Map.Entry thisEntry = (Map.Entry) entries.next();
	                    Object k = thisEntry.getKey();
	                    if(k instanceof Token){
	                    	String v = ((Token)k).toString();
	                    	if(v.equalsIgnoreCase(afterdotOcodgen)){
								Node structNode = (Node) thisEntry.getValue();
								VariableType type = null;
		                    	if(structNode instanceof ASTliteral){
		                    		Vector tokens=((ASTliteral)structNode).tokens;
		    						Object n = tokens.get(0);
		                    		getType(n,codgen,node, variableTypes);
		                    	}else{
									getType(structNode,codgen,node, variableTypes);
								}
		                    }
	                    }
	                }

				}//Inorder to handle case <cfset bool = test neq today>
				else if(value instanceof ASToperator){
					// Operator expressions are resolved operand by operand, recording the first
					// vulnerable operand or a single constant.
					getTypeFromASTOperator((ASToperator) value,codgen, inode, variableTypes);
				}
				//<cfset uuid = createUUID() />
				//<cfset a =f(b)>
				else{
					getType(value,codgen,inode,variableTypes);
				}

			}else if(ocodgen.startsWith(codgen.toLowerCase()) && ocodgen.toLowerCase().startsWith("cookie.")){
				/*
				<cfset units = "pim">
				<cfset user = structnew() >
				<cfset user.var1="values,values1">
				<cfset user.var1.length="values,values1">
				preservesinglequotes(user.var1)
				*/
				// Get the type of the codgen ocodgen starts with
				try{
					if(ocodgen.charAt(codgen.length()) == '.' && value instanceof ASTsimpleVariableReference){
						String newvar = ((ASTsimpleVariableReference) value).getStartToken() + "." + ocodgen.substring(codgen.length()+1,ocodgen.length());
						getVariableReferenceType(newvar,inode,node,variableTypes);
					}
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		}
	}


	/*
	 * Get type for string Operators or other inbuiltfunctions
	 */
	private static void getTypeFromASTOperator(ASToperator value, String codgen, Node inode, List<VariableType> variableTypesFinal){
		for (Node operator:value.getDirectChildren() ){
			java.util.List<VariableType> variableTypes = new ArrayList<VariableType>();
			if( operator instanceof ASTsimpleVariableReference){
				String iocodgen = ((ASTsimpleVariableReference)operator).getCodegenVariableName();
				// Self-references are skipped when something is already collected, so x = x & "a"
				// inherits x's earlier type.
				if(codgen.equalsIgnoreCase(iocodgen)){
					if(variableTypesFinal.size() > 0){
						continue;
					}
					VariableType type = new VariableType();
					type.setType("variablenotfound");
					addVariableType(type,variableTypesFinal);
					return;
				}else{
					getType(operator, codgen, inode, variableTypes);
				}
			}else{
				getType(operator, codgen, inode, variableTypes);
			}
			VariableType finaltype = new VariableType();
			for(VariableType itype : variableTypes){
				if(itype!= null && itype.getType() != null){
					finaltype = itype;
				}
			}
			if(isVulnerableXssType(finaltype, inode)){
				finaltype.setValue(codgen);
				addVariableType(finaltype,variableTypesFinal);
				return;
			}
		}
		// check if there anyother type which is vulnerable
		// if yes, return
		for(VariableType vt:variableTypesFinal){
			if(isVulnerableXssType(vt, inode)){
				return;
			}
		}
		// TODO: Once VUlnerability is found, other caller should stop processing
		//If all are const types, just return one const
		addVariableType(constantType(), variableTypesFinal);
		return;
	}

	/**
	 * Compares the start token's text with the configured set of logic keywords.
	 */
	private static boolean isConditionLogic(Node node){
		if(node.getStartToken() != null){
			String nodestr = node.getStartToken().toString();
			if(SecurityAnalyzerConstants.LOGIC_NODES.contains(nodestr)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the text only for a literal made of exactly one string token; interpolated literals
	 * with several tokens, empty literals and scalar tokens give null.
	 */
	private static String getAstliteralValue(ASTliteral node){
		Vector tokens = node.tokens;
		if(tokens.size() > 1){
			return null;
		}
		for(int i=0;i<tokens.size();i++){
			Object t = tokens.get(i);
			if(t instanceof java.lang.String){
				return (java.lang.String)t;
			}
		}
		return null;
	}


	/**
	 * Parsed roots of included templates, keyed by absolute path and shared by all threads until
	 * clearAllCaches.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String,ASTstart> includedFileNodeMap = new java.util.concurrent.ConcurrentHashMap<String,ASTstart>();
	// Track failed parse attempts to avoid re-parsing files that have invalid syntax
	private static final java.util.Set<String> includedFileParseFailures = java.util.concurrent.ConcurrentHashMap.newKeySet();
	// Cache resolved paths to avoid File.exists() + File.getAbsolutePath() on every call
	private static final java.util.concurrent.ConcurrentHashMap<String, String> resolvedPathCache = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private static ASTstart getIncludedFileRoot(ASTcftag cftag){
		Node importnode = cftag.getNamedAttribute("template");
		String importpath = "";
		if(importnode instanceof ASTliteral){
			Vector tokens = ((ASTliteral)importnode).tokens;
			if(tokens.size() > 1){
				return null;
			}
			for(int i=0;i<tokens.size();i++){
				Object t = tokens.get(i);

				if(t instanceof java.lang.String){
					importpath = (java.lang.String)t ;
				}
			}
		}
		try{
			FusionContext current = FusionContext.getCurrent();
			if (current == null || current.getPagePath() == null) {
				return null;
			}
			// Cache the resolved absolute path to avoid repeated File I/O
			String pagePath = current.getPagePath();
			// The key includes the including page, because the same template string can resolve
			// differently from different pages.
			String pathCacheKey = pagePath + "|" + importpath;
			String resolvedAbsPath = resolvedPathCache.get(pathCacheKey);
			if (resolvedAbsPath == null) {
				// The candidate path is formed by appending "/../" and the template to the current
				// page path; if it does not exist, the context maps the template instead.
				String relPath = pagePath + "/../" + importpath;
				if(!new File(relPath).exists()){
					importpath = current.getRealPath(importpath);
				}else{
					importpath = relPath;
				}
				resolvedAbsPath = new File(importpath).getAbsolutePath();
				resolvedPathCache.put(pathCacheKey, resolvedAbsPath);
			}

			// First check if we've previously parsed this file successfully
			ASTstart cachedRoot = includedFileNodeMap.get(resolvedAbsPath);
			if (cachedRoot != null) {
				return cachedRoot;
			}

			// If we've previously failed to parse this file, skip retry
			if (includedFileParseFailures.contains(resolvedAbsPath)) {
				return null;
			}

			// Parsing runs under a context pointing at the included file, so its own relative
			// references resolve; the previous context is put back before caching.
			FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(resolvedAbsPath));
			ASTstart root = null;
			try{
				NeoTranslator nt = new NeoTranslator(FusionContext.getCurrent().application);
				root = parseWithEncodingFallback(nt, resolvedAbsPath);
			}catch(Exception e){
				SecurityAnalyzerUtils.logException(e, "warning");
			}
			FusionContext.setCurrent(current);

			// Cache successful parse result, or mark as failed
			if (root != null) {
				// Parser state is released before the root is shared. If another thread cached
				// this path first, putIfAbsent keeps that root while this call still returns its
				// own.
				ParserStateCleanup.releaseParserState(root);
				includedFileNodeMap.putIfAbsent(resolvedAbsPath, root);
			} else {
				includedFileParseFailures.add(resolvedAbsPath);
			}

			return root;
		}//try

		catch (NullPointerException e){
			return null;
		}
	}
	/**
	 * Starts at the node's parent and tests ancestors from the grandparent upward, stopping at the
	 * page root; returns the first enclosing function definition's name, or null outside any
	 * function.
	 */
	private static String getFunctionnameOfArgument(Node cftag){
		if(null == cftag) return null;
		Node functionnode = cftag.jjtGetParent();
		String funcname = null;
		while(functionnode != null  && !(functionnode instanceof ASTstart)){
			functionnode = functionnode.jjtGetParent();
			if(functionnode instanceof ASTfunctionDefinition){
				funcname = ((ASTfunctionDefinition)functionnode).getUserName();
				break;
			}
		}
		return funcname;
	}
	/**
	 * The name may match plainly or with an arguments. prefix. A missing or non-literal type
	 * attribute, or a type not in the allowed list, gives cfparaminvalid; an allowed type keeps
	 * its declared spelling. Example: type="string" makes isVulnerableType true, while other
	 * allowed types do not. No match yields a typeless object that addVariableType drops.
	 */
	private static VariableType getTypeFromCfparamTypeTags(Node varnode, Node typenode, String ocodgen){
		VariableType vtype = new VariableType();
		if(varnode instanceof ASTliteral){
			Vector tokens = ((ASTliteral)varnode).tokens;
			for(int i=0;i<tokens.size();i++){
				Object t = tokens.get(i);

				if(t instanceof java.lang.String){
					String var = (java.lang.String)t;
					if(var.equalsIgnoreCase(ocodgen) || ("arguments."+var).equalsIgnoreCase(ocodgen)){
						vtype.setValue(ocodgen);
						if(typenode == null || !(typenode instanceof ASTliteral)){
							vtype.setType("cfparaminvalid");
							return vtype;
						}
						Object type = ((ASTliteral)typenode).tokens.get(0);
						if(type instanceof java.lang.String){
							String typestr = (java.lang.String)type;
							if(Arrays.asList(SecurityAnalyzerConstants.PARAM_TYPES_ALLOWED).contains(typestr.toLowerCase())){
								//Type is present in cfparam is one of allowed values
								vtype.setType(typestr);
							}else{
								vtype.setType("cfparaminvalid");
							}
							return vtype;
						}
					}
				}
			}//for
		}
		return vtype;
	}

	/**
	 * Resolves one expression node or token and appends exactly one entry, except for a struct
	 * reference naming the assigned variable itself, which adds nothing. Strings are constant,
	 * calls become function types, literals are judged by their first token, arrays are constant
	 * only when every element resolves non-vulnerable, and unknown kinds default to vulnerable.
	 */
	private static void getType(Object t, String codgen,Node node, java.util.List<VariableType> variableTypes){
		VariableType type = new VariableType();
		type.setValue(codgen);
		if( t instanceof ASTsimpleVariableReference){
			String iocodgen = ((ASTsimpleVariableReference)t).getCodegenVariableName();
			// A self-reference repeats the last collected type, or records variablenotfound when
			// nothing is collected yet.
			if(codgen.equalsIgnoreCase(iocodgen)){
				if(variableTypes.size() > 0){
					addVariableType(variableTypes.get(variableTypes.size()-1),variableTypes);
					return;
				}else{
					type.setType("variablenotfound");
					addVariableType(type,variableTypes);
					return;
				}
			}
			// The lookup appends into the same list and returns its last typed entry, which is
			// appended again at the end of this method.
			type = getVariableReferenceType(iocodgen,node,variableTypes);
		}else if(t instanceof ASTstructureReference){
			ASTstructureReference s = (ASTstructureReference)t;
			String iocodgen = getVariablenameFromStruct(s);
			if(codgen.equalsIgnoreCase(iocodgen)){return;}
			type = getVariableReferenceType(iocodgen,node,variableTypes);
		}else if(t instanceof ASTarrayReference){
			ASTarrayReference s = (ASTarrayReference)t;
			String iocodgen = getVariablenameFromArray(s);
			type = getVariableReferenceType(iocodgen,node,variableTypes);
		}else if(t instanceof String){
			type.setType("constant");
			type.setValue((String)t);
		}//<cfset person = getperson() />
		else if(t instanceof ASTruntimeCall){
			//Ex <cfset p1 = query.getvalue() />
			type = createFunctionType(t, codgen);
		}else if(t instanceof ASTliteral){
			Vector tokens = ((ASTliteral)t).tokens;
			// Only the first token of a literal is resolved; later tokens of an interpolated
			// literal are not examined here.
			for(int i=0; i < 1 && i < tokens.size(); i++){
				Object token = tokens.get(i);
				getType(token, codgen,node,variableTypes);
			}
		}else if(t instanceof ASToperator){
			getTypeFromASTOperator((ASToperator) t, codgen, node,variableTypes);
		}
		//Example: <cfset arr2 = [var1test,var2test]> OR <cfset arr = arrayNew(1)>
		//OR <cfset record.items = [{"itemerror"= itemerror},{"item"= item}]>
		else if(t instanceof ASTArrayInitializer){
			List arrayInits = ((ASTArrayInitializer)t).getInitializers();
			boolean allSafe = true;
			if(arrayInits != null){
				for(Object init : arrayInits){
					List<VariableType> initTypes = new ArrayList<VariableType>();
					getType(init, codgen, node, initTypes);
					// An element that yields no typed result makes the whole array vulnerable, as
					// does a vulnerable last entry for any element.
					if(initTypes.isEmpty()){ allSafe = false; break; }
					VariableType lastType = initTypes.get(initTypes.size()-1);
					if(lastType != null && isVulnerableType(lastType)){ allSafe = false; break; }
				}
			}
			type.setType(allSafe ? "constant" : "vulnerable");
		}
		//By default all other are not checked
		else{
			type.setType("vulnerable");
		}
		addVariableType(type,variableTypes);
	}

	/**
	 * Starts as "function" and upgrades while scanning arguments. An argument naming var, or a
	 * nested call to a non-safe function, makes it functionwithvulnerableparam; a safe or other
	 * built-in outer call checks each argument's type. Example: uCase(url.name) becomes
	 * functionwithvulnerableparam, while a user-defined myFn(1) stays "function". The value is set
	 * to the called function's name.
	 */
	private static VariableType createFunctionType(Object t, String var){
		VariableType type = new VariableType();
		type.setType("function");
		ASTruntimeCall func = (ASTruntimeCall) t;
		ASTfuncparams funcparams = func.getParameters();
		for(Node param : funcparams.getDirectChildren()){
			if(var.equalsIgnoreCase(getVariableReferenceNameFromNode(param))){
				type.setType("functionwithvulnerableparam");
				break;
			}
				if( param instanceof ASTruntimeCall){
					//Check for specific inbuilt functions whether they are methods
					ASTruntimeCall paramFunc = (ASTruntimeCall)param;
					String paramFuncName = paramFunc.getFunctionName();
					if(paramFuncName != null && isInbuiltSafeMethod(paramFuncName.toLowerCase())){
						VariableType paramType = createFunctionType(paramFunc, var);
						if(paramType != null && "functionwithvulnerableparam".equals(paramType.getType())){
							type.setType("functionwithvulnerableparam");
							break;
						}
					} else {
						type.setType("functionwithvulnerableparam");
						break;
					}
				}
				//If safemethod get the parameter type
				else if(isInbuiltSafeMethod(func.getFunctionName())){
					List<VariableType> variableTypes = new ArrayList<VariableType>();
					VariableType argtype = null;
					// Operator arguments are not resolved, so they never mark a built-in call as
					// tainted.
					if(!(param instanceof ASToperator)){
						argtype = getVariableReferenceTypeFromNode(param, variableTypes);
					}
					if(argtype != null && isVulnerableType(argtype)){
						type.setType("functionwithvulnerableparam");
						break;
					}
				} else if (isInbuiltMethod(func.getFunctionName())){
					List<VariableType> variableTypes = new ArrayList<VariableType>();
					VariableType argtype = null;
					if(!(param instanceof ASToperator)){
						argtype = getVariableReferenceTypeFromNode(param, variableTypes);
					}
					// A built-in call is marked functioninbuilt only while each argument examined
					// so far is non-vulnerable; the first tainted argument overrides it and stops
					// the scan.
					if(argtype == null || !isVulnerableType(argtype)){
						type.setType("functioninbuilt");
					} else {
						type.setType("functionwithvulnerableparam");
						break;
					}
				}
		  }
		type.setValue(func.getFunctionName());
		return type;
	}

	private static VariableType createFunctionType(Object t){
		// Uses an empty name, so no argument can match as a self-reference.
		return createFunctionType(t, "");
	}

	/**
	 * Joins the stem name and every non-null key with dots, e.g. user.address.city; a stem of any
	 * other kind leaves an empty prefix, giving names such as ".key".
	 */
	private static String getVariablenameFromStruct(ASTstructureReference s){
		Node stem = s.getNamedAttribute("STEM");
		String codgen = "";
		if(stem instanceof ASTsimpleVariableReference){
			codgen = ((ASTsimpleVariableReference)stem).getCodegenVariableName();
		}
		if(stem instanceof ASTarrayReference){
			codgen = getVariablenameFromArray((ASTarrayReference)stem);
		}
		String[] keys = s.getStructureKeys();
		if(CFLogs.SECURITY_LOG.isDebugEnabled()) {
			CFLogs.SECURITY_LOG.debug("[getVariablenameFromStruct] Keys: " + (keys != null ? String.join(".", keys) : "null"));
		}
		if(keys != null){
			for(String key : keys){
				if(key != null){
					codgen = codgen + "." + key;
				}
			}
		}
		if(CFLogs.SECURITY_LOG.isDebugEnabled()) {
			CFLogs.SECURITY_LOG.debug("[getVariablenameFromStruct] Final result: '" + codgen + "'");
		}
		return codgen;
	}


	/**
	 * Builds stem plus "." plus index: items[2] gives items.2 and items[i] gives items.i; any
	 * other index expression leaves the index empty, as in "items.".
	 */
	private static String getVariablenameFromArray(ASTarrayReference s){
			String codgen = "";
			Node stem = s.getNamedAttribute("STEM");
			if(stem instanceof ASTstructureReference ){
				codgen = getVariablenameFromStruct((ASTstructureReference)stem);
			} else if(stem instanceof ASTsimpleVariableReference){
				codgen = ((ASTsimpleVariableReference)stem).getCodegenVariableName();
			}
			Node index = s.getNamedAttribute("INDEX0");
			String indexstr = "";
			if(index instanceof ASTliteral){
				Vector tokens = ((ASTliteral)index).tokens;
				for(int i=0;i<tokens.size();i++){
					Object t = tokens.get(i);
					if(t instanceof java.lang.String){
						indexstr = (java.lang.String)t ;
					}else if(!(t instanceof Node)){
						indexstr = String.valueOf(t);
					}
				}
			}//cfdump (var=#arr[pg].innerArray#)
			else if(index instanceof ASTsimpleVariableReference){
				indexstr = ((ASTsimpleVariableReference) index).getCodegenVariableName();
			}
			codgen = codgen+"."+indexstr;

		return codgen;
	}


	/**
	 * Same as clearNodeCaches; kept as a separate entry point for callers.
	 */
	public static void resetVariables(){
		clearNodeCaches();
	}

	/**
	 * Clears only the calling thread's caches, so each analysing thread must call it between files
	 * or name-keyed results from the previous file will be reused.
	 */
	public static void clearNodeCaches(){
		containsNodeCache.get().clear();
		fileVariableCache.get().clear();
	}

	/**
	 * Shared static maps are cleared for every thread, while the per-thread caches are cleared
	 * only for the caller; the index flag is reset so later lookups use the directory walk until
	 * the index is rebuilt.
	 */
	public static void clearAllCaches(){
		containsNodeCache.get().clear();
		fileVariableCache.get().clear();
		splitCache.clear();
		appCfcIndex.clear();
		appCfcIndexBuilt = false;
		ApplicationcfcsNodeMap.clear();
		ApplicationcfcsVariableMap.clear();
		includedFileNodeMap.clear();
		includedFileParseFailures.clear();
		resolvedPathCache.clear();
		directoryEncodingCache.clear();
	}

	/**
	 * Reports a boolean security attribute that is missing, non-constant, computed by a function,
	 * or false, and records a pass when it is true. Example: httponly="false" reports AttribFalse;
	 * httponly="#flag#" with flag resolved as unresolved reports ValueNotPresent. Each literal
	 * token is evaluated separately.
	 */
	public static void checkBooleanAttribute(String key, TagNode node, CFMLSecurityAnalyzerValidator validator, String attribute, String vulnerabilityType){
		Node httponlyattr = node.getNamedAttribute(attribute);
		if(null == httponlyattr){
			validator.collectValidationResult(key,attribute+" "+RB.getString(RulesCommon.class, "AttribNotGiven"),null,vulnerabilityType,node);
			validator.collectInvalidValidationResult(key, false, node);
		}else if(httponlyattr instanceof ASTliteral){
			Vector tokens = ((ASTliteral)httponlyattr).tokens;
			String var = null;
			for(int i=0;i<tokens.size();i++){
				Object t = tokens.get(i);
				VariableType nodetype = null;
				if(t instanceof ASTsimpleVariableReference || t instanceof ASTstructureReference) {
					java.util.List<VariableType> variableTypes = new ArrayList<VariableType>();
					nodetype = getVariableReferenceTypeFromNode(t,variableTypes);
					// Constants carry their text as the value, which the boolean check below
					// evaluates.
					if(nodetype.getType().equals("constant")){
						var = nodetype.getValue();
					}else{
						if(isFunctionType(nodetype)){
							// A function-typed value lowers the severity to warning for this and
							// every later report from this call.
							vulnerabilityType = "warning";
						}
						validator.collectValidationResult(key,attribute+" "+RB.getString(RulesCommon.class, "ValueNotPresent"),nodetype,vulnerabilityType,httponlyattr);
						validator.collectInvalidValidationResult(key, false, httponlyattr);
					}
				}else if(t instanceof ASTruntimeCall){
					validator.collectValidationResult(key,attribute+" "+RB.getString(RulesCommon.class, "ValueNotPresent"),nodetype,"warning",httponlyattr);
				}
				// a script value (httponly=false) is a Boolean or Number token
				if(t instanceof java.lang.String || t instanceof Boolean || t instanceof Number){
					var = String.valueOf(t);
				}
				// Once set, var persists across later tokens, so each subsequent token repeats the
				// boolean verdict.
				if(null != var){
					if(!Cast._boolean(var)){
						validator.collectValidationResult(key,attribute+" "+RB.getString(RulesCommon.class, "AttribFalse"),nodetype,vulnerabilityType,httponlyattr);
						validator.collectInvalidValidationResult(key, false, httponlyattr);
					}else{
						validator.collectInvalidValidationResult(key, true, httponlyattr);
					}
				}
			}//for
		}
	}


	/**
	 * Maps each scanned directory to the path of its nearest Application file; the flag separates
	 * "no Application file" from "index not built", which selects the directory-walk fallback.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String, String> appCfcIndex = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private static volatile boolean appCfcIndexBuilt = false;

	/**
	 * Parsed roots of Application files, keyed by absolute path and shared across all files and
	 * threads.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String,Node> ApplicationcfcsNodeMap = new java.util.concurrent.ConcurrentHashMap<String,Node>();

	/**
	 * For each Application file path, a map from variable name to resolved type or to the
	 * not-found sentinel below.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String,java.util.concurrent.ConcurrentHashMap<String, VariableType>> ApplicationcfcsVariableMap = new java.util.concurrent.ConcurrentHashMap<String,java.util.concurrent.ConcurrentHashMap<String, VariableType>>();

	/**
	 * A shared sentinel compared by reference to mark names already known to be absent from an
	 * Application file; it is never returned to callers.
	 */
	private static final VariableType APP_CFC_VARIABLE_NOT_FOUND = new VariableType();
	static {
		APP_CFC_VARIABLE_NOT_FOUND.setType("variablenotfound");
		APP_CFC_VARIABLE_NOT_FOUND.setValue("__APP_CFC_NOT_FOUND__");
	}

	/**
	 * Build an index for Application.cfc and Application.cfm lookups.
	 * For each directory, finds the nearest Application.cfc or Application.cfm
	 * by walking up the parent hierarchy.
	 *
	 * @param allDirs Set of all directories that contain analyzed files
	 * @param dirsWithAppCfc Map of directory path to Application.cfc/cfm file path
	 */
	public static void buildApplicationCfcIndex(Set<String> allDirs, Map<String, String> dirsWithAppCfc) {
		// Clear entries from previous scans
		appCfcIndex.clear();

		// An empty directory set still marks the index as built, so later lookups report no
		// Application file instead of walking directories.
		if (allDirs == null || allDirs.isEmpty()) {
			appCfcIndexBuilt = true;
			return;
		}

		// For each directory, find nearest Application.cfc/cfm by walking up
		for (String dir : allDirs) {
			String nearestAppCfc = null;
			String current = dir;
			// Walks upward until an Application file is found. Example: with an Application file
			// only in /w, directory /w/a/b maps to /w's file. Keys must be in the same absolute
			// form as the collected directories for the lookups to match.
			while (current != null) {
				String appCfc = dirsWithAppCfc.get(current);
				if (appCfc != null) {
					nearestAppCfc = appCfc;
					break;
				}
				// Move to parent directory
				java.io.File parent = new java.io.File(current).getParentFile();
				current = (parent != null) ? parent.getAbsolutePath() : null;
			}
			if (nearestAppCfc != null) {
				appCfcIndex.put(dir, nearestAppCfc);
			}
		}
		appCfcIndexBuilt = true;
	}

	/**
	 * Scans the given paths for Application.cfc/cfm files and builds the directory index.
	 * All scan paths are collected first, so each directory resolves to its nearest
	 * Application.cfc/cfm regardless of which scan path reached it.
	 *
	 * @param scanPaths Semicolon-separated webroot paths or file paths to search
	 */
	public static void buildApplicationCfcIndex(String scanPaths) {
		// An empty or null path list leaves an empty but built index.
		if (scanPaths == null || scanPaths.isEmpty()) {
			appCfcIndex.clear();
			appCfcIndexBuilt = true;
			return;
		}

		// Accumulate all directories and Application.cfc/cfm locations
		// across all scan paths before resolving nearest parent.
		java.util.Set<String> allDirs = new java.util.HashSet<String>();
		Map<String, String> dirsWithAppCfc = new HashMap<String, String>();

		// Each path is trimmed; missing paths are skipped, and a file path contributes its parent
		// directory.
		String[] paths = scanPaths.split(";");
		for (String scanPath : paths) {
			File root = new File(scanPath.trim());
			if (!root.exists()) {
				continue;
			}

			// Walk directory tree to collect all directories and Application.cfc/cfm
			File startDir = root.isFile() ? root.getParentFile() : root;
			if (startDir == null) {
				continue;
			}

			collectAppCfcFiles(startDir, allDirs, dirsWithAppCfc);
		}

		// Now build the index with complete knowledge of all Application.cfc locations
		buildApplicationCfcIndex(allDirs, dirsWithAppCfc);
	}

	/**
	 * Recursively collect all directories and Application.cfc/cfm locations.
	 * Collects data only; the index is built in buildApplicationCfcIndex(allDirs, dirsWithAppCfc).
	 */
	private static void collectAppCfcFiles(File dir, java.util.Set<String> allDirs, Map<String, String> dirsWithAppCfc) {
		// A directory already in allDirs is not revisited, which avoids repeated work when scan
		// paths overlap.
		if (dir == null || !dir.isDirectory()) return;

		String dirPath = dir.getAbsolutePath();
		if (!allDirs.add(dirPath)) {
			return; // Already visited
		}

		// Check for Application.cfc first, then Application.cfm
		File appCfc = new File(dir, "Application.cfc");
		// Application.cfc takes precedence over Application.cfm in the same directory.
		if (appCfc.exists()) {
			dirsWithAppCfc.put(dirPath, appCfc.getAbsolutePath());
		} else {
			File appCfm = new File(dir, "Application.cfm");
			if (appCfm.exists()) {
				dirsWithAppCfc.put(dirPath, appCfm.getAbsolutePath());
			}
		}

		// Recurse into subdirectories
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					collectAppCfcFiles(child, allDirs, dirsWithAppCfc);
				}
			}
		}
	}

	private static VariableType getVariableTypeFromApplicationcfcs(String variablename, String path){
		VariableType type = new VariableType();
		type.setValue(variablename);
		if (variablename == null || variablename.isEmpty()) {
			return type;
		}

		// URL, FORM, CGI, COOKIE scope variables are runtime-only values from the HTTP request
		// and are not resolved via Application.cfc lookup.
		if (isRuntimeOnlyScope(variablename)) {
			return type;
		}

		// Use pre-built index for Application.cfc lookup if available
		// Each file path is passed; convert to directory for index lookup
		java.io.File pathFile = new java.io.File(path);
		// The caller passes a page file path; a directory passed directly is used as is.
		String dirPath = pathFile.isFile() ? pathFile.getParent() : path;
		if (dirPath == null) return type;

		String appCfcPath = appCfcIndex.get(dirPath);
		if (appCfcPath == null) {
			// If index was built but path not found, no Application.cfc exists for this directory
			if (appCfcIndexBuilt) {
				return type;
			}
			// Index not built yet - fall back to walking up the directories
			return getVariableTypeFromApplicationcfcsFallback(variablename, path);
		}

		// Index found the Application.cfc/cfm - look up the variable in it
		// Cache per (appCfcPath, variablename)
		java.util.concurrent.ConcurrentHashMap<String, VariableType> map =
			ApplicationcfcsVariableMap.computeIfAbsent(appCfcPath, k -> new java.util.concurrent.ConcurrentHashMap<String, VariableType>());
		VariableType cached = map.get(variablename);
		// A sentinel hit returns the fresh typeless object, so the caller marks the name
		// variablenotfound.
		if (cached != null) {
			if (cached == APP_CFC_VARIABLE_NOT_FOUND) {
				return type;
			}
			if (cached.getType() != null) {
				return cached;
			}
		}

		// The caller's context is put back afterwards, with its page path.
		FusionContext callerContext = FusionContext.getCurrent();
		String callerPath = callerContext == null ? null : callerContext.getPagePath();
		FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(appCfcPath));
		try {
			// The root is parsed once per Application file; putIfAbsent keeps the first stored
			// root when threads race.
			Node root = ApplicationcfcsNodeMap.get(appCfcPath);
			// Cache for all files
			if (null == root) {
				if (FusionContext.getCurrent().application != null) {
					NeoTranslator nt = new NeoTranslator(FusionContext.getCurrent().application);
					Node parsed = parseWithEncodingFallback(nt, appCfcPath);
					ParserStateCleanup.releaseParserState(parsed);
					Node existing = ApplicationcfcsNodeMap.putIfAbsent(appCfcPath, parsed);
					root = (existing != null) ? existing : parsed;
				}
			}

			List<VariableType> variableTypes = new ArrayList<VariableType>();
			if (null != root) {
				try {
					// A null use node means metCurrentNode never stops the walk, so every
					// definition in the Application file is collected and the last typed entry
					// wins.
					_getVariableReferenceType(root, variablename, null, false, variableTypes);
				} catch (Exception e) {
					// Variable not found in Application.cfc
				}
			}
			if (variableTypes.size() > 0) {
				for (VariableType itype : variableTypes) {
					if (itype != null && itype.getType() != null) {
						type = itype;
					}
				}
				map.put(variablename, type);
			} else {
				// Cache APP_CFC_VARIABLE_NOT_FOUND so repeated lookups for the same variable are O(1)
				map.put(variablename, APP_CFC_VARIABLE_NOT_FOUND);
			}
		} catch (java.io.IOException e) {
			// Failures other than I/O are swallowed without caching, so the next lookup of the
			// name retries the parse.
			SecurityAnalyzerUtils.logException(e, "warning");
		} catch (Exception e) {
			// Application.cfc parsing failed - variable stays as variablenotfound
		} finally {
			if (callerContext != null)
				callerContext.setPagePath(callerPath);
			FusionContext.setCurrent(callerContext);
		}
		return type;
	}

	/**
	 * Fallback method for Application.cfc lookup.
	 * Used when appCfcIndex hasn't been built yet; walks up the directory hierarchy.
	 */
	private static VariableType getVariableTypeFromApplicationcfcsFallback(String variablename, String path){
		// The first call usually receives a page file path, so these candidates do not exist and
		// the walk moves to the page's directory. Example: /w/a/p.cfm, then /w/a, then /w.
		File filepath = new File(path+File.separator+"Application.cfc");
		if(!filepath.exists()){
			filepath = new File(path+File.separator+"Application.cfm");
		}
		VariableType type = new VariableType();
		type.setValue(variablename);
		if(new File(path).exists() && filepath.exists()){
			String abspath = filepath.getAbsolutePath();
			// Try to get variable type for application.cfc from static map
			java.util.concurrent.ConcurrentHashMap<String, VariableType> map =
				ApplicationcfcsVariableMap.computeIfAbsent(abspath, k -> new java.util.concurrent.ConcurrentHashMap<String, VariableType>());
			VariableType cached = map.get(variablename);
			if (cached != null) {
				// A name already known to be missing from this file moves the search to the parent
				// directory.
				if (cached == APP_CFC_VARIABLE_NOT_FOUND) {
					// Already marked not found, skip to parent directory
				} else if (cached.getType() != null) {
					return cached;
				}
			} else {
				FusionContext callerContext = FusionContext.getCurrent();
				String callerPath = callerContext == null ? null : callerContext.getPagePath();
				FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(abspath));
				try {
					Node root = ApplicationcfcsNodeMap.get(abspath);
					if(null == root){
						if(FusionContext.getCurrent().application != null){
							NeoTranslator nt = new NeoTranslator(FusionContext.getCurrent().application);
							Node parsed = parseWithEncodingFallback(nt, abspath);
							ParserStateCleanup.releaseParserState(parsed);
							Node existing = ApplicationcfcsNodeMap.putIfAbsent(abspath, parsed);
							root = (existing != null) ? existing : parsed;
						}
					}
					List<VariableType> variableTypes = new ArrayList<VariableType>();
					// A name found in one Application file ends the search; a file that lacks the
					// name does not, so the walk continues upward, unlike the index path, which
					// consults only the nearest file.
					if(null != root && variablename != null && !variablename.isEmpty()){
						try{
							_getVariableReferenceType (root,variablename, null,false, variableTypes);
						} catch(Exception e){
							// Lookup failed - variable stays as variablenotfound
						}
					}
					if(variableTypes.size() > 0){
						for(VariableType itype : variableTypes){
							if(itype!= null && itype.getType() != null){
								type = itype;
							}
						}
						map.put(variablename, type);
					} else {
						map.put(variablename, APP_CFC_VARIABLE_NOT_FOUND);
					}
				} catch(java.io.IOException e){
					SecurityAnalyzerUtils.logException(e,"warning");
				} catch(Exception e){
					// Application.cfc parsing failed - variable stays as variablenotfound
				} finally {
					if (callerContext != null)
						callerContext.setPagePath(callerPath);
					FusionContext.setCurrent(callerContext);
				}
			}
		}
		// At this point, we traverse to the parent directory and try to retrieve the variable
		path=path.replace("\\", "/");
		int lastSlash = path.lastIndexOf("/");
		if (lastSlash > 0) {
			path = path.substring(0,lastSlash);
			return getVariableTypeFromApplicationcfcsFallback(variablename, path);
		}
		return type;
	}

}
