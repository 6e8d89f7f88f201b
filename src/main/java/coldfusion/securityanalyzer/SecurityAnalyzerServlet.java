/*
 * Answers an RDS request to scan CFML pages and report security findings. processCmd reads the
 * JSON settings from field 0, refuses non-developer licenses and any root the user's sandbox can't
 * read, then passes the canonical roots to scan. scan first walks the roots with collectPages into
 * a sorted page list, outside the lock. Holding scanLock, it resets the RulesCommon caches,
 * indexes Application.cfc files under the roots, and runs analyze for each page on a fixed thread
 * pool, with every page feeding one shared validator. report then turns what that validator
 * collected into the sorted JSON answer.
 */
package coldfusion.securityanalyzer;

import coldfusion.compiler.ASTstart;
import coldfusion.compiler.NeoTranslator;
import coldfusion.compiler.validation.CFMLValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.rds.RDSPermissionException;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.RdsServlet;
import coldfusion.security.AuthorizedUser;
import coldfusion.security.SandBoxFolderPermissions;
import coldfusion.server.ServiceFactory;
import coldfusion.securityanalyzer.rules.RulesCommon;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The RDS command SECURITYANALYZER: scans CFML pages for security faults. Field 0 of the request
 * is a JSON object of scan settings (see SecurityAnalyzerConfig). Each page under the paths is
 * parsed (NeoTranslator) and walked by a CFMLSecurityAnalyzerValidator running the rules asked
 * for; the answer is one JSON item: status, errors (each finding as CFMLSecurityAnalyzerError
 * writes it: rule, message, file, path, lines, columns), invalidfiles, cannotparsefiles (path to
 * message) and errorsdescription (name and severity of each rule found), or status error with an
 * errormessage. Paths outside the RDS user's sandbox are refused.
 */
public class SecurityAnalyzerServlet extends RdsServlet
{
    private static final long serialVersionUID = 1L;

    /** Each rule's priority (3 high, 2 medium, 1 low); a scan runs the rules at or above its priority. */
    public static final Map<String, Integer> PRIORITYMAP;
    static {
        // The map is filled here and then wrapped read-only, so priorities can't change after
        // class load; a rule name missing from it is described with priority 1 by report.
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (String key : new String[] {SecurityAnalyzerConstants.SQLINJECTIONKEY, SecurityAnalyzerConstants.XSSKEY,
                SecurityAnalyzerConstants.COMMANDINJECTIONKEY, SecurityAnalyzerConstants.FILEINJECTIONKEY,
                SecurityAnalyzerConstants.TEMPLATEINJECTIONKEY, SecurityAnalyzerConstants.LDAPINJECTIONKEY,
                SecurityAnalyzerConstants.XMLSECURITYKEY, SecurityAnalyzerConstants.JAVASCRIPTINJECTIONKEY})
            map.put(key, SecurityAnalyzerConstants.PRIORITY3);
        for (String key : new String[] {SecurityAnalyzerConstants.CSRFKEY, SecurityAnalyzerConstants.PASSWORDKEY,
                SecurityAnalyzerConstants.FILEUPLOADKEY, SecurityAnalyzerConstants.CRYPTOGRAPHYKEY,
                SecurityAnalyzerConstants.CFLOCATIONKEY, SecurityAnalyzerConstants.HTMLTOPDFXSSKEY})
            map.put(key, SecurityAnalyzerConstants.PRIORITY2);
        for (String key : new String[] {SecurityAnalyzerConstants.COOKIEKEY, SecurityAnalyzerConstants.GETVSPOSTKEY,
                SecurityAnalyzerConstants.UNNAMEDAPPKEY, SecurityAnalyzerConstants.UNSCOPEDVARIABLEKEY})
            map.put(key, SecurityAnalyzerConstants.PRIORITY1);
        PRIORITYMAP = Collections.unmodifiableMap(map);
        // This runs in the static initializer, so the tag-variable tables are filled before any
        // instance serves a request. A missing or unreadable resource throws
        // IllegalStateException, which stops the class from initializing.
        loadTagVariables();
    }

    /**
     * getResourceAsStream resolves this name relative to this class's package.
     */
    private static final String TAG_VARIABLES = "tagvariables.properties";
    /**
     * Compared with the lower-cased suffix from the last dot, so "Index.CFM" is a page and
     * "a.cfm.bak" (suffix ".bak") is not.
     */
    private static final List<String> CFML_EXTENSIONS = Arrays.asList(".cfm", ".cfc", ".cfml");

