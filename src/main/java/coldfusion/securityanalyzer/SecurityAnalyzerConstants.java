/*
 * Holds the string, number and set constants shared across the security analyzer: rule keys,
 * report and option keys, tag and attribute names, encoding-function names, path patterns and
 * crypto names. Plain literals are compile-time constants. Every message string is read through
 * RB.getString, keyed on this class, during class initialization, and is then fixed while the
 * class stays loaded. Static blocks fill several public HashSets in textual order once, at load;
 * nothing here removes entries, and a HashSet keeps no iteration order.
 */
package coldfusion.securityanalyzer;

import coldfusion.util.RB;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class which has all the string constants needed throughout the package
 */

public class SecurityAnalyzerConstants {
	/**
	 * Key and value strings for a result structure. Values repeat across groups, so equals treats
	 * them as one: ERROR, RULETYPEERROR and ERRORTYPE all hold "error".
	 */
	public static final String STATUS                   		= "status";
	public static final String SUCCESS                  		= "success";
	/**
	 * SecurityAnalyzerUtils.logException logs at error level only when its type argument equals
	 * this value. Any other string, including null, goes to debug level.
	 */
	public static final String ERROR                    		= "error";
	public static final String ERRORMESSAGE             		= "errormessage";
	public static final String ERRORS                   		= "errors";
	public static final String INVALIDFILES             		= "invalidfiles";
	/**
	 * Key for the files that could not be parsed, kept apart from INVALIDFILES. A report can then
	 * tell the two kinds of failure apart.
	 */
	public static final String CANNOTPARSEFILES              	= "cannotparsefiles";
	public static final String ERRORSDESCRIPTION        		= "errorsdescription";
			
	/**
	 * A category label that differs from every rule key below and is not added to RULESSET.
	 */
	public static final String SECURITYRULE             		= "security";

	/**
	 * Each rule key from here down to LDAPINJECTIONKEY, together with UNSCOPEDVARIABLEKEY further
	 * down, is added to RULESSET. A key added later is not part of that set unless the static
	 * block adds it too.
	 */
	public static final String SQLINJECTIONKEY          		= "sqlinjection";
	public static final String GETVSPOSTKEY              		= "getvspost";
	public static final String XSSKEY                   		= "xss";
	public static final String CSRFKEY                  		= "csrf";
	public static final String COOKIEKEY                		= "cookiesvalidations";
	public static final String CFLOCATIONKEY            		= "cflocationvalidations";
	public static final String PASSWORDKEY              		= "passwords";
	public static final String FILEUPLOADKEY            		= "fileupload";
	public static final String HTMLTOPDFXSSKEY          		= "htmltopdfxss";
	public static final String FILEINJECTIONKEY         		= "fileinjection";
	public static final String TEMPLATEINJECTIONKEY				= "templateinjection";
	public static final String UNNAMEDAPPKEY         			= "unnamedapp";
	public static final String CRYPTOGRAPHYKEY         			= "cryptography";
	public static final String XMLSECURITYKEY					= "xmlsecurity";
	public static final String JAVASCRIPTINJECTIONKEY			= "javascriptinjection";
	public static final String COMMANDINJECTIONKEY				= "commandinjection";
	public static final String LDAPINJECTIONKEY					= "ldapinjection";
	
