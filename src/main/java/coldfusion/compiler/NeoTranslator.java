/*
 * Compiles CFML pages into JVM class bytes and tracks each page's modification state, so that a
 * page is retranslated only when its source or a recorded dependency changes. translateJava looks
 * up or creates a PageState in a concurrent map keyed by canonical path, then checks it with
 * needsTranslating. A page that needs work is either split from a stored class-bytes file or
 * parsed, validated, run through three tree passes and assembled. Assembled classes are written to
 * outputDir on a shared executor, and a failed write drops the page state so the next call
 * compiles again. When in-request template caching is on, a per-thread set limits modification
 * checks to one per path until removeFileCheckThreadLocal clears it.
 */
package coldfusion.compiler;

import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.compiler.validation.CFMLCompileError;
import coldfusion.compiler.validation.CfBytecodePathFilter;
import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CompilationEventListener;
import coldfusion.runtime.EventListeners;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tools.CFMLCodeAnalyzer;
import coldfusion.util.RB;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NeoTranslator {
    private Vector cftags;

    /**
     * Boolean.valueOf is true only for the text "true" in any case, so the block is on unless the
     * property is set to some other value.
     */
    private static final boolean BLOCK_JAVA_BYTE_COMPILATION = Boolean
		    .valueOf(System.getProperty("coldfusion.compiler.block.bytecode", "true")).booleanValue();

    private static final CfBytecodePathFilter PATH_VALIDATOR = new CfBytecodePathFilter();

    /**
     * Shared by every instance and created lazily by the static initializer or the constructor.
     * shutDownExecutorService stops it but leaves the field set.
     */
    static ExecutorService executorService = null;
    
    /**
     * The pool size is twice the processor count, capped at 10. For example, 4 processors give 8
     * threads and 8 processors give 16, which is capped to 10.
     */
    public static ExecutorService initializeExecutorService()
    {
      int threads = 1;
      threads = Runtime.getRuntime().availableProcessors();
      threads *= 2; 
      if (threads > 10)
	threads = 10;

      return Executors.newFixedThreadPool(threads, coldfusion.runtime.async.Executor.daemonThreads("cfclass-writer"));
    }
    
    
    /**
     * shutdown lets queued class writes finish but accepts no new tasks.
     */
    public static void shutDownExecutorService()
    {
      if (executorService != null)
	executorService.shutdown();
    }
    
    /**
     * When true, translateJava hands each assembled class map to the executor to be written to
     * disk.
     */
    private boolean saveClasses = true;

    /**
     * Static, so it holds the tag library found by whichever instance last matched the cftags URI.
     */
    private static JRunTagLibraryInfo cftaglibInfo = null;

    /**
     * Holds the paths this thread has already checked for modification. It persists until
     * removeFileCheckThreadLocal is called on the same thread.
     */
    private static ThreadLocal<HashSet> fileCheckThreadLocal = new ThreadLocal<HashSet>();

    private ServletContext application;

    public final String outputDir;

    /**
     * Compiler setup and web.xml parsing run before outputDir is read and the tags are scanned,
     * and the tag library lookup needs cftags filled by scanTags.
     */
    public NeoTranslator(ServletContext application) throws IOException {
	
	Utils.setupCompiler(application);
	Utils.parseWebXml(application);
	this.application = application;
	this.outputDir = ((String) application.getAttribute("coldfusion.compiler.outputDir"));
	this.scanTags();
	for (int i = 0; i < this.cftags.size(); i++) {
	    CfTagsElement el = (CfTagsElement) this.cftags.elementAt(i);
	    // scanTags adds at most one element, built from this same init parameter, so a match
	    // happens whenever the parameter is set.
	    if (el.uri.equalsIgnoreCase(application.getInitParameter("cftags"))) {
		cftaglibInfo = JRunTagLibraryInfo.lookupTLI(el.tagFile, this.application, el.uri);
	    }
	}
	
	
	// The static initializer normally creates the pool already; this only covers the case where
	// the field is still null.
	if (executorService == null)
	  executorService = NeoTranslator.initializeExecutorService();
    }

    private void scanTags() {
	this.cftags = new Vector();
	String tagroot = this.application.getInitParameter("cftags");
	if (tagroot != null) {
	    this.cftags.addElement(new CfTagsElement(new File(this.application.getRealPath(tagroot)), tagroot));
	}
    }

    class CfTagsElement {
	File tagFile;

	String uri;

	CfTagsElement(File f, String s) {
	    this.tagFile = f;
	    this.uri = s;
	}
    }

     /**
      * Entries are added by _getPageState and setSourceLastModified and removed by deletePageState
      * on failures.
      */
     private ConcurrentHashMap<String, PageState> pages = new ConcurrentHashMap<String, PageState>();
    /**
     * Non-null when the OEMUtils class can be loaded; in that case translateJava returns null for
     * source pages instead of compiling them.
     */
    private static Object oc;

    public static boolean verbose = false;

    /**
     * Lower-case hex digits used by getCharAsChars to encode characters that are not legal in
     * identifiers.
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
	    'e', 'f' };

    static {
      if (executorService == null)
      {
	executorService = NeoTranslator.initializeExecutorService();
      }
	oc = null;
	try {
	    oc = Class.forName("coldfusion.runtime.OEMUtils");
	} catch (Exception ex) {
	    oc = null;
	}
    }

    
    
    /**
     * Returns null without work when force is false and the page is up to date. Otherwise it
     * returns the class map and notifies the compilation listeners.
     */
    public Map translateJava(String pageCanonicalPath, boolean force) throws IOException {
	PageState ps = getPageState(pageCanonicalPath);
	if (!force && !needsTranslating(ps))
	    return null;

	Map result = translateJava(ps);
	fireCompilationEvent(ps.canonicalFile);

	return result;
    }

    /**
     * The class name "dummy" is passed because the tree is only parsed here, never assembled into
     * classes.
     */
    public ASTstart translateToASTNode(String pageCanonicalPath) throws IOException {
	NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, new File(pageCanonicalPath),
		"dummy");
	// parsePage closes the page reader when done.
	ASTstart startNode = parsePage(tc);
	return startNode;
    }

    public ASTstart translateToASTNode(String pageCanonicalPath, String encoding) throws IOException {
	NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, new File(pageCanonicalPath),
		"dummy");
	ASTstart startNode = parsePage(tc, encoding);
	return startNode;
    }

    private ASTstart parsePage(NeoTranslationContext tc, String encoding) throws IOException {
	try (TemplateReader in = tc.getPageReader(encoding)) {
	    return parsePage(tc, in);
	}
    }

    /**
     * Parses and transforms a CFML source page and returns the required AST node.
     *
     * @param pageCanonicalPath is the canonical path to the CFML source page
     * @return ASTstart - Abstract syntax tree
     * @see coldfusion.compiler.ASTstart
     * @throws IOException
     */
    public ASTstart translateAndTransformToASTNode(String pageCanonicalPath) throws IOException {
	NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, new File(pageCanonicalPath),
		"dummy");
	try (TemplateReader in = tc.getPageReader()) {
	    ASTstart startNode = parseAndTransform(tc, in);
	    return startNode;
	}
    }

    /**
     * With in-request caching, only the first call per path on a thread does a real check; later
     * calls return false until the thread-local set is removed. If the runtime service cannot be
     * obtained, the check always runs.
     */
    public boolean needsTranslating(String pageCanonicalPath) {
	RuntimeService runtimeService = null;
	try {
	    runtimeService = ServiceFactory.getRuntimeService();
	} catch (Exception e) {
	}
	// If in request template caching is enabled then ensuring only one check is made
	if (runtimeService != null && runtimeService.isInRequestTemplateCacheEnabled()) {
	    HashSet fileCheckset = fileCheckThreadLocal.get();
	    if (fileCheckset == null) {
		fileCheckset = new HashSet();
		fileCheckThreadLocal.set(fileCheckset);
	    } else if (fileCheckset.contains(pageCanonicalPath)) {
		return false;
	    }
	    fileCheckset.add(pageCanonicalPath);
	}
	return this.needsTranslating(getPageState(pageCanonicalPath));
    }

    /**
     * Removes ThreadLocal needed to ensure we do modification check only once
     */
    public static void removeFileCheckThreadLocal() {
	fileCheckThreadLocal.remove();
    }

    /**
     * Builds "cf", then the file name with non-identifier characters written as hex, then a
     * non-negative hash. For "a-b.cfm", '-' (0x2d) becomes "2d" and '.' (0x2e) becomes "2e",
     * giving "cfa2db2ecfm" plus the hash. The hash tells apart same-named files with different
     * paths.
     */
    public static String getClassName(File pageFile) {
	String fileName = pageFile.getName();
	StringBuffer buf = new StringBuffer(fileName.length() + 20);
	char[] rep = new char[4];
	int len;

	buf.append("cf");
	for (int i = 0; i < fileName.length(); i++) {
	    char c = fileName.charAt(i);

	    if (!Character.isJavaIdentifierPart(c)) {
		if (c == '/') {
		    buf.append('_').append('_');
		} else {
		    len = getCharAsChars(c, rep);
		    buf.append(rep, 0, len);
		}
	    } else {
		buf.append(c);
	    }
	}

	int hc = pageFile.hashCode();
	if (hc < 0) {
	    // XOR with all ones equals ~hc, which turns a negative hash non-negative. For example, -5
	    // becomes 4.
	    hc ^= 0xFFFFFFFF;
	}
	buf.append(hc);
	return buf.toString();
    }

    public boolean isNewPage(String pageCanonicalPath) {
	return !this.pages.containsKey(pageCanonicalPath);
    }

    /**
     * Replaces any existing entry, so the next needsTranslating compares the page against this
     * timestamp.
     */
    public void setSourceLastModified(String pageCanonicalPath, long lastModified) {
	PageState ps = new PageState(pageCanonicalPath);
	ps.pdi = new PageDependencyInfo(ps.canonicalFile, lastModified);
	this.pages.put(pageCanonicalPath, ps);
    }

    /**
     * Under a security manager the lookup runs privileged; a PrivilegedActionException leaves
     * result null.
     */
    private PageState getPageState(final String pageCanonicalPath) {
	PageState result = null;
	if (System.getSecurityManager() == null) {
	    return _getPageState(pageCanonicalPath);
	} else {
	    try {
		result = (PageState) java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
		    public Object run() throws Exception {
			return NeoTranslator.this._getPageState(pageCanonicalPath);
		    }
		});
	    } catch (java.security.PrivilegedActionException e) {
		// shouldn't happen
	    }
	    return result;
	}
    }

    /**
     * A new entry counts as up to date only if a class file exists in outputDir and is not older
     * than the source. Then only the source timestamp is recorded, not any included files.
     * Otherwise pdi stays null, which forces translation.
     */
    private PageState _getPageState(String pageCanonicalPath) {
	PageState ps;
        if ( (ps = this.pages.get(pageCanonicalPath)) == null) {
	    ps = new PageState(pageCanonicalPath);
	    File classFile = new File(getBasePath(ps.className) + ".class");
	    if (classFile.isFile()) {
		long lastModified = ps.canonicalFile.lastModified();
		if (classFile.lastModified() >= lastModified)
		    ps.pdi = new PageDependencyInfo(ps.canonicalFile, lastModified);
		else
		    ps.pdi = null;
	    }
	    this.pages.put(pageCanonicalPath, ps);
	}
	// pdi may be null
	return ps;
    }

    private Map translateJava(PageState pageState) throws IOException {
	Map classes;
	long before = System.currentTimeMillis();
	NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, pageState.canonicalFile,
		pageState.className);
        TemplateReader in = tc.getPageReader();
	try {
            // The page holds stored class bytes rather than CFML source.
            if (in.isClasses()) {
                if (NeoTranslator.BLOCK_JAVA_BYTE_COMPILATION) {
                    String filePAth = pageState.canonicalFile.getPath();
                    // With blocking on, stored bytecode is accepted only from paths that
                    // CfBytecodePathFilter approves. Any other path is logged and rejected with an
                    // IOException.
                    if (!NeoTranslator.PATH_VALIDATOR.validatePath(filePAth, true)) {
                        CFLogs.SERVER_LOG
                                        .info("ColdFusion, by default, disables the execution of bytecode in .cfm and .cfc files:"
                                                        + filePAth);
                        throw new IOException(
                                        RB.getString(this, "TemplateReader.Block.ByteCode.Compilation", "coldfusion.compiler.block.bytecode", filePAth));
                    }
                }
                
		classes = parseClasses(tc);
		File pageFile = tc.getPageFile();
		// The dependency is just the class-bytes file and its current timestamp.
		pageState.pdi = new PageDependencyInfo(pageFile, pageFile.lastModified());
	    } else {
		if (oc == null) {
		    ASTstart startNode = parseAndTransform(tc, in);
		    classes = new TemplateAssembler().assemble(startNode, tc);
		    if (verbose)
			System.out.print("assembled " + tc.getPageFile().getName());
		    // A single dependency records tc.lastModified for the page. Several dependencies (for
		    // example included files) are recorded as a list, each checked by needsTranslating.
		    pageState.pdi = tc.dependency.size() == 1 ? new PageDependencyInfo(
		    tc.dependency.get(0), tc.lastModified)
			    : new PageDependencyInfo(tc.dependency);
		    if (this.saveClasses) {
			final Map classes1 =classes;
			// The write runs asynchronously, so the classes are returned before they reach disk.
			// If writing fails, the page state is removed so the next call recompiles instead of
			// trusting a partial file.
			executorService.execute(  () -> {
				try {
				    saveClasses(classes1);
				} catch (IOException ioe) {
				    deletePageState(pageState.canonicalFile);
				    CFLogs.SERVER_LOG.error(ioe);
				}
				});
		    }
		    if (verbose) {
			printInfo(classes);
			System.out.println(System.currentTimeMillis() - before + " millis");
		    }
		    return classes;
		} else {
		    return null;
		}
	    }
	    return classes;
	} catch (RuntimeException re) {
	    // Dropping the state makes the next call retranslate. A parse exception without a page
	    // file gets the current page attached before it is rethrown.
	    this.deletePageState(pageState.canonicalFile);
	    if (re instanceof AbstractParseException && ((AbstractParseException) re)._getPageFile() == null)
		((AbstractParseException) re)._setPageFile(tc.getPageFile());
	    throw re;
        } finally {
            // The reader is closed on every path, and close errors are ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Parses, records static support and the page dependency, and validates. It then runs semantic
     * analysis, expression processing and optimization as three separate postorder walks, in that
     * order, each over the whole tree.
     */
    private ASTstart parseAndTransform(NeoTranslationContext tc, TemplateReader in) {
	ASTstart startNode = parsePage(tc, in);
	if (startNode.parser.supportStatic())
	    tc.setStaticSupport(true);
	tc.setPageDependency(tc.getPageFile());
	if (verbose)
	    System.out.print(countNodes(startNode) + " nodes ");
	this.validate(startNode);
	Treewalker.postorder(startNode, new SemanticAnalyzer(tc));
	Treewalker.postorder(startNode, new ExprVisitor(tc));
	Treewalker.postorder(startNode, new TemplateOptimizer());
	for (Iterator itr = tc.getClosureTable().entrySet().iterator(); itr.hasNext();) {
	    Map.Entry entry = (Map.Entry) itr.next();
	    String key = (String) entry.getKey();
	}
	return startNode;
    }

    /**
     * Reads the whole file, then splits it into the back-to-back class files that saveClasses(Map,
     * File) writes. Each class is stored by its name, and a class whose name has no '$' is also
     * stored under the key "MainClassName". For example, a file with cfA1 and cfA1$f yields three
     * entries.
     */
    private Map parseClasses(NeoTranslationContext tc) throws IOException {
	File classFile = tc.getPageFile();
	FileInputStream fin = null;
	byte[] data = null;
	try {
	    fin = new FileInputStream(classFile);
	    int len = (int) classFile.length();
	    data = new byte[len];
	    int count;
	    // len holds the number of bytes still to read
	    for (int off = 0; len > 0; len -= count, off += count) {
		// read may return fewer bytes than asked, so the loop advances off and shrinks len by
		// count. A count below 1 means the file ended before its reported length.
		count = fin.read(data, off, len);
		if (count < 1) {
		    System.out.println("early eof " + count + " " + classFile);
		    throw new IOException("Error reading file");
		}
	    }
	} finally {
	    if (fin != null) {
		fin.close();
	    }
	}

	Map classes = new Hashtable();
	ClassReader reader = new ClassReader(data);
	int pos = 0;
	while (pos < data.length) {
	    // findEndOfClass gives the offset just past the class starting at pos, which becomes the
	    // next start.
	    int end_of_class = reader.findEndOfClass(pos);
	    int len = end_of_class - pos;
	    byte[] newClass = new byte[len];
	    System.arraycopy(data, pos, newClass, 0, len);
	    String className = new ClassReader(newClass).getClassName();
	    classes.put(className, newClass);
	    if (className.indexOf("$") == -1)
		classes.put("MainClassName", className);
	    pos = end_of_class;
	}
	return classes;
    }

    /**
     * Counts every node through a postorder walk; it is used only for verbose output.
     */
    private int countNodes(ASTstart startNode) {
	class NodeCounter implements TreeTransformer {
	    int count = 0;

	    public Node preTransform(Node n) {
		return n;
	    }

	    public Node transform(Node n) {
		this.count++;
		return n;
	    }
	};
	NodeCounter counter = new NodeCounter();
	Treewalker.postorder(startNode, counter);
	return counter.count;
    }

    /**
     * When the errorAggregate init parameter is "true", errors are collected in one
     * CFMLCompileError and thrown together after the full walk. If building the validator throws a
     * RuntimeException, the plain JJTreeVisitor is used instead.
     */
    void validate(ASTstart root) throws ParseException {
	JJTreeVisitor validator = null;
	CFMLCompileError errors = null;
	try {
	    String aggregateError = this.application
		    .getInitParameter("coldfusion.compiler.errorAggregate");
	    if (aggregateError != null && aggregateError.equalsIgnoreCase("true")) {
		validator = new CFMLCodeValidator(errors = new CFMLCompileError());
	    } else {
		validator = new CFMLCodeValidator();
	    }
	} catch (RuntimeException ex) {
	    validator = new JJTreeVisitor();
	}
	root.accept(validator);
	if (errors != null && !errors.getValidationResult().isEmpty()) {
	    throw errors;
	}
    }

    private ASTstart parsePage(NeoTranslationContext tc) throws IOException {
	try (TemplateReader in = tc.getPageReader()) {
	    return parsePage(tc, in);
	}
    }

    ASTstart parsePage(NeoTranslationContext tc, TemplateReader in) {
	return parsePage(tc, in, false);
    }

    /**
     * When script is true, the lexer starts in state 4, script mode, instead of tag mode. The
     * reader's encoding is recorded on both the parser and the translation context before parsing.
     */
    private ASTstart parsePage(NeoTranslationContext tc, TemplateReader in, boolean script) {
	String pagePath = tc.getPagePath();
	if (CFLogs.SERVER_LOG.isDebugEnabled()) {
	    CFLogs.SERVER_LOG.debug("NeoTranslator: Parsing " + pagePath + " (encoding=" + in.getEncoding() + ", script=" + script + ")");
	}
	ASCII_CharStream charStream = new ASCII_CharStream(in);
	cfml40 parser = new cfml40(charStream);
	if (script) {
	    // switch to scriptmode
	    parser.token_source.SwitchTo(4);
	}
	parser.setTranslationContext(tc);
	parser.setInputEncoding(in.getEncoding());
	tc.setPageEncoding(in.getEncoding());

	ASTstart result;
            try {
                result = parser.start();
            } catch (ConflictingEncodingSpecificationException cex) {
		if (in.explicitEncodingSet()) {
		    if (CFLogs.SERVER_LOG.isDebugEnabled()) {
			CFLogs.SERVER_LOG.debug("NeoTranslator: Encoding conflict (explicit) for " + pagePath + " â€” " + cex.getMessage());
		    }
		    throw cex;
		}
		if (CFLogs.SERVER_LOG.isDebugEnabled()) {
		    CFLogs.SERVER_LOG.debug("NeoTranslator: Encoding conflict for " + pagePath + ", retrying with encoding=" + cex.desiredEncoding);
		}
		in.resetEncoding(cex.desiredEncoding, tc);
		tc.setPageEncoding(cex.desiredEncoding);
		tc.resetPropertyTable();
                result = parsePage(tc, in);
            } catch (ChangeToComponentStateException ex) {
		if (CFLogs.SERVER_LOG.isDebugEnabled()) {
		    CFLogs.SERVER_LOG.debug("NeoTranslator: Component state change for " + pagePath + ", re-parsing as cfscript");
		}
		TemplateReader pageReader;
		try {
		    pageReader = tc.getPageReader();
		} catch (IOException e) {
		    pageReader = in;
		}
		charStream = new ASCII_CharStream(pageReader);
		parser = new cfml40(charStream);
		// switch to scriptmode
		parser.token_source.SwitchTo(4);
		parser.setTranslationContext(tc);
		parser.setInputEncoding(pageReader.getEncoding());
		tc.setPageEncoding(pageReader.getEncoding());
                try {
                    try {
                        result = parser.start();
                    } catch (ConflictingEncodingSpecificationException cex) {
                        // A script-mode encoding conflict retries with script true, so the retry
                        // does not fall back to tag mode.
                        if (!pageReader.explicitEncodingSet()) {
				if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				    CFLogs.SERVER_LOG.debug("NeoTranslator: Encoding conflict (component) for " + pagePath + ", retrying with encoding=" + cex.desiredEncoding);
				}
				pageReader.resetEncoding(cex.desiredEncoding);
				tc.setPageEncoding(cex.desiredEncoding);
				tc.resetPropertyTable();
                                result = parsePage(tc, pageReader, true);
			} else {
			    if (CFLogs.SERVER_LOG.isDebugEnabled()) {
				CFLogs.SERVER_LOG.debug("NeoTranslator: Encoding conflict (component, explicit) for " + pagePath + " â€” " + cex.getMessage());
			    }
                            throw cex;
			}
		    }
                } finally {
                    // Both the new reader and the caller's reader are closed, whether or not the
                    // script-mode parse succeeded.
                    try {
                        pageReader.close();
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
	if (NeoTranslator.verbose)
	    System.out.print(charStream.getEndLine() + " lines ");
	if (CFLogs.SERVER_LOG.isDebugEnabled()) {
	    CFLogs.SERVER_LOG.debug("NeoTranslator: Parsed OK " + pagePath + " (" + charStream.getEndLine() + " lines)");
	}

	return result;
    }

    /**
     * Returns null for null input; every element must be a Long.
     */
    private long[] toLongArray(Vector v) {
	if (v == null)
	    return null;
	long[] longs = new long[v.size()];
	for (int i = 0; i < longs.length; i++)
	    longs[i] = ((Long) v.elementAt(i)).longValue();
	return longs;
    }

    /**
     * Returns null for null input; every element must be a File.
     */
    private File[] toFileArray(Vector v) {
	if (v == null)
	    return null;
	File[] files = new File[v.size()];
	for (int i = 0; i < files.length; i++)
	    files[i] = (File) v.elementAt(i);
	return files;
    }

    /**
     * Sums the byte lengths of all values for verbose output, skipping null values.
     */
    private void printInfo(Map bytes) {
	if (bytes != null) {
	    Iterator i = bytes.keySet().iterator();
	    int total = 0;
	    while (i.hasNext()) {
		String classname = (String) i.next();
		byte[] b = (byte[]) bytes.get(classname);
		if (b != null)
		    total += b.length;
	    }
	    System.out.print(" " + total + " bytes ");
	}
    }

    /**
     * A null pdi always means translate. With a dependency list, any file whose timestamp differs
     * from its recorded one triggers translation. Because the test is inequality, both a newer and
     * an older copy count: recorded 1000 with current 2000 or 900 is stale, and 1000 is not.
     */
    private boolean needsTranslating(PageState ps) {
	if (ps.pdi == null)
	    return true;

	File[] dependency = ps.pdi.dependency;
	if (dependency != null) {
	    for (int i = 0; i < dependency.length; i++) {
		if (dependency[i].lastModified() != ps.pdi.lastModified[i])
		    return true;
	    }
	} else if (ps.pdi.page != null) {
	    long last_modified = ps.pdi.page.lastModified();
	    if (last_modified != ps.pdi.pageLastModified) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Removing the entry makes the next getPageState rebuild it from the class file on disk.
     */
    protected void deletePageState(File canonicalFile) {
        this.pages.remove(canonicalFile.getPath());
    }

    /**
     * Class names are used directly as file names under outputDir.
     */
    protected String getBasePath(String className) {
	return this.outputDir + File.separatorChar + className;
    }

    public synchronized void setSaveClasses(boolean b) {
	this.saveClasses = b;
    }

    /**
     * Writes one .class file per map key, replacing any existing file with that name.
     */
    public void _saveClasses(Map classBytes) throws IOException {
	for (Iterator i = classBytes.keySet().iterator(); i.hasNext();) {
	    String name = (String) i.next();
	    String file = this.getBasePath(name) + ".class";
	    FileOutputStream out = new FileOutputStream(file);
	    try {
		out.write((byte[]) classBytes.get(name));
	    } finally {
		out.close();
	    }
	}
    }

    /**
     * Under a security manager the write runs privileged. An IOException is unwrapped and
     * rethrown, and other checked exceptions are ignored.
     */
    public void saveClasses(final Map classBytes) throws IOException {
	if (System.getSecurityManager() == null) {
	    _saveClasses(classBytes);
	} else {
	    try {
		java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
		    public Object run() throws Exception {
			_saveClasses(classBytes);
			return null;
		    }
		});
	    } catch (java.security.PrivilegedActionException e) {
		if (e.getException() instanceof IOException) {
		    throw (IOException) e.getException();
		}
		// else shouldn't happen
	    }
	}
    }

    /**
     * Concatenates all class bytes into one file, in map iteration order; parseClasses splits this
     * layout back apart.
     */
    public void saveClasses(Map classBytes, File saveFile) throws IOException {
	Iterator i = classBytes.keySet().iterator();
	FileOutputStream out = new FileOutputStream(saveFile);
	try {
	    while (i.hasNext()) {
		String name = (String) i.next();
		out.write((byte[]) classBytes.get(name));
	    }
	} finally {
	    out.close();
	}
    }

    /**
     * Counts the hex digits needed, then writes them most significant first. For '-' (45), the
     * shifts go 45 to 2 to 0, so len is 2 and the output is "2d". A char needs at most 4 digits,
     * which fits the 4-slot array; the char 0 writes nothing.
     */
    private static int getCharAsChars(char c, char[] ca) {
	char tmp = c;
	int len = 0;
	while (tmp > 0) {
	    tmp >>= 4;
	    len++;
	}
	for (int i = 0; i < len; i++) {
	    ca[i] = NeoTranslator.hexDigits[(((int) c) >> ((len - 1 - i) * 4)) & 0x0F];
	}
	return len;
    }

    /**
     * Parses without validation or transformation and passes the raw tree to the analyzer stored
     * in the "CodeAnalyzer" application attribute.
     */
    public void analyzePage(File canonicalPageFile) throws IOException {
	NeoTranslationContext tc = new NeoTranslationContext(this.cftags, this.application, canonicalPageFile, "dummy");
	ASTstart startNode = parsePage(tc);
	CFMLCodeAnalyzer analyzer = (CFMLCodeAnalyzer) this.application.getAttribute("CodeAnalyzer");
	analyzer.analyze(startNode, canonicalPageFile.getAbsolutePath());
    }

    /**
     * Returns 0 for an untracked path; otherwise it reads the file's current timestamp, not a
     * recorded one.
     */
    public long getLastModifiedTime(String canonicalPagePath) {
	Object psObj = this.pages.get(canonicalPagePath);
	if (psObj == null)
	    return 0;
	PageState ps = (PageState) psObj;
	return ps.canonicalFile.lastModified();
    }

    /**
     * Returns the page timestamp recorded at the last translation, or 0 when the path is untracked
     * or has no dependency info.
     */
    public long getLastCompiledTime(String canonicalPagePath) {
	Object psObj = this.pages.get(canonicalPagePath);
	if (psObj == null)
	    return 0;
	PageState ps = (PageState) psObj;
	if (ps.pdi == null)
	    return 0;
	return ps.pdi.pageLastModified;
    }

    /**
     * Pairs a page file with its generated class name and the dependency timestamps from its last
     * translation. A null pdi means the page must be translated.
     */
    static class PageState {
	PageDependencyInfo pdi;

	final File canonicalFile;

	final String className;

	PageState(String pageCanonicalPath) {
	    this.canonicalFile = VFSFileFactory.getFileObject(pageCanonicalPath);
	    this.className = NeoTranslator.getClassName(this.canonicalFile);
	}
    } // PageState

    public static JRunTagLibraryInfo getCftaglibInfo() {
	return cftaglibInfo;
    }

    /**
     * A RuntimeException from a listener propagates and skips the remaining listeners. Checked
     * exceptions are ignored and the loop continues.
     */
    private void fireCompilationEvent(File file) {
	List<CompilationEventListener> listeners = EventListeners.getCompilationEventListeners();
	if (listeners == null)
	    return;
	for (CompilationEventListener listener: listeners) {
	    try {
		listener.afterCompilation(file);
            } catch (RuntimeException rte) {
                throw rte;
	    } catch (Exception e) {
	    }
	}

    }
} // NeoTranslator