    /** The handler the servlet container made; the analyzer's page contexts run under it. */
    static SecurityAnalyzerServlet securityAnalyzerServlet;

    /** RulesCommon keeps its caches in statics, so scans run one at a time. */
    private static final Object scanLock = new Object();

    /**
     * This is built in doInit from the servlet context and then shared by every pool thread that
     * runs analyze.
     */
    private NeoTranslator translator;

    /**
     * Fills the tag-variable tables of SecurityAnalyzerConstants from tagvariables.properties,
     * which ships beside this class.
     */
    private static void loadTagVariables()
    {
        Properties p = new Properties();
        try (InputStream in = SecurityAnalyzerServlet.class.getResourceAsStream(TAG_VARIABLES)) {
            if (in == null)
                throw new IllegalStateException(TAG_VARIABLES + " is missing");
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Keys are taken in sorted order. If two keys differ only in case, they lower-case to the
        // same entry and the one sorting later wins. "dynamic.<tag>.<attr>" goes into the nested
        // dynamic table and "static.<tag>" into the static table; any other shape is ignored.
        // Values become lower-case lists split at commas, with the spaces around them dropped: "
        // Name , Result " gives [name, result].
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            String[] parts = key.toLowerCase(Locale.ROOT).split("\\.");
            List<String> fields = Collections.unmodifiableList(Arrays.asList(p.getProperty(key).trim().toLowerCase(Locale.ROOT).split("\\s*,\\s*")));
            if (parts.length == 3 && parts[0].equals("dynamic")) {
                SecurityAnalyzerConstants.dynamicTagVariablesMap
                        .computeIfAbsent(parts[1], t -> new HashMap<String, List<String>>()).put(parts[2], fields);
            } else if (parts.length == 2 && parts[0].equals("static")) {
                SecurityAnalyzerConstants.staticTagVariablesMap.put(parts[1], fields);
            }
        }
    }

    /**
     * The static handle is set only after the translator is built, so if building it throws,
     * securityAnalyzerServlet stays unset and the error surfaces as a ServletException.
     */
    public void doInit() throws ServletException
    {
        try {
            translator = new NeoTranslator(getServletContext());
        } catch (IOException e) {
            throw new ServletException(e);
        }
        securityAnalyzerServlet = this;
    }

    /**
     * Each outcome is one metadata item, except a sandbox refusal, which goes out through
     * setError. Every root is checked before any scan starts, so one unreadable path refuses the
     * whole request.
     */
    protected void processCmd(RdsRequest request, RdsResponse response, AuthorizedUser user)
    {
        SecurityAnalyzerConfig config;
        try {
            config = new SecurityAnalyzerConfig(new JsonObject(String.valueOf(request.getMetaString(0))));
        } catch (RuntimeException e) {
            response.addMetaData(failure(RB.getString(SecurityAnalyzerServlet.class, "InvalidRequest", e.getMessage())).toString());
            return;
        }
        // the analyzer is part of the developer edition
        if (!ServiceFactory.getLicenseService().isDeveloper()) {
            response.addMetaData(failure(SecurityAnalyzerConstants.EDITION_ERROR_MESSAGE).toString());
            return;
        }
        // A null user gives null folders, and every later check reads null as no sandbox limit.
        SandBoxFolderPermissions folders = user == null ? null : user.getAuthorizedFolders();
        List<File> roots = new ArrayList<File>();
        for (String path : config.getPaths()) {
            // The path is canonicalized before the permission check, so ".." steps and links are
            // resolved to the folder that is actually read.
            File root = Utils.getCanonicalFile(new File(path));
            if (folders != null && !folders.isAuthorized(root, "read")) {
                response.setError(new RDSPermissionException(path, "read"));
                return;
            }
            roots.add(root);
        }
        response.addMetaData(scan(config, roots, folders).toString());
    }

    private static JsonObject failure(String message)
    {
        JsonObject result = new JsonObject();
        result.put(SecurityAnalyzerConstants.STATUS, SecurityAnalyzerConstants.ERROR);
        result.put(SecurityAnalyzerConstants.ERRORMESSAGE, message);
        return result;
    }