	// XML Injection Vulnerability Messages
	public static final String XMLSECURITYMESSAGE				= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"XmlSecurity");
	/**
	 * The XPath, XXE and XSLT messages sit beside the general XML security message and share the
	 * XMLSECURITYKEY rule. All of them are resolved once, when the class loads.
	 */
	public static final String XPATHINJECTIONMESSAGE			= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"XPathInjection");
	public static final String XXEINJECTIONMESSAGE				= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"XXEInjection");
	public static final String XSLTINJECTIONMESSAGE				= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"XSLTInjection");
	
	/**
	 * This key is declared apart from the other rule keys, but the static block still adds it to
	 * RULESSET as the last of its 18 entries.
	 */
	public static final String UNSCOPEDVARIABLEKEY				= "unscopedvariable";

	/**
	 * Holds the 18 rule keys in a HashSet, so a membership check costs one hash lookup. The set
	 * keeps no order, so a listing of rules taken from it can come out in any order.
	 */
	public static final Set<String> RULESSET                    = new HashSet<String>();
	static{
		RULESSET.add(SQLINJECTIONKEY);
		RULESSET.add(XSSKEY);
		RULESSET.add(CSRFKEY);
		RULESSET.add(COOKIEKEY);
		RULESSET.add(HTMLTOPDFXSSKEY);
		RULESSET.add(CFLOCATIONKEY);
		RULESSET.add(PASSWORDKEY);
		RULESSET.add(FILEUPLOADKEY);
		RULESSET.add(GETVSPOSTKEY);
		RULESSET.add(FILEINJECTIONKEY);
		RULESSET.add(UNNAMEDAPPKEY);
		RULESSET.add(CRYPTOGRAPHYKEY);
		RULESSET.add(XMLSECURITYKEY);
		RULESSET.add(JAVASCRIPTINJECTIONKEY);
		RULESSET.add(COMMANDINJECTIONKEY);
		RULESSET.add(TEMPLATEINJECTIONKEY);
		RULESSET.add(LDAPINJECTIONKEY);
		RULESSET.add(UNSCOPEDVARIABLEKEY);
	}

	/**
	 * RULENAME holds "name", the same value as NAME further down. RULEPRIORITY holds "severity",
	 * not the "priority" held by PRIORITY.
	 */
	public static final String RULENAME                 		= "name";
	public static final String RULEPRIORITY             		= "severity";
	
	/**
	 * Option keys for a scan request. FILEPATH holds "path", the same value as PATH in the report
	 * keys.
	 */
	public static final String THREADCOUNT 						= "threadcount";
	public static final String RECURSE 							= "recurse";
	public static final String LOGCODE 							= "logcode";
	public static final String EXCLUDE 							= "exclude";
	public static final String FILEPATH 						= "path";
	
	/**
	 * Keys for the flagged code fragment and its reference type in each finding.
	 */
	public static final String VULNERABLENODE 					= "vulnerablecode";
	public static final String REFERENCETYPE 					= "referencetype";

	// report keys
	public static final String FILENAME 						= "filename";
	public static final String PATH 							= "path";
	public static final String RULES 							= "rules";
	/**
	 * RULETYPE takes one of three values: "error", "warning", or "all" for both together.
	 */
	public static final String RULETYPE 						= "type";
	public static final String RULETYPEERROR 					= "error";
	public static final String RULETYPEWARNING 					= "warning";
	public static final String RULETYPEALL 						= "all";
	/**
	 * Location keys for a finding. Lines and columns each have a begin and an end key, and COLUMN
	 * is a separate single-column key.
	 */
	public static final String BEGINLINE 						= "beginline";
	public static final String ENDLINE 							= "endline";
	public static final String BEGINCOLUMN 						= "begincolumn";
	public static final String ENDCOLUMN 						= "endcolumn";
	public static final String COLUMN 							= "column";

	public static final String ERRORTYPE 						= "error";
	public static final String WARNINGTYPE 						= "warning";

	public static final String PRIORITY  						= "priority";
	/**
	 * The three priority levels are the integers 1 to 3. Code that ranks findings compares these
	 * numbers directly.
	 */
	public static final int    PRIORITY1 						= 1;
	public static final int    PRIORITY2 						= 2;
	public static final int    PRIORITY3 						= 3;
	
	public static final String CONSTANT		 					= "constant";
	public static final String PASSWORD							= "password";
	public static final String TEMPLATE							= "template";
	// "source" attribute key in api like cffile, cfzip etc appears in local file scenario.
	public static final String SOURCE 	 						= "source";
	/**
	 * Attribute names of file-handling tags. Each one can carry a file system path, as SOURCE
	 * above does for cffile and cfzip.
	 */
	public static final String DESTINATION	 					= "destination";
	public static final String TAGLIB 							= "taglib";
	public static final String LOCALFILE 						= "localfile";
	public static final String REMOTEFILE 						= "remotefile";
	public static final String SRC 								= "src";
	public static final String OUTPUTFILE 						= "outputfile";
	public static final String ERRORFILE 						= "errorfile";
	public static final String WORKINGDIRECTORY 				= "workingdirectory";
	public static final String ENTRYPATH 						= "entrypath";
	/**
	 * Unlike the path attributes above, this is a credential attribute.
	 */
	public static final String PROXYPASSWORD 					= "proxypassword";
	
	
	/**
	 * Labels that say how a function call was classified: a plain function, a function whose
	 * parameter is vulnerable, or a built-in function.
	 */
	public static final String FUNCTION 						= "function";
	public static final String FUNCTION_WITH_VULNERABLE_PARAM 	= "functionwithvulnerableparam";
	public static final String FUNCTION_INBUILT 				= "functioninbuilt";
	
	
	public static final String VULNERABLE 						= "vulnerable";
	/**
	 * Label for a cfparam that is present but does not count as validation. PARAM_TYPES_ALLOWED
	 * below lists the types that do count.
	 */
	public static final String CFPARAMINVALID 					= "cfparaminvalid";
	
	// parameters like cfquery's "password", cfpdf's "userpassword", cfmail's "pass" have
	// datatype as "administrator:l10n". The "admin:l10n" constant is used
	// as its replacement in this plugin 
	public static final String ADMINL10N 						= "admin:l10n";
	/**
	 * INTEGER and NUMERIC also appear in PARAM_TYPES_ALLOWED. STRING does not, so a cfparam of
	 * type string is not in that list.
	 */
	public static final String INTEGER 							= "integer";
	public static final String NUMERIC 							= "numeric";
	public static final String STRING 							= "string";
	public static final String VARIABLENOTFOUND 				= "variablenotfound";
	public static final String IGNORE 							= "ignore";	
	
	// Tag names
	public static final String CFPARAM 							= "cfparam";
	/**
	 * Lowercase tag names, one constant per tag. Some of them, such as CFOUTPUT, also feed the
	 * sets below.
	 */
	public static final String CFINCLUDE 						= "cfinclude";
	public static final String CFDIRECTORY 						= "cfdirectory";
	public static final String CFMODULE 						= "cfmodule";
	public static final String CFIMPORT 						= "cfimport";
	public static final String CFZIP 							= "cfzip";
	public static final String CFFTP 							= "cfftp";
	public static final String CFPDF 							= "cfpdf";
	public static final String CFIMAGE 							= "cfimage";
	public static final String CFSPREADSHEET 					= "cfspreadsheet";
	public static final String CFSCHEDULE 						= "cfschedule";
	public static final String CFEXECUTE 						= "cfexecute";
	
	// Constants used for Tags and its attributes
	public static final String NAME 							= "name";
	public static final String FILE 							= "file";
	public static final String DIRECTORY 						= "directory";
	public static final String VAR 								= "var";
	public static final String TYPE 							= "type";
	public static final String CFQUERY 							= "cfquery";
	public static final String CFOUTPUT 						= "cfoutput";
	public static final String CFIF 							= "cfif";
	public static final String IF 								= "if";
	public static final String ELSE 							= "ELSE";
	public static final String CFELSE 							= "cfelse";
	public static final String CFELSEIF 						= "cfelseif";
	public static final String CFSWITCH 						= "cfswitch";
	/**
	 * The four tag names that open or continue a conditional branch. The script form IF is
	 * declared above but is not a member.
	 */
	public static final Set<String> LOGIC_NODES				    = new HashSet<String>();
	static{
		LOGIC_NODES.add(CFIF);
		LOGIC_NODES.add(CFELSE);
		LOGIC_NODES.add(CFELSEIF);
		LOGIC_NODES.add(CFSWITCH);
	}
	public static final String CFHTMLTOPDF 						= "cfhtmltopdf";
	public static final String CFMAIL 							= "cfmail";
	public static final String CFMAILPART 						= "cfmailpart";
	/**
	 * Holds the four tags whose body output can reach a page, PDF or mail. CFDOCUMENT, declared
	 * just after, is not a member.
	 */
	public static final Set<String> XSS_PRONE_TAGS 				= new HashSet<String>();
	static{
		XSS_PRONE_TAGS.add(CFOUTPUT);
		XSS_PRONE_TAGS.add(CFHTMLTOPDF);
		XSS_PRONE_TAGS.add(CFMAIL);
		XSS_PRONE_TAGS.add(CFMAILPART);
	}
	public static final String CFDOCUMENT 						= "cfdocument";
	public static final String CFQUERYPARAM 					= "cfqueryparam";
	public static final String CFINPUT 							= "cfinput";
	public static final String CFFORM 							= "cfform";
	public static final String CFCOOKIE 						= "cfcookie";
	public static final String CFHEADER 						= "cfheader";
	public static final String CFFILE 							= "cffile";
	public static final String CFLOCATION 						= "cflocation";

	// cfcookie attributes
	public static final String HTTPONLY 						= "httponly";
	/**
	 * Both are attribute names read on cfcookie, matching the cookie validation rule key.
	 */
	public static final String SECURE 							= "secure";

	// cfinput attributes
	public static final String STRICT 							= "strict";
	
	// cfform attributes
	public static final String HIDDEN 							= "hidden";
	/**
	 * ADDTOKEN is grouped with the cfform attributes, though cflocation also takes an attribute of
	 * that name.
	 */
	public static final String ADDTOKEN 						= "addtoken";
	
	public static final String VALUE							= "value";
	
	/**
	 * Names of script functions that run queries or write output, all lowercase like the tag
	 * names.
	 */
	public static final String QUERYEXECUTE 					= "queryexecute";
	public static final String WRITEOUTPUT 						= "writeoutput";
	public static final String ORMQUERYEXECUTE 					= "ormexecutequery";

	/**
	 * Every encode function value here also appears in XSSENCODEFUNCTIONS. That set adds four more
	 * names as bare literals.
	 */
	public static final String ENCODEFORHTMLATTRIBUTE 			= "encodeforhtmlattribute";
	public static final String ENCODEFORHTML 					= "encodeforhtml";
	public static final String ENCODEFORJS 						= "encodeforurl";
	public static final String ENCODEFORCSS 					= "encodeforcss";
	public static final String ENCODEFORJAVASCRIPT 				= "encodeforjavascript";
	public static final String ENCODEFORXML 					= "encodeforxml";
	public static final String ENCODEFORHTMLFILEPATH 			= "encodeforhtmlfilepath";
	public static final String ENCODEFORXPATH 					= "encodeforxpath";
	public static final String ENCODEFORXMLATTRIBUTE 			= "encodeforxmlattribute";
	public static final String ENCODEFORHTMLATTRIBUTEFILEPATH 	= "encodeforhtmlattributefilepath";
	public static final String ENCODEFORLDAP 					= "encodeforldap";
	public static final String ENCODEFORDN 						= "encodefordn";

	/**
	 * FILEUPLOAD holds the same "fileupload" value as FILEUPLOADKEY, so either constant matches
	 * that rule key.
	 */
	public static final String FILEUPLOAD 						= "fileupload";
	public static final String FILEUPLOADALL 					= "fileuploadall";

	// these are the methods which can be used for sanitizing user input.
	public static final Set<String> XSSENCODEFUNCTIONS      	= new HashSet<String>();
	static {
				// Holds 16 names. Any one of them, found wrapping a value, can be counted as
				// sanitizing it. Each is lowercase, so only lowercase text matches it under equals
				// or contains.
				XSSENCODEFUNCTIONS.add("encodeforurl");
				XSSENCODEFUNCTIONS.add("encodeforhtml");
				XSSENCODEFUNCTIONS.add("encodeforcss");
				XSSENCODEFUNCTIONS.add("encodeforjavascript");
				XSSENCODEFUNCTIONS.add("encodeforhtmlattribute");
				XSSENCODEFUNCTIONS.add("encodeforxml");
				XSSENCODEFUNCTIONS.add("encodeforhtmlfilepath");
				XSSENCODEFUNCTIONS.add("encodeforxpath");
				XSSENCODEFUNCTIONS.add("encodeforxmlattribute");
				XSSENCODEFUNCTIONS.add("encodeforhtmlattributefilepath");
				XSSENCODEFUNCTIONS.add("encodeforldap");
				XSSENCODEFUNCTIONS.add("encodefordn");
				XSSENCODEFUNCTIONS.add("encodeforhtmlsmart");
				XSSENCODEFUNCTIONS.add("urlencodedformat");
				XSSENCODEFUNCTIONS.add("htmleditformat");
				XSSENCODEFUNCTIONS.add("xmlformat");
				}
	
	/**
	 * Message texts and fragments for the CSRF, XSS, password, file, unnamed-application,
	 * JavaScript, LDAP and unscoped-variable rules, read once, when the class loads.
	 */
	public static final String CSRFMETHOD						= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"CsrfMethod");
	public static final String CSRFVERIFYTOKEN					= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"CsrfVerify");
	public static final String PREDICATE						= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Predicate");
	public static final String ARGUMENTS						= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Arguments");
	public static final String XSSATTACKSTARTMESSAGE			= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Xss");
	public static final String HTMLTOPDFXSSATTACKSTARTMESSAGE	= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"HtmlToPdfXss");
	public static final String CSRFSTARTMESSAGE					= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"CsrfStart");
	public static final String PASSWORDMESSAGE					= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Pswd");
	public static final String FILEINJECTIONSTARTMESSAGE		= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"FileInjection");
	public static final String UNNAMEDAPPMESSAGE				= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Unnamed");
	/**
	 * A second unnamed-application message, used when no CFC is present, beside the general one
	 * above.
	 */
	public static final String UNNAMEDAPP_NO_CFC_MESSAGE 		= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"UnnamedNoCfc");
	public static final String JAVASCRIPTINJECTIONSTARTMESSAGE	= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"JavascriptInjection");       
	public static final String LDAPINJECTIONMESSAGE				= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"LdapInjection");
	public static final String LDAPFILTERINJECTIONMESSAGE		= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"LdapFilterInjection");
	/**
	 * LDAP findings have a general message and two narrower ones, matching the two LDAP encoders:
	 * encodeforldap for filters and encodefordn for distinguished names.
	 */
	public static final String LDAPDNINJECTIONMESSAGE			= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"LdapDnInjection");
	public static final String UNSCOPEDVARIABLEMESSAGE			= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"UnscopedVariable");
	
	
	/**
	 * Message for an edition check, kept apart from the rule messages. It is resolved in the same
	 * way.
	 */
	public static final String EDITION_ERROR_MESSAGE			= RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class, "editionErrorMsg");
	
	/**
	 * List of types allowed for <cfparam> for input variables. Complete list - "any", "array", "binary", "boolean", 
	 * "date", "eurodate", "float", "integer", "numeric", "query", "range", "regex", "regular_expression", "creditcard",
	 * "ssn", "social_security_number","email", "telephone", "URL", "UUID", "GUID", "zipcode", and "struct"
	 */
	public static String[] PARAM_TYPES_ALLOWED				= {"integer", "numeric", "boolean", "creditcard", "date", "eurodate", "usdate", "email", "float", "guid", "range", "ssn", "telephone", "uuid", "url", "zipcode", "regex", "time", "social_security_number", "regular_expression"};
	
	//To keep track for the dynamic variables that are used in CF tags.
	public static Map<String, Map<String, List<String>>> 	dynamicTagVariablesMap = new HashMap<String, Map<String, List<String>>>();
	/**
	 * Unlike the final sets, this field and dynamicTagVariablesMap are non-final and start empty.
	 * This one maps each key straight to a List<String>, while the dynamic map adds one more Map
	 * level.
	 */
	public static Map<String, List<String>>					staticTagVariablesMap  = new HashMap<String, List<String>>();
	
	/**
	 * Substrings of literal paths. A String comparison with them is case-sensitive, so "%2E" does
	 * not equal "%2e" under equals or contains.
	 */
	public static final String PATH_TRAVERSAL_UNIX             = "../";
    public static final String PATH_TRAVERSAL_WINDOWS          = "..\\";
    public static final String PATH_TRAVERSAL_URL_DOT          = "%2e";
    public static final String PATH_TRAVERSAL_URL_SLASH        = "%2f";
    public static final String PATH_TRAVERSAL_URL_BACKSLASH    = "%5c";
    /**
     * These hold each percent pattern in a second encoded form, with "%" itself written as "%25".
     * A check then also matches text that was encoded twice.
     */
    public static final String PATH_TRAVERSAL_DOUBLE_URL_DOT   = "%252e";
    public static final String PATH_TRAVERSAL_DOUBLE_URL_SLASH = "%252f";
    public static final String PATH_TRAVERSAL_DOUBLE_URL_BACKSLASH = "%255c";
    public static final String PATH_TRAVERSAL_UNICODE_SLASH_1  = "%c0%af";
    public static final String PATH_TRAVERSAL_UNICODE_SLASH_2  = "%c1%9c";
    public static final String PATH_TRAVERSAL_UNICODE_SLASH_3  = "%c0%ae";
    public static final String PATH_TRAVERSAL_NULL_BYTE        = "%00";
    /**
     * The Java escape "\0" is the single character with code 0. It is the raw form of the "%00"
     * text above.
     */
    public static final String PATH_TRAVERSAL_NULL_BYTE_RAW    = "\0";
    /**
     * These are one-character markers, so a contains test hits any path holding that character:
     * "c:/tmp" matches both the ":" and the "/" marker.
     */
    public static final String PATH_ABSOLUTE_WINDOWS_DRIVE    = ":";
    public static final String PATH_ABSOLUTE_UNIX             = "/";
    /**
     * The Java literal "\\\\" is two backslash characters, the start of a UNC path.
     */
    public static final String PATH_UNC_WINDOWS               = "\\\\";
    public static final String PATH_MULTIPLE_DOTS             = "...";
    public static final String PATH_DOT_SLASH                 = "./";
    public static final String PATH_DOT_BACKSLASH             = ".\\";
    
    // Cryptography messages
    public static final String CRYPTOGRAPHYMESSAGE			 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"Cryptography");
    /**
     * Message texts for the cryptography sub-checks: weak algorithm, hardcoded key, weak random,
     * weak cipher mode and hardcoded IV. All of them fall under CRYPTOGRAPHYKEY.
     */
    public static final String WEAK_ALGORITHM_MESSAGE		 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"WeakAlgorithm");
    public static final String HARDCODED_KEY_MESSAGE		 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"HardcodedKey");
    public static final String WEAK_RANDOM_MESSAGE			 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"WeakRandom");
    public static final String WEAK_CIPHER_MODE_MESSAGE		 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"WeakCipherMode");
    public static final String HARDCODED_IV_MESSAGE			 = RB.getString(coldfusion.securityanalyzer.SecurityAnalyzerConstants.class,"HardcodedIV");
    
    // Weak algorithms for hashing (one-way) — vulnerable to collisions
    public static final java.util.Set<String> WEAK_HASH_ALGORITHMS = new java.util.HashSet<>(java.util.Arrays.asList(
        "MD2", "MD5", "SHA", "SHA1", "SHA-1"
    ));

    // Weak algorithms for encryption (two-way) — deprecated and insecure
    public static final java.util.Set<String> WEAK_ENCRYPTION_ALGORITHMS = new java.util.HashSet<>(java.util.Arrays.asList(
        "DES", "DESX", "3DES", "TRIPLEDES", "DESEDE", "RC2", "RC4", "BLOWFISH", "CFMX_COMPAT"
    ));

    // Weak random number generators — not cryptographically secure
    public static final java.util.Set<String> WEAK_RANDOM_FUNCTIONS = new java.util.HashSet<>(java.util.Arrays.asList(
        "rand", "randrange", "randomize"
    ));

	// Deprecated cryptographic functions (wrappers of weak algorithms)
	public static final java.util.Set<String> DEPRECATED_CRYPTO_FUNCTIONS = new java.util.HashSet<>(java.util.Arrays.asList(
		"md5", "sha1", "des", "rc2", "rc4"
	));

	// Cryptographic tag names
	public static final String TAG_CFHASH = "cfhash";
	/**
	 * Tag names for hash, encrypt and decrypt calls. The sets above list which algorithm names
	 * count as weak; those names are uppercase, while these tag names are lowercase.
	 */
	public static final String TAG_CFENCRYPT = "cfencrypt";
	public static final String TAG_CFDECRYPT = "cfdecrypt";

	// Cryptographic attribute names
	public static final String ATTR_ALGORITHM = "algorithm";
	/**
	 * Attribute names read from crypto tags. KEY and IV go with the hardcoded-key and hardcoded-IV
	 * messages.
	 */
	public static final String ATTR_KEY = "key";
	public static final String ATTR_INPUT = "input";
	public static final String ATTR_IV = "iv";

	// XML parsing function names
	public static final String TAG_CFWDDX = "cfwddx";
	/**
	 * Tags that read or produce XML, for the XML security checks.
	 */
	public static final String TAG_CFFEED = "cffeed";

	// Attribute names
	public static final String ATTR_ACTION = "action";
	/**
	 * ATTR_SOURCE holds the same "source" value as SOURCE above, so the two are interchangeable
	 * under equals.
	 */
	public static final String ATTR_SOURCE = "source";
}
