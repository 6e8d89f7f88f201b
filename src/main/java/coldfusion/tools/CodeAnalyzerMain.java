/*
 * Runs a CFML compatibility and validation analysis over one file or a directory tree and returns
 * the findings as a WDDX packet. The constructor loads compatibility metadata and creates the
 * scope, application and result holders, and setAnalysisScope fills in the scope. analyze then
 * installs a FusionContext bound to that application, reads web.xml init parameters and builds a
 * translator before walking the code. For each file analyzed, the shared analyzer is reset, the
 * page is translated, and both issue lists are stored under the file's path in the result; the
 * previous FusionContext is restored in a finally block.
 */
package coldfusion.tools;

import coldfusion.compiler.CFMLParserBase;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.validation.ParseExceptionWrapper;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CodeAnalyzerMain {
	
	private AnalysisResult result;
	private AnalysisScope scope;
	private AnalyzerApp context;
	private CompatibilityMetaInfo metaInfo;
	private FileFilter filter;
	private CFMLCodeAnalyzer analyzer;
	private NeoTranslator translator;
	private boolean recurse;
	private String webroot;
	private List<String> disallowedPaths;
	private static final String DISALLOWED_PATH_CFIDE = "CFIDE";
	private static final String DISALLOWED_PATH_SCRIPTS = "cf_scripts";
	private static final String DISALLOWED_PATH_WEB_INF = "WEB-INF";
	
	public CodeAnalyzerMain(String curPath, String webroot){ 
		// canonical, as the paths of the files analyzed are (a trailing separator or a link made none match)
		this.webroot = webroot == null ? null : Utils.getCanonicalFile(webroot).getPath();
		disallowedPaths = new ArrayList<String>();
		disallowedPaths.add(DISALLOWED_PATH_CFIDE);
		disallowedPaths.add(DISALLOWED_PATH_SCRIPTS);
		disallowedPaths.add(DISALLOWED_PATH_WEB_INF);
		// The metadata file is looked up directly inside curPath.
		metaInfo = CompatibilityMetaInfo.instance(curPath + "/compatibility.xml");
		scope = new AnalysisScope();
		context = new AnalyzerApp();
		result = new AnalysisResult();
	}
	
	/**
	 * The scope object is handed by reference to each analyzer built in analyze and is also read
	 * by handleInvalidUDFName, so these settings govern which issues are reported.
	 */
	public void setAnalysisScope(String codeVersion, String tagScope, String funcScope, String otherScope, String severityScope) {
		
		scope.setCodeVersion(codeVersion);
		scope.setTagScope(tagScope);
		scope.setFuncScope(funcScope);
		scope.setOtherScope(otherScope);
		scope.setSeverityScope(severityScope);
		
	}
	
	/**
	 * filter is a comma-separated list of file extensions, recurse is matched against "Yes"
	 * ignoring case, and validation must equal "Yes" exactly.
	 */
	public String analyze(String codePath, String filter, String recurse, String validation) {
		File canonicalCodeDir = Utils.getCanonicalFile(codePath );
		codePath = canonicalCodeDir.getPath();
		FusionContext fusionContext = new FusionContext();
		fusionContext.application = context;
		// The previous context is needed twice: to reach the servlet context below and to be put
		// back in the finally block.
		FusionContext oldContext = FusionContext.setCurrent(fusionContext);
		String webInfo = oldContext.getServletContext().getRealPath("/WEB-INF/web.xml");
		// Two parent steps climb from web.xml to WEB-INF to the root, e.g.
		// /srv/app/WEB-INF/web.xml gives /srv/app; this local shadows the field.
		String webroot = new File(webInfo).getParentFile().getParentFile().getAbsolutePath();
		if (webroot.endsWith("/") || webroot.endsWith("\\")) {
				webroot = webroot.substring(0, (webroot.length() - 1));
		} 
		context.setWebRoot(webroot);
		readInitParameters(context);
		this.filter = new CfmlFileFilter(filter);
		this.recurse = recurse.equalsIgnoreCase("Yes");
		// Each analysis reports its own files only, not those of an earlier call.
		result = new AnalysisResult();
		analyzer = new CFMLCodeAnalyzer(scope, metaInfo, validation.equals("Yes"));
		context.setAttribute("CodeAnalyzer", analyzer);
		try {
			try {
				translator = new NeoTranslator(context);
			}
			catch (IOException ioe) {
				throw new CodeAnalyzerException(ioe);
			}

			StringWriter sw = new StringWriter();

			// A single file is analyzed only if its extension passes the filter; a path that is
			// neither file nor directory yields an empty packet.
			if (canonicalCodeDir.isFile() && this.filter.accept(canonicalCodeDir)) {
				doAnalysis(codePath, canonicalCodeDir);
			} else if (canonicalCodeDir.isDirectory()) {
				doAnalysis(canonicalCodeDir);
			}

			try {

				result.toWddxPacket(sw);
			}
			catch (Exception e) {
				throw new CodeAnalyzerException(e);
			}

			return sw.toString();
		} finally {
			FusionContext.setCurrent(oldContext);
		}
	}
	
	private void doAnalysis(File dirFile) {
		// listFiles returns null when the directory cannot be read, and that case is recorded
		// under the directory's own path so it still appears in the packet.
		File[] files = dirFile.listFiles(filter);

		if (files == null) {
			analyzer.reset();
			analyzer.collectValidationResult(new ParseExceptionWrapper(
					new DirectoryAccessException(dirFile.getAbsolutePath())));
			
			result.addCompatibilityResult(dirFile.getAbsolutePath(), 
					analyzer.getValidationResult());
			return;
		}

		for (int i = 0; i < files.length; i++) {
			analyzer.reset();
			File canonicalFile = files[i];
			String abpath = canonicalFile.getPath();
			// Skipped paths are neither analyzed nor descended into, so whole administrator
			// subtrees are left out.
			if(!checkAdministratorPaths(abpath)) {//All the administrator paths are checked and disallowed here.
				if (canonicalFile.isFile()) {
					doAnalysis(abpath, canonicalFile);
				} else if (canonicalFile.isDirectory() && recurse) {
					doAnalysis(canonicalFile);
				}
			}
		}
	}
	
	/**
	 * A plain, case-sensitive prefix test: with webroot /srv/app, /srv/app/CFIDE/x.cfm returns
	 * true, as does any entry whose name merely begins with CFIDE, cf_scripts or WEB-INF.
	 */
	private boolean checkAdministratorPaths(String filePath){
		Iterator<String> iterator = disallowedPaths.iterator();
		String disPath;
		while(iterator.hasNext()) {
			disPath = iterator.next();
			if(filePath.indexOf(webroot+File.separator+disPath) == 0) {//Remove this subtree
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Translation failures never escape: both lists are recorded under filename even when the page
	 * could not be parsed.
	 */
	private void doAnalysis(String filename, File canonicalFile) {
		analyzer.reset();

		try {
			translator.analyzePage(canonicalFile);
		} catch (coldfusion.compiler.ASTfunctionDefinition.InvalidUDFNameException udfEx){
			handleInvalidUDFName(udfEx, filename);
		} catch (Exception ex) {
			CFLogs.APPLICATION_LOG.error(ex.getMessage() + " " + filename);
			ParseExceptionWrapper wrapper = new ParseExceptionWrapper(ex);
			analyzer.collectValidationResult(wrapper);
			addRemedy(wrapper);
		}
		result.addCompatibilityResult(filename, analyzer
				.getCompatibilityResult());
		result.addValidationResult(filename, analyzer.getValidationResult());
	}

	/**
	 * The UDF name is looked up for the configured code version; each issue within the version and
	 * severity scope becomes a compatibility entry whose start and end line are both the
	 * exception's line. Only when none qualify is the exception logged and kept as a validation
	 * error.
	 */
	private void handleInvalidUDFName(
			coldfusion.compiler.ASTfunctionDefinition.InvalidUDFNameException udfEx, String filename) {
		String funcName = udfEx.getUDFName();
		List<CompatibilityIssue> issues = metaInfo.lookup(funcName, scope.getCodeVersion());
		boolean compatibilityIssueFound=false;
		for(CompatibilityIssue issue : issues) {
			if(issue != null && scope.checkForCompatibility(issue.getVersion())
					&& scope.isInSeverityScope(issue.getSeverity())) {
				CompatibilityException compat = new CompatibilityException(issue);
				compat.setLineNumbers(udfEx.getLine(), udfEx.getLine());
				analyzer.getCompatibilityResult().add(compat);
				compatibilityIssueFound=true;
			}
		}
		if(!compatibilityIssueFound) {
			CFLogs.APPLICATION_LOG.error(udfEx.getMessage() + " " + filename);
			ParseExceptionWrapper wrapper = new ParseExceptionWrapper(udfEx);
			analyzer.collectValidationResult(wrapper);
		}
	}
	

	/**
	 * Only a static-keyword assignment error gets a remedy; other parse errors are left without
	 * one.
	 */
	private void addRemedy(ParseExceptionWrapper wrapper) {
		if (wrapper.rootCause instanceof CFMLParserBase.StaticKeywordAssignmentException) {
			wrapper.setRemedy(analyzer.lookUpRemedy("static"));
		}
	}
	
	/**
	 * Accepts directories and files whose extension is in a fixed list.
	 */
	class CfmlFileFilter implements FileFilter {

		private Collection filters;
		private String filter;

		public CfmlFileFilter(String filter) {
			if (filter == null || filter != null && filter.length() <= 0) {
				throw new InvalidFileFilterException(filter);
			}
			this.filter = filter;
			filters = new ArrayList();
			// Splitting happens only when a comma appears after the first character: "cfm,cfc"
			// gives [cfm, cfc], while ",cfm" stays one token. Tokens are not trimmed, so "cfm,
			// cfc" yields " cfc".
			if (filter.indexOf(",") > 0) {
				StringTokenizer tokenizer = new StringTokenizer(filter, ",");
				while (tokenizer.hasMoreTokens()) {
					String temp = tokenizer.nextToken().toString();
					filters.add(temp);
				}
			} else {
				filters.add(filter);
			}
		}

		public boolean accept(File file) {
			String name = file.getAbsolutePath();
			boolean ret = false;

			// Directories always pass so the traversal can descend; recursion is limited
			// separately by the recurse flag.
			if (file.isDirectory()) {
				ret = true;
			} else if (name.indexOf(".") < 0) {
				ret = false;
			} else {
				// The extension is everything after the last dot of the absolute path, matched
				// case-sensitively; for /a/b.d/file this gives "d/file", which matches nothing.
				String nm = name.substring((name.lastIndexOf(".") + 1));
				ret = filters.contains(nm);
			}

			return ret;
		}

	}
	
	public static class InvalidFileFilterException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String filter;
		public InvalidFileFilterException(String filter) {
			this.filter = filter;
		}
	}

	public static class DirectoryAccessException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String dir;
		public DirectoryAccessException(String dir) {
			this.dir = dir;
		}
	}
	
	/**
	 * Copies each context-param of the parsed web.xml into the application as an init parameter.
	 */
	private void readInitParameters(AnalyzerApp application) {
       Utils.parseWebXml(application);
       Document webxml = (Document)application.getAttribute("coldfusion.web.xml");
       if(webxml != null){
           NodeList nodes = webxml.getElementsByTagName("context-param");
           for(int i=0;i<nodes.getLength();i++){
               Node node = nodes.item(i);
               if(node.getNodeType()==Node.ELEMENT_NODE && node.getNodeName().equals("context-param")){
                   String name=null,value=null;
                   NodeList list = node.getChildNodes();
                   for(int j = 0; j < list.getLength(); j++){
                       // The outer node variable is reused for children; the outer loop refetches
                       // by index, so this is harmless.
                       node = list.item(j);
                       if(node.getNodeName().equals("param-name")){
                           Node n = node.getFirstChild();
                           name = n!=null?n.getNodeValue().toString().trim():null;
                       }else if(node.getNodeName().equals("param-value")){
                           Node n = node.getFirstChild();
                           value = n!=null?n.getNodeValue().toString().trim():null;
                       }
                   }
                   // Entries without a param-name are dropped, while a missing param-value is
                   // passed on as null.
                   if(name != null)
                	   application.setInitParameter(name, value); 
                   }
               }
           }
       else {
               // Without a parsed web.xml only the compiler output directory is set, to
               // /WEB-INF/cfclasses.
               application.setInitParameter("coldfusion.compiler.outputDir" , "/WEB-INF/cfclasses");
       }
   }
}