    /** Scans the pages under the roots that the folders let the user read (null: all) and returns the JSON answer. */
    JsonObject scan(SecurityAnalyzerConfig config, List<File> roots, SandBoxFolderPermissions folders)
    {
        // This one validator goes to every analyze task, so all pool threads add their results to
        // it.
        CFMLSecurityAnalyzerValidator validator = new CFMLSecurityAnalyzerValidator(config, null);
        List<File> pages = new ArrayList<File>();
        List<File> excludes = new ArrayList<File>();
        // Excludes are canonicalized so that collectPages can compare them with canonical page and
        // folder paths.
        for (String exclude : config.getExcludes())
            excludes.add(Utils.getCanonicalFile(new File(exclude)));
        // seen is shared across all roots, so roots that overlap still yield each page once.
        Set<File> seen = new HashSet<File>();
        for (File root : roots)
            collectPages(root, true, config, excludes, pages, validator, folders, seen);

        // Caches are cleared both before and, in finally, after the scan, so no cached state from
        // one scan reaches the next.
        synchronized (scanLock) {
            RulesCommon.clearAllCaches();
            StringBuilder scanPaths = new StringBuilder();
            for (File root : roots)
                scanPaths.append(root.getPath()).append(';');
            // The roots are joined with a trailing ';' each; for example, /a and /b give "/a;/b;".
            RulesCommon.buildApplicationCfcIndex(scanPaths.toString());
            // The pool size is the configured thread count capped by the page count, but at least
            // 1. For example, 8 threads and 3 pages give 3, and 8 threads and 0 pages give 1.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(config.getThreadcount(), Math.max(1, pages.size())));
            try {
                List<Future<?>> tasks = new ArrayList<Future<?>>();
                for (File page : pages)
                    tasks.add(pool.submit(() -> analyze(page, validator)));
                // Waits for the tasks in submission order. get rethrows a task's failure as
                // ExecutionException. analyze catches its own exceptions, so failures here come
                // from errors it lets through or from interruption.
                for (Future<?> task : tasks)
                    task.get();
            } catch (Exception e) {
                // The first failure ends the scan with an error answer that names the cause, and
                // findings already collected are dropped; finally still stops the pool and clears
                // the caches.
                return failure(String.valueOf(e.getCause() != null ? e.getCause() : e));
            } finally {
                pool.shutdownNow();
                RulesCommon.clearAllCaches();
            }
        }
        // The report is built after the lock is released, from the validator alone.
        return report(validator);
    }

    /**
     * Adds the CFML pages under file (all of a folder's when recursing, or only its own pages at
     * the top); a named file that is missing or not a page is an invalid file. A folder or page
     * is taken once (seen holds their canonical files), so links that lead back up the tree end;
     * a page that a link leads outside the user's folders is left out.
     */
    private static void collectPages(File file, boolean top, SecurityAnalyzerConfig config, List<File> excludes,
            List<File> pages, CFMLSecurityAnalyzerValidator validator, SandBoxFolderPermissions folders, Set<File> seen)
    {
        // An exclude matches the path itself or anything below it. The separator is appended so
        // that excluding /app/x also excludes /app/x/y but not /app/xy.
        File canonical = Utils.getCanonicalFile(file);
        for (File exclude : excludes) {
            if (canonical.equals(exclude) || canonical.getPath().startsWith(exclude.getPath() + File.separator))
                return;
        }
        if (file.isDirectory()) {
            // This reads as (!top && !recurse) || !seen.add. A named folder is always listed, and
            // folders below it only when recursing. seen.add runs last, so a folder skipped for
            // not recursing is not marked as seen.
            if (!top && !config.isRecurse() || !seen.add(canonical))
                return;
            File[] children = file.listFiles();
            // listFiles returns null when the folder can't be read; such a folder is skipped
            // without a report.
            if (children == null)
                return;
            // Sorting fixes the page order, so repeated scans submit the same pages in the same
            // order.
            Arrays.sort(children);
            for (File child : children)
                collectPages(child, false, config, excludes, pages, validator, folders, seen);
        } else if (file.isFile() && isPage(file)) {
            // Each page is checked against the sandbox by its canonical file, because a link can
            // lead outside an authorized root. The page is kept under its own path, not its
            // canonical one.
            if ((folders == null || folders.isAuthorized(canonical, "read")) && seen.add(canonical))
                pages.add(file);
        } else if (top) {
            validator.collectInvalidFiles(file.getPath());
        }
    }

