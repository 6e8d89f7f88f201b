/*
 * Walks a parsed CFML syntax tree and, at each tag, script statement, simple variable reference,
 * function argument list and text node, runs every security rule that the config enables and whose
 * priority meets the configured threshold. Rules report back through collectValidationResult,
 * which filters by warning type, builds a positioned CFMLSecurityAnalyzerError, optionally logs
 * the source lines, drops ignored entries and de-duplicates before storing. Files that were
 * invalid, unparseable or skipped for memory are kept in concurrent collections, alongside
 * volatile counters that callers set and reset zeroes. A thread-local holds the tree root of the
 * file in progress; callers set it before visiting and clear it afterwards. A test mode reads
 * @cftestcase markers from text nodes and records an error when a rule's outcome disagrees with
 * the marker.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTcfscriptStatement;
import coldfusion.compiler.ASTfuncparams;
import coldfusion.compiler.ASTpcdata;
import coldfusion.compiler.ASTsimpleVariableReference;
import coldfusion.compiler.ASTstart;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.Node;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.compiler.validation.ValidationResultCollector;
import coldfusion.log.CFLogs;
import coldfusion.securityanalyzer.rules.CSRFRule;
import coldfusion.securityanalyzer.rules.CommandInjectionRule;
import coldfusion.securityanalyzer.rules.CookieRule;
import coldfusion.securityanalyzer.rules.CryptographyRule;
import coldfusion.securityanalyzer.rules.FileinjectionRule;
import coldfusion.securityanalyzer.rules.FileuploadRule;
import coldfusion.securityanalyzer.rules.GetvspostRule;
import coldfusion.securityanalyzer.rules.JavascriptInjectionRule;
import coldfusion.securityanalyzer.rules.LdapInjectionRule;
import coldfusion.securityanalyzer.rules.LocationRule;
import coldfusion.securityanalyzer.rules.PasswordRule;
import coldfusion.securityanalyzer.rules.SqlRule;
import coldfusion.securityanalyzer.rules.TemplateInjectionRule;
import coldfusion.securityanalyzer.rules.UnnamedappRule;
import coldfusion.securityanalyzer.rules.UnscopedVariableRule;
import coldfusion.securityanalyzer.rules.VariableType;
import coldfusion.securityanalyzer.rules.XmlSecurityRule;
import coldfusion.securityanalyzer.rules.XssRule;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CFMLSecurityAnalyzerValidator extends JJTreeVisitor implements ValidationResultCollector
{
	/**
	 * Replaced by a synchronized wrapper in the constructor; holds the same entries as errorSet,
	 * in the order they were first reported.
	 */
	private List<CFMLValidationException>	errors							= new ArrayList<CFMLValidationException>();
	/**
	 * Mirrors errors so a repeat report is spotted by a set lookup instead of a list scan; both
	 * are changed only while holding the lock on errors, and equality is whatever the error class
	 * defines.
	 */
	private final Set<CFMLValidationException> errorSet = Collections.synchronizedSet(new HashSet<CFMLValidationException>());
	/**
	 * The four counters are only stored and read here; volatile makes a value set on one thread
	 * visible to readers on other threads, and reset sets all four back to zero.
	 */
	private volatile int lastSerializedErrorCount = 0;
	private volatile int lastSerializedInvalidFileCount = 0;
	private volatile int lastSerializedCannotParseFileCount = 0;
	private volatile int lastSerializedOomFileCount = 0;
	private SecurityAnalyzerConfig			config;
	/**
	 * These concurrent collections accept additions from several analysis threads without an
	 * outside lock; reset does not clear them.
	 */
	private Set<String>						invalidFiles					= ConcurrentHashMap.newKeySet();
	private Map<String,String>		        cannotparseFiles                = new ConcurrentHashMap<>();
	private Set<String>					    oomSkippedFiles					= ConcurrentHashMap.newKeySet();
	/**
	 * May be null, which collectValidationResult treats as an empty ignore list.
	 */
	private List<CFMLSecurityAnalyzerError>	ignorelist;
	private boolean							testing							= false;
	private boolean							nexttestcasepass				= true;
	private String							nexttestcasekey					= "";
	
	/* AST root of the file currently being analyzed on this thread */
	private static final ThreadLocal<ASTstart> currentFileRoot = new ThreadLocal<>();

	public CFMLSecurityAnalyzerValidator(SecurityAnalyzerConfig config, List<CFMLSecurityAnalyzerError> ignores)
	{
		this.config = config;
		this.ignorelist = ignores;
		// The wrapper locks on the list itself, the same monitor that collectValidationResult and
		// removeValidationResultForKey take explicitly.
		errors = Collections.synchronizedList(errors);
	}

	public SecurityAnalyzerConfig getConfig()
	{
		return config;
	}

	public void setConfig(SecurityAnalyzerConfig config)
	{
		this.config = config;
	}

	/**
	 * Access to the current file's AST root for this thread.
	 */
	public static ASTstart getCurrentFileRoot() { return currentFileRoot.get(); }
	public static void setCurrentFileRoot(ASTstart root) { currentFileRoot.set(root); }
	/**
	 * Removing the value keeps a reused thread from holding the previous file's tree, and the
	 * unscoped-variable rule's cache is cleared in the same call so both are reset together.
	 */
	public static void clearCurrentFileRoot() {
		currentFileRoot.remove();
		UnscopedVariableRule.clearCache();
	}

	/**
	 * Each rule runs in its own try block, so an exception in one rule is logged as a warning and
	 * the rules after it still run on the same tag.
	 */
	public void visit(TagNode tagNode)
	{
		String tagName = tagNode.getTagName();
		if (tagName == null) {
			return; // skip nodes without a tag name
		}
		try
		{
			if (applyRule("sqlinjection"))
				SqlRule.validateCfquerySqlInjection(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			// XSS checks on tags run when either the xss or the htmltopdfxss key is enabled,
			// whereas function arguments are checked only under xss.
			if (applyRule("xss") || applyRule("htmltopdfxss"))
				XssRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("csrf"))
				CSRFRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("getvspost"))
				GetvspostRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("cookiesvalidations"))
				CookieRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("cflocationvalidations"))
				LocationRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("passwords"))
				PasswordRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("fileupload"))
				FileuploadRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("fileinjection"))
				FileinjectionRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("unnamedapp"))
				UnnamedappRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("javascriptinjection"))
				JavascriptInjectionRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("commandinjection"))
				CommandInjectionRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("templateinjection"))
				TemplateInjectionRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("cryptography"))
				CryptographyRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("xmlsecurity"))
				XmlSecurityRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("ldapinjection"))
				LdapInjectionRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("unscopedvariable"))
				UnscopedVariableRule.validate(tagNode, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	/**
	 * Script statements get only the cookie, unnamed-application and password checks.
	 */
	public void visit(ASTcfscriptStatement node)
	{
		try
		{
			if (applyRule("cookiesvalidations"))
				CookieRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("unnamedapp"))
				UnnamedappRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("passwords"))
				PasswordRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	public void visit(ASTsimpleVariableReference node)
	{
		try
		{
			if (applyRule("unscopedvariable"))
				UnscopedVariableRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	/**
	 * Function argument lists use the queryExecute-style SQL check instead of the cfquery one used
	 * for tags.
	 */
	public void visit(ASTfuncparams node)
	{
		try
		{
			if (applyRule("sqlinjection"))
				SqlRule.validateQueryexecuteSqlInjection(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("fileinjection"))
				FileinjectionRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("fileupload"))
				FileuploadRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("passwords"))
				PasswordRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("xss"))
				XssRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("javascriptinjection"))
				JavascriptInjectionRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("commandinjection"))
				CommandInjectionRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("templateinjection"))
				TemplateInjectionRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("cryptography"))
				CryptographyRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("xmlsecurity"))
				XmlSecurityRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	public void visit(ASTpcdata node)
	{
		try
		{
			String text = node.buffer.toString().trim();
			// The substring offsets assume the trimmed text begins with the marker: for
			// "@cftestcase(result=fail,key=xss)" index 12 skips the marker and the next character,
			// the last character is dropped, and args becomes "result=fail,key=xss".
			if (text.contains("@cftestcase"))
			{
				String args = text.substring(12, text.length() - 1);
				String[] split = args.split(",");
				// Malformed marker text throws here; it is logged as a warning and the rule checks
				// below still run on this node.
				String value = split[0].split("=")[1];
				// Any value other than "pass", ignoring case, marks the next case as expected to
				// fail.
				if (value.equalsIgnoreCase("pass"))
					setNexttestcasepass(true);
				else
					setNexttestcasepass(false);
				// Without a second part the previous key stays in effect.
				if (split.length > 1)
				{
					value = split[1].split("=")[1];
					setNexttestcasekey(value);
				}
			}
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("csrf"))
				CSRFRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("getvspost"))
				GetvspostRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		try
		{
			if (applyRule("javascriptinjection"))
				JavascriptInjectionRule.validate(node, this);
		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
	}

	/**
	 * A rule runs only if it is listed in the config, has an entry in the servlet's priority map,
	 * and that priority is at least the configured one; with a configured priority of 2, a rule of
	 * priority 1 is skipped and one of priority 3 runs, and an unmapped key never runs.
	 */
	public boolean applyRule(String rulekey)
	{
		if(!config.getRuleslist().contains(rulekey))
		{
			return false;
		}
		 
		Integer priority = SecurityAnalyzerServlet.PRIORITYMAP.get(rulekey);
		if (priority == null) return false;
		if(priority < config.getPriority())
		{
			return false;
		}
		return true;
	}

	public List<CFMLSecurityAnalyzerError> getIgnorelist()
	{
		return ignorelist;
	}

	public void collectValidationResult(CFMLValidationException error)
	{
		synchronized (errors)
		{
			// The set add comes first and the list append happens only when it returns true, so
			// the list never holds two equal entries.
			if (errorSet.add(error))
			{
				errors.add(error);
			}
		}
	}

	public void removeValidationResultForKey(String key)
	{
		synchronized (errors)
		{
			// Each stored error is cast to CFMLSecurityAnalyzerError, so only that type may be
			// collected here; every entry whose name equals the key is removed from both the list
			// and the set.
			Iterator<CFMLValidationException> it = errors.iterator();
			while (it.hasNext())
			{
				CFMLValidationException err = it.next();
				if (((CFMLSecurityAnalyzerError) err).getName().equals(key))
				{
					errorSet.remove(err);
					it.remove();
				}
			}
		}
	}

	public void collectInvalidFiles(String file)
	{
		invalidFiles.add(file);
	}

    public Map<String,String> getCannotParseFiles() {
        // The live map is returned, so later additions show through to callers.
        return cannotparseFiles;
    }

    public void collectCannotparseFiles(String file, String msg) {
        // A second report for the same file replaces the earlier message.
        cannotparseFiles.put(file,msg);
    }

    public Set<String> getOomSkippedFiles()
	{
		return oomSkippedFiles;
	}

	public void collectOomSkippedFile(String file)
	{
		oomSkippedFiles.add(file);
	}

	public int getLastSerializedOomFileCount()
	{
		return lastSerializedOomFileCount;
	}

	public void setLastSerializedOomFileCount(int count)
	{
		this.lastSerializedOomFileCount = count;
	}

	/**
     * Clear the collected errors and the serialized counters.
     */
    public void reset() {
        // The invalid, unparseable and memory-skipped file collections are left as they are.
        errors.clear();
        errorSet.clear();
        lastSerializedErrorCount = 0;
        lastSerializedInvalidFileCount = 0;
        lastSerializedCannotParseFileCount = 0;
        lastSerializedOomFileCount = 0;
    }

    public Collection<CFMLValidationException> getValidationResult()
	{
		// This is the live synchronized list; iterating it from another thread needs a lock on the
		// returned list.
		return errors;
	}

	public int getLastSerializedErrorCount()
	{
		return lastSerializedErrorCount;
	}

	public void setLastSerializedErrorCount(int count)
	{
		this.lastSerializedErrorCount = count;
	}

	public int getLastSerializedInvalidFileCount()
	{
		return lastSerializedInvalidFileCount;
	}

	public void setLastSerializedInvalidFileCount(int count)
	{
		this.lastSerializedInvalidFileCount = count;
	}

	public int getLastSerializedCannotParseFileCount() { return lastSerializedCannotParseFileCount;}

	public void setLastSerializedCannotParseFileCount(int count){this.lastSerializedCannotParseFileCount = count;}

	public Set<String> getInvalidFiles()
	{
		return invalidFiles;
	}

	public boolean isTesting()
	{
		return testing;
	}

	public void setTesting(boolean testing)
	{
		this.testing = testing;
	}

	public boolean isNexttestcasepass()
	{
		return nexttestcasepass;
	}

	public void setNexttestcasepass(boolean nexttestcasepass)
	{
		this.nexttestcasepass = nexttestcasepass;
	}

	public void setNexttestcasekey(String nexttestcasekey)
	{
		this.nexttestcasekey = nexttestcasekey;
	}

	public void collectValidationResult(String errorkey, String errormsg, VariableType type, String warningtype, Node node)
	{
		// Delegates with column highlighting switched on.
		collectValidationResult(errorkey, errormsg, type, warningtype, node, true);
	}

	public void collectValidationResult(String errorkey, String errormsg, VariableType type, String warningtype, Node node, boolean showWiggly)
	{
		// A config type of "all" accepts every warning type; any other value keeps only warnings
		// whose type matches it exactly.
		if (config.getType().equals("all") || warningtype.equals(config.getType()))
		{
			List<CFMLSecurityAnalyzerError> ignorelist = getIgnorelist();
			File filename = null;
			// A null node produces an error with no file and no positions.
			if (node != null)
			{
				filename =  node.getPageFile();
			}
			CFMLSecurityAnalyzerError error = new CFMLSecurityAnalyzerError(errorkey, errormsg, filename, warningtype);
			if (null != node)
			{
				error.setLineNumbers(node);
				if (showWiggly)
				{
					error.setColumnNumbers(node);
				}
				else
				{
					error.setBeginColumn(-1);
					error.setEndColumn(-1);
					error.setLineNumbers(error.getBeginLine() + 1, error.getEndLine());
				}

				Node parent = node.jjtGetParent();
				boolean isFuncParam = false;
				// Climbs every ancestor up to the root to learn whether the node sits anywhere
				// inside a function's argument list.
				while(parent != null) {
					if(parent instanceof ASTfuncparams) {
						isFuncParam = true;
						break;
					}
					parent = parent.jjtGetParent();
				}
				// Inside an argument list the end column is recomputed from the start token's
				// length, unless that token is a lone double quote; a token "url" starting at
				// column 15 ends at column 18.
				if (isFuncParam == true && node.getStartToken().image != null && !"\"".equals(node.getStartToken().image)) {
					error.endColumn = error.beginColumn + node.getStartToken().image.length();
				}
			}

			// Runs before the token references are dropped, using the line numbers already set
			// above.
			if (config.isLogcode())
			{
				logCodeSnippet(filename, error);
			}

			// Without a variable type, the reference type and vulnerable node stay unset.
			if (type != null)
			{
				error.setReferencetype(type.getType());
				error.setVulnerablenode(type.getValue());
			}

			/* drop the error's token references */
			error.releaseTokenReferences();

			// The ignore check uses the list's contains on the fully built error; anything not
			// ignored then goes through the de-duplicating overload.
			if (ignorelist == null || !ignorelist.contains(error))
			    collectValidationResult(error);
		}
	}

	/**
	 * Reads the whole file, counting lines from 1, and joins the lines inside the error's range
	 * with no separator, so lines "a" and "b" give "ab".
	 */
	private void logCodeSnippet(File file, CFMLSecurityAnalyzerError error)
	{
		int beginLine = error.getBeginLine();
		int endLine = error.getEndLine();

		InputStream ins = null;
		BufferedReader reader = null;
		String code = "";
		try
		{
			// A null file makes this constructor throw; the exception is logged and the log entry
			// below still goes out with an empty snippet.
			ins = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(ins);
			reader = new BufferedReader(isr);
			String line = "";
			int lineNumber = 0;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				if (lineNumber >= beginLine && lineNumber <= endLine)
				{
					code = code + line;
				}
			}

		}
		catch (Exception e)
		{
			SecurityAnalyzerUtils.logException(e, "warning");
		}
		finally
		{
			try
			{
				// Closing the reader also closes the wrapped stream.
				if (reader != null)
					reader.close();
			}
			catch (IOException e)
			{
				SecurityAnalyzerUtils.logException(e, "warning");
			}
		}

		CFLogs.SECURITY_LOG.info("Security analyzer log - File : " + error.getFilename() + ",Error key : " + error.getName() + ",Error desc : " + error.getDescription() + ",Line numbers : " + beginLine + "-" + endLine + ",Code snippet : " + code);
	}

	/**
	 * Acts only in test mode and only for the key named by the last marker, compared ignoring
	 * case; a rule outcome that matches the marker's expectation records nothing.
	 */
	public void collectInvalidValidationResult(String key, boolean pass, Node node)
	{
		if (isTesting() && key.equalsIgnoreCase(nexttestcasekey))
		{
			if (pass && !isNexttestcasepass())
			{
				// The mismatch is recorded with warning type "error", so it survives the type
				// filter only when the config type is "all" or "error".
				collectValidationResult(key, RB.getString(CFMLSecurityAnalyzerValidator.class, "ShouldFail"), null, "error", node);
			}
			else if (!pass && isNexttestcasepass())
			{
				collectValidationResult(key, RB.getString(CFMLSecurityAnalyzerValidator.class, "ShouldPass"), null, "error", node);
			}

		}
	}
}
