/*
 * Holds the mutable per-page state that the parser registers into and the code generators read
 * back: tag resolution, function, closure and property tables, variable maps split by kind, switch
 * lookup tables and numbering counters. The counters pre-increment, so each getter call uses up a
 * new number starting at 1. Most name-keyed tables use upper case, while imported prefixes are
 * stored lower-cased with their colon. When a page is parsed again, properties are reset
 * explicitly, and a function left from an earlier parse is replaced rather than rejected.
 */
package coldfusion.compiler;

import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.runtime.CFPage;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.jsp.tagext.TagInfo;
import jakarta.servlet.jsp.tagext.TagLibraryInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Everything the translation of one page collects and shares between the parser and the code
 * generators: the page file and its generated class, the tags it may use (the tag library, cf_
 * custom tags, cfimport'ed prefixes), the functions, closures and properties it defines, the page
 * variables that get fields, switch tables, counters for generated names, and the files the
 * page depends on.
 */
public class NeoTranslationContext
{
    private final Vector cftags;

    private final ServletContext application;

    private final File pageFile;

    private final String className;

    /**
     * Defaults to CFPage until setBaseClass installs a component or interface base.
     */
    private Class baseClass = CFPage.class;

    private String pageEncoding;

    /** The page file and the files it pulls in; the page's generated class depends on them. */
    final List<File> dependency = new ArrayList<File>();

    /** The modification time of the page file when it was translated. */
    long lastModified;

    /**
     * Keys are lower-cased prefixes that include the colon, such as "ui:".
     */
    private final Map<String, TagLibraryInfo> importedTaglibs = new HashMap<String, TagLibraryInfo>();

    /**
     * A comma-separated list of folders, grown by registerImportPath; null until the first call.
     */
    private String importPath;

    /**
     * Keyed by each function's code-generation name and holding the definition node.
     */
    private final Hashtable udfTable = new Hashtable();

    private final Hashtable closureTable = new Hashtable();

    /**
     * Not final, because resetPropertyTable replaces it with a new empty map.
     */
    private Map propertyTable = new LinkedHashMap();

    /**
     * Plain page variables by upper-cased name; a name declared final or implicit is kept out of
     * this map.
     */
    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    private final Map<String, Object> finalVariables = new LinkedHashMap<String, Object>();

    private final Map<String, Object> implicitVariables = new LinkedHashMap<String, Object>();

    /**
     * Static variables with packed flags: bit 1 for implicit, bit 2 for final, OR-ed with the
     * value of AccessModifier.getModifier.
     */
    private final Map<String, Integer> staticVariables = new LinkedHashMap<String, Integer>();

    /**
     * Upper-cased key mapped to the key as written.
     */
    private final Map<String, Object> finalVariablesAsDSKey = new HashMap<String, Object>();

    /**
     * For each function's code-generation name, the set of its local final names; the two maps
     * below hold non-local names and the last segments of dotted names.
     */
    private final Map<String, Map<String, Object>> functionFinalVariables = new HashMap<String, Map<String, Object>>();

    private final Map<String, Map<String, Object>> functionNonLocalFinalVariables = new HashMap<String, Map<String, Object>>();

    private final Map<String, Map<String, Object>> functionNonLocalPrefixedFinalVariables = new HashMap<String, Map<String, Object>>();

    /**
     * Insertion-ordered, so the fields _staticobj0, _staticobj1 and so on follow registration
     * order.
     */
    private final Map<String, Class> staticObjects = new LinkedHashMap<String, Class>();

    /**
     * Case tables by field name, each created on the first registerCase for that name.
     */
    private final Map<String, Hashtable> switchLookups = new HashMap<String, Hashtable>();

    /**
     * Counters start at 0 and their getters pre-increment, so the first number handed out is 1.
     */
    private int tagCount;

    private int tempCounter;

    private int implicitArrayStructCount;

    private int closureCount;

    private boolean staticSupport;

    private boolean allowAllProcessing;

    private boolean processingStatic;

    /**
     * pageFile must not be null: getPagePath, both page readers, setPageDependency and
     * registerTaglib use it.
     */
    public NeoTranslationContext(Vector cftags, ServletContext application, File pageFile, String className)
    {
        this.cftags = cftags;
        this.application = application;
        this.pageFile = pageFile;
        this.className = className;
    }

    // the page

    public File getPageFile()
    {
        return pageFile;
    }

    public String getPagePath()
    {
        return pageFile.getPath();
    }

    public String getClassName()
    {
        return className;
    }

    public ServletContext getServletContext()
    {
        return application;
    }

    /**
     * A reader of the page source, in the encoding its BOM or content shows.
     */
    public TemplateReader getPageReader() throws IOException
    {
        // A new stream is opened on each call, so the page can be read again, for example after an
        // encoding conflict.
        return new TemplateReader(VFSFileFactory.getInputStream(pageFile.getPath()));
    }

    /**
     * A reader of the page source in the given encoding (unless a BOM says otherwise).
     */
    public TemplateReader getPageReader(String encoding) throws IOException
    {
        // A null encoding falls back to detection.
        if (encoding == null)
            return getPageReader();
        return new TemplateReader(VFSFileFactory.getInputStream(pageFile.getPath()), encoding);
    }

    public String getPageEncoding()
    {
        return pageEncoding;
    }

    public void setPageEncoding(String encoding)
    {
        pageEncoding = encoding;
    }

    /**
     * Records a file the page depends on; the page file also fixes lastModified.
     */
    public void setPageDependency(File file)
    {
        // A file pulled in twice is listed once, in first-seen order.
        if (!dependency.contains(file))
            dependency.add(file);
        // Only the page file itself updates lastModified; included files do not.
        if (file.equals(pageFile))
            lastModified = file.lastModified();
    }

    /**
     * The class the page class extends: CFPage, or CFComponent / CFInterface.
     */
    public Class getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(Class baseClass)
    {
        this.baseClass = baseClass;
    }

    // tags

    private static JRunTagLibraryInfo tagLibrary()
    {
        return NeoTranslator.getCftaglibInfo();
    }

    /**
     * True for tags of the tag library, cf_ custom tags and tags of an imported prefix.
     */
    public boolean isKnownTag(String name)
    {
        if (name == null)
            return false;
        // A cf_ prefix is accepted in any case without a lookup, for example CF_Header. A colon
        // prefix counts only once registerTaglib has registered it; everything else must be in the
        // tag library.
        if (name.regionMatches(true, 0, "cf_", 0, 3))
            return true;
        if (importedLibrary(name) != null)
            return true;
        return isKnownTagNoCustom(name);
    }

    /**
     * True only for tags of the tag library (cfoutput, cfquery, ...).
     */
    public boolean isKnownTagNoCustom(String name)
    {
        JRunTagLibraryInfo lib = tagLibrary();
        // The name must be longer than "cf" itself, and the library is searched without that
        // prefix, so "cfoutput" is looked up as "output".
        return lib != null && name != null && name.length() > 2 && name.regionMatches(true, 0, "cf", 0, 2)
                && lib.getTag(name.substring(2)) != null;
    }

    /**
     * The description of a tag: from the tag library, or a template tag for cf_ custom tags and
     * imported prefixes; null for unknown tags.
     */
    public TagInfo getTagInfo(String name)
    {
        if (name == null)
            return null;
        // A cf_ tag gets a fresh template description with no library.
        if (name.regionMatches(true, 0, "cf_", 0, 3))
            return new JSTTagInfo(name, null);
        TagLibraryInfo imported = importedLibrary(name);
        if (imported != null) {
            // The local name follows the first colon, so "ui:button" gives "button". A tag the
            // library describes returns its own info; otherwise a template tag is made against the
            // imported library.
            String local = name.substring(name.indexOf(':') + 1);
            if (imported instanceof JRunTagLibraryInfo) {
                TagInfo info = ((JRunTagLibraryInfo) imported).getTag(local);
                if (info != null)
                    return info;
            }
            return new JSTTagInfo(local, imported);
        }
        if (isKnownTagNoCustom(name))
            return tagLibrary().getTag(name.substring(2));
        return null;
    }

    private TagLibraryInfo importedLibrary(String name)
    {
        int colon = name.indexOf(':');
        // A name with no colon, or with a leading colon, has no prefix.
        if (colon <= 0)
            return null;
        // The lower-cased prefix with its colon matches the keys registerTaglib stores, so
        // "UI:Button" looks up "ui:".
        return importedTaglibs.get(name.substring(0, colon + 1).toLowerCase());
    }

    /**
     * Makes the tags of taglib usable with prefix (e.g. "ui:"). A directory of CFML templates
     * gives template tags; a .tld file gives the tags it describes. Returns true when the
     * library is usable without a further check.
     *
     * @exception IOException when the library cannot be read
     */
    public boolean registerTaglib(String prefix, String taglib) throws IOException
    {
        TagLibraryInfo lib;
        String path = taglib;
        // The web application's real path is tried first; with no servlet context or no real path,
        // the taglib text is taken as a file path.
        File file = (application != null && application.getRealPath(taglib) != null)
                ? new File(application.getRealPath(taglib)) : new File(taglib);
        // a path not starting with / is the page's folder's first (taglib="./" or "lib")
        File near = new File(pageFile.getParentFile(), taglib);
        // The page's folder wins for a relative taglib that exists there, and also when the
        // resolved file is relative and missing.
        if ((!taglib.startsWith("/") && near.exists()) || (!file.isAbsolute() && !file.exists()))
            file = near;
        // Only an existing .tld file is read as a descriptor; anything else, including a missing
        // path, is treated as a folder of templates.
        if (file.isFile() && file.getName().toLowerCase().endsWith(".tld"))
            lib = JRunTagLibraryInfo.lookupTLI(file, application, path);
        else
            lib = new JRunTagLibraryInfo(prefix, file.getPath());
        // A prefix registered again replaces the earlier library.
        importedTaglibs.put(prefix.toLowerCase(), lib);
        return true;
    }

    /**
     * The folder of components that cfimport path="..." makes usable without a full name.
     */
    public void registerImportPath(String path)
    {
        // Registering "/a" and then "/b" gives "/a,/b"; an unset or empty list is replaced, so it
        // never starts with a comma.
        importPath = (importPath == null || importPath.length() == 0) ? path : importPath + "," + path;
    }

    public String getImportPath()
    {
        return importPath;
    }

    /**
     * A new number for each tag of the page, in program order.
     */
    public int getTagCount()
    {
        return ++tagCount;
    }

    /**
     * A new number for a generated name.
     */
    public int getTempCounter()
    {
        return ++tempCounter;
    }

    public int getImplicitArrayStructCount()
    {
        return ++implicitArrayStructCount;
    }

    public int getClosureCount()
    {
        return ++closureCount;
    }

    // functions and properties

    /**
     * The user-defined functions of the page by upper-cased name.
     */
    public Hashtable getUdfTable()
    {
        return udfTable;
    }

    public Hashtable getClosureTable()
    {
        return closureTable;
    }

    /**
     * Adds a function of the page.
     *
     * @exception DuplicateFunctionDefinitionException when the page already defines a function of
     * that name
     */
    public void registerUserDefinedFunction(ASTfunctionDefinition function)
    {
        String name = function.getCodeGenName();
        // a definition left from an earlier parse of the page (parsed again in another encoding
        // or as script) is replaced
        Object existing = udfTable.get(name);
        // Two different nodes with the same name from one parser mean two definitions in one
        // parse. A node from an earlier parser, or the same node registered again, is simply
        // overwritten.
        if (existing instanceof ASTfunctionDefinition && ((ASTfunctionDefinition) existing).parser == function.parser
                && existing != function)
            throw new DuplicateFunctionDefinitionException(function.getNameToken());
        udfTable.put(name, function);
    }

    public void registerUserDefinedClosure(ASTfunctionDefinition closure)
    {
        // Closures are overwritten with no duplicate check.
        closureTable.put(closure.getCodeGenName(), closure);
    }

    public void unregisterUserDefinedFunction(String upperCaseName)
    {
        udfTable.remove(upperCaseName);
    }

    /**
     * The component's properties by upper-cased name, in source order.
     */
    public Map getPropertyTable()
    {
        return propertyTable;
    }

    public void registerProperty(String name, ASTcfproperty property)
    {
        // A property redeclared in another case replaces the earlier entry but keeps its first
        // position, as LinkedHashMap does on put.
        propertyTable.put(name.toUpperCase(), property);
    }

    /**
     * Forgets the properties, before the page is parsed again.
     */
    public void resetPropertyTable()
    {
        // A fresh map, so a reference taken earlier from getPropertyTable still holds the old
        // properties.
        propertyTable = new LinkedHashMap();
    }

    // variables

    /**
     * A page variable that code generation gives a field of its own.
     */
    public void declarePageVariable(String name)
    {
        declarePageVariable(name, false, false, false);
    }

    /**
     * A page variable; implicit ones hold the values of struct and array literals, final ones
     * accept one assignment, static ones go to the component's static scope.
     */
    public void declarePageVariable(String name, boolean isImplicit, boolean isFinal, boolean isStatic)
    {
        // Static takes precedence over the other flags, and final moves a name out of the plain
        // map. A plain declaration is ignored once the name is final or implicit, so final x
        // followed by x leaves x only in finalVariables.
        String key = name.toUpperCase();
        if (isStatic) {
            declareStaticVariable(key, isImplicit, isFinal, AccessModifier.PUBLIC);
        } else if (isImplicit) {
            implicitVariables.put(key, key);
        } else if (isFinal) {
            variables.remove(key);
            finalVariables.put(key, key);
        } else if (!finalVariables.containsKey(key) && !implicitVariables.containsKey(key)) {
            variables.put(key, key);
        }
    }

    /**
     * A variable of the component's static scope, with its flags packed as
     * coldfusion.runtime.Variable and AccessModifier read them.
     */
    public void declareStaticVariable(String name, boolean isImplicit, boolean isFinal, int accessModifier)
    {
        // A repeated declaration keeps the earlier flag bits while the access part comes from the
        // latest call. For example, implicit and then final gives 3 in the low bits.
        int packed = AccessModifier.getModifier(accessModifier) | (isImplicit ? 1 : 0) | (isFinal ? 2 : 0);
        Integer old = staticVariables.get(name);
        if (old != null)
            packed |= (old.intValue() & 3);
        staticVariables.put(name, Integer.valueOf(packed));
    }

    /**
     * A final declaration inside a function: a local one (final var x), one of another scope
     * (final x, final variables.x) or a final struct key (final variables.a.b).
     */
    public void declareFunctionFinalVariable(ASTfunctionDefinition function, String name, boolean isLocal)
    {
        String functionName = function.getCodeGenName();
        Map<String, Map<String, Object>> target;
        String key = name;
        // Local and undotted names keep their full text without upper-casing; a dotted name keeps
        // only its last segment, so variables.a.b stores "b".
        if (isLocal) {
            target = functionFinalVariables;
        } else if (name.indexOf('.') == -1) {
            target = functionNonLocalFinalVariables;
        } else {
            target = functionNonLocalPrefixedFinalVariables;
            key = name.substring(name.lastIndexOf('.') + 1);
        }
        Map<String, Object> names = target.get(functionName);
        // The per-function set is created on that function's first final declaration.
        if (names == null) {
            names = new HashMap<String, Object>();
            target.put(functionName, names);
        }
        names.put(key, key);
    }

    /**
     * A struct key assigned by a final declaration at page level.
     */
    public void declareFinalKey(String key)
    {
        finalVariablesAsDSKey.put(key.toUpperCase(), key);
    }

    public Map getVariables()
    {
        return variables;
    }

    public Map getFinalVariables()
    {
        return finalVariables;
    }

    public Map getImplicitVariables()
    {
        return implicitVariables;
    }

    public Map<String, Integer> getStaticVariables()
    {
        return staticVariables;
    }

    public Map getFinalVariablesAsDSKey()
    {
        return finalVariablesAsDSKey;
    }

    public Map getFunctionFinalVariables()
    {
        return functionFinalVariables;
    }

    public Map getFunctionNonLocalFinalVariables()
    {
        return functionNonLocalFinalVariables;
    }

    public Map getFunctionNonLocalPrefixedFinalVariables()
    {
        return functionNonLocalPrefixedFinalVariables;
    }

    // statics

    public boolean staticSupport()
    {
        return staticSupport;
    }

    public void setStaticSupport(boolean staticSupport)
    {
        this.staticSupport = staticSupport;
    }

    /**
     * True while function bodies are compiled, where static and instance statements both run.
     */
    public boolean allowAllProcessing()
    {
        return allowAllProcessing;
    }

    public void setallowAllProcessing(boolean allow)
    {
        allowAllProcessing = allow;
    }

    /**
     * True while the static initialization of a component is compiled.
     */
    public boolean isProcessingStatic()
    {
        return processingStatic;
    }

    public void setStaticProcessing(boolean processingStatic)
    {
        this.processingStatic = processingStatic;
    }

    /**
     * Objects made once per page class, by static field name.
     */
    public Map getStaticObjects()
    {
        return staticObjects;
    }

    /**
     * Reserves a static field for a new instance of type and returns the field's name.
     */
    public String registerStaticObject(Class type)
    {
        // The name comes from the current size, so names stay unique while entries are only added.
        String name = "_staticobj" + staticObjects.size();
        staticObjects.put(name, type);
        return name;
    }

    // switch tables

    /**
     * The case lookup tables of the page by field name; each maps a case value to its number.
     */
    public Map getSwitchLookups()
    {
        return switchLookups;
    }

    /**
     * Gives a case value of a switch its number in the switch's lookup table.
     *
     * @exception DuplicateCaseException when the switch already has a case of that value
     */
    public Integer registerCase(String table, Object caseValue, ASTcfcase cfcase)
    {
        Hashtable lookup = switchLookups.get(table);
        if (lookup == null) {
            lookup = new Hashtable();
            switchLookups.put(table, lookup);
        }
        // A linear duplicate check: strings compare without regard to case and other values by
        // equals, so "A" and "a" clash while Integer 1 and the String "1" do not.
        for (Object existing : lookup.keySet()) {
            boolean same = (caseValue instanceof String && existing instanceof String)
                    ? ((String) caseValue).equalsIgnoreCase((String) existing) : existing.equals(caseValue);
            if (same)
                throw new DuplicateCaseException(cfcase.getStartToken(), String.valueOf(caseValue));
        }
        // Numbers follow insertion order from 0, so the third distinct case of a switch gets 2.
        Integer number = Integer.valueOf(lookup.size());
        lookup.put(caseValue, number);
        return number;
    }

    /**
     * The function {functionName} is defined twice on the page.
     */
    public static class DuplicateFunctionDefinitionException extends ParseException
    {
        public String functionName;

        DuplicateFunctionDefinitionException(Token name)
        {
            super(name);
            // The function name is the token's text as written.
            functionName = name.image;
        }
    }

    /**
     * A switch has two cases of the same value ({caseValue}).
     */
    public static class DuplicateCaseException extends ParseException
    {
        public String caseValue;

        DuplicateCaseException(Token t, String caseValue)
        {
            super(t);
            // The duplicated value is kept as text for the message.
            this.caseValue = caseValue;
        }
    }
}