    private static boolean isPage(File file)
    {
        // "dot > 0" rejects names that only begin with a dot, such as ".cfm", while "a.CFC" yields
        // ".cfc" and is accepted.
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot > 0 && CFML_EXTENSIONS.contains(name.substring(dot));
    }

    /** Parses one page and runs the rules over its tree, on the calling pool thread. */
    private void analyze(File page, CFMLSecurityAnalyzerValidator validator)
    {
        String path = page.getPath();
        // Pool threads are reused, so the thread's existing context is saved here and restored in
        // finally.
        FusionContext previous = FusionContext.getCurrent();
        FusionContext.setCurrent(SecurityAnalyzerUtils.getDummyFusionContext(path));
        try {
            ASTstart root = RulesCommon.parseWithEncodingFallback(translator, path);
            // The tree is published before walking so that rules can find the file root without
            // climbing parents. The analysis budget is reset so that each page gets its own.
            CFMLSecurityAnalyzerValidator.setCurrentFileRoot(root);
            RulesCommon.resetAnalysisBudget();
            root.accept(validator);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError is recorded twice: as an OOM-skipped file and as a cannot-parse
            // entry with the OutOfMemory message. The scan then goes on with the next page.
            validator.collectOomSkippedFile(path);
            validator.collectCannotparseFiles(path, RB.getString(SecurityAnalyzerServlet.class, "OutOfMemory"));
        } catch (Exception | StackOverflowError e) {
            SecurityAnalyzerUtils.logException(e, SecurityAnalyzerConstants.WARNINGTYPE);
            validator.collectCannotparseFiles(path, String.valueOf(e.getMessage()));
        } finally {
            // The cleanup runs even when parsing or the walk threw, so the next page on this
            // thread starts with no tree, node caches or dummy context left over.
            CFMLSecurityAnalyzerValidator.clearCurrentFileRoot();
            RulesCommon.clearNodeCaches();
            SecurityAnalyzerUtils.clearCachedFusionContext();
            FusionContext.setCurrent(previous);
        }
    }

    private static JsonObject report(CFMLSecurityAnalyzerValidator validator)
    {
        List<CFMLSecurityAnalyzerError> found = new ArrayList<CFMLSecurityAnalyzerError>();
        // The results are copied while holding the list's own lock. Each result is cast to
        // CFMLSecurityAnalyzerError, which the copy relies on.
        synchronized (validator.getValidationResult()) {
            for (CFMLValidationException e : validator.getValidationResult())
                found.add((CFMLSecurityAnalyzerError) e);
        }
        // Findings are ordered by file path (a null path sorts as "null"), then by begin line,
        // then by rule name, so the output order does not depend on thread timing.
        found.sort(Comparator.comparing((CFMLSecurityAnalyzerError e) -> String.valueOf(e.filepath))
                .thenComparingInt(CFMLSecurityAnalyzerError::getBeginLine)
                .thenComparing(CFMLSecurityAnalyzerError::getName));
        JsonArray errors = new JsonArray();
        // Keyed by rule name, so each rule found is described once, in name order, however many
        // findings it has.
        Map<String, JsonObject> described = new TreeMap<String, JsonObject>();
        for (CFMLSecurityAnalyzerError error : found) {
            errors.put(error.toJson());
            JsonObject rule = new JsonObject();
            rule.put(SecurityAnalyzerConstants.RULENAME, error.getName());
            rule.put(SecurityAnalyzerConstants.RULEPRIORITY, PRIORITYMAP.getOrDefault(error.getName(), SecurityAnalyzerConstants.PRIORITY1));
            described.put(error.getName(), rule);
        }
        JsonObject result = new JsonObject();
        result.put(SecurityAnalyzerConstants.STATUS, SecurityAnalyzerConstants.SUCCESS);
        result.put(SecurityAnalyzerConstants.ERRORS, errors);
        // Invalid files are deduplicated and sorted, and the cannot-parse map is sorted by path.
        result.put(SecurityAnalyzerConstants.INVALIDFILES, new JsonArray(new TreeSet<String>(validator.getInvalidFiles())));
        result.put(SecurityAnalyzerConstants.CANNOTPARSEFILES, new JsonObject(new TreeMap<Object, Object>(validator.getCannotParseFiles())));
        result.put(SecurityAnalyzerConstants.ERRORSDESCRIPTION, new JsonArray(described.values()));
        return result;
    }
}
