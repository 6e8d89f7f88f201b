/*
 * Gives compiled CFML pages their runtime. initialize attaches the page to a page context and a
 * parent tag; invoke makes it the context's current page, binds its variable slots, registers its
 * functions and runs the generated page code. Reads go through lookup, which searches the local
 * scope, the arguments, query loop columns, the variables scope and the built-in scopes in a fixed
 * order. Assignments go through set, lhsStem and lhsChild, which create missing structs along a
 * path, and end in setMember. The remaining members are the helpers that generated code calls for
 * operators, comparisons, calls, destructuring, tag handlers and attribute checks.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.util.FastHashtable;

import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The base of every compiled page. The code generated for a page calls these members to read,
 * resolve and set variables through the scopes of its page context, to index and set struct and
 * array members, to compare and compute, to call functions and methods, and to run tags. A page
 * runs through initialize and invoke; its generated runPage holds the page code.
 */
public abstract class CfJspPage implements Cloneable
{
    /**
     * Set by initialize before invoke. Every scope lookup, body push and line-number update goes
     * through it.
     */
    public NeoPageContext pageContext;
    /**
     * The tag that encloses this page's code, as given to initialize.
     */
    public Tag parent;
    /** the component this page (a component) extends, or the page that included it */
    public CfJspPage parentPage;
    /** false for a component whose body holds only functions and properties */
    public boolean hasPseudoConstructor = true;
    /** the paths cfimport'ed by the page, searched for components */
    public List importList;

    /**
     * Tag handlers made by _initTag, in creation order. The list is created on first use and
     * emptied by releaseTags.
     */
    private List tags;

    /** Unscoped names are looked for in these scopes after the variables scope. */
    static final String[] SEARCH_SCOPES = { "CGI", "URL", "FORM", "COOKIE", "CLIENT" };

    /**
     * Upper-case names only: findScope and holderOf compare against upper-cased input.
     */
    static final Set SCOPE_NAMES = new HashSet(Arrays.asList(new String[] { "VARIABLES", "LOCAL", "ARGUMENTS",
            "THIS", "SUPER", "URL", "FORM", "REQUEST", "CGI", "COOKIE", "SESSION", "APPLICATION", "SERVER", "CLIENT" }));

    // ------------------------------------------------------------------ running a page

    public void initialize(NeoPageContext pc, Tag parent)
    {
        this.pageContext = pc;
        this.parent = parent;
    }

    /**
     * Runs the page against its page context: binds its variables into the context's variables
     * scope (and the active function's local scope), registers its functions there, and runs the
     * page code with this page as the context's page.
     */
    public Object invoke() throws Throwable
    {
        CfJspPage oldPage = pageContext.page;
        // The previous page is restored in finally, so after an included page returns or throws,
        // the context points at the including page again.
        pageContext.setPage(this);
        try {
            // Slots are bound before the functions are registered and before the page code runs,
            // because the page code reads the slots.
            bindPageVariables(pageContext.getVariableScope(), pageContext.getActiveFunctionLocalScope());
            registerUDFs();
            return runPage();
        } finally {
            pageContext.setPage(oldPage);
        }
    }

    /** The page code; generated. */
    protected Object runPage() throws Throwable
    {
        return null;
    }

    /** Registers the page's functions; generated when the page has any. */
    protected void registerUDFs()
    {
    }

    /** Registers the page's static functions in the static scope; generated for components. */
    protected void registerStaticUDFs()
    {
    }

    /**
     * Binds the page's variables to their slots; the generated override calls this first, then
     * stores each slot in a field of the page.
     */
    protected void bindPageVariables(VariableScope varscope, LocalScope locscope)
    {
        if (varscope == null) {
            throw new IllegalStateException("page " + getClass().getName() + " has no variables scope");
        }
    }

    /** The metadata of the page or component; generated. */
    public Object getMetadata()
    {
        return null;
    }

    public String getPagePath()
    {
        return TemplateClassLoader.getPagePath(getClass());
    }

    /**
     * A shallow copy of the page with its own tag handlers, for a run on another thread.
     */
    public Object _clone()
    {
        try {
            CfJspPage copy = (CfJspPage) super.clone();
            // super.clone shares every field, the page context included. Only the tag list is cut
            // loose, so releasing the copy's handlers never releases this page's handlers.
            copy.tags = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Releases the tag handlers handed out by _initTag.
     */
    public void releaseTags(boolean all)
    {
        List list = tags;
        // The field is cleared before any release, so a second call finds nothing to release.
        tags = null;
        if (list != null) {
            // Handlers are released in reverse order of creation, the last one made first.
            for (int i = list.size() - 1; i >= 0; i--) {
                ((Tag) list.get(i)).release();
            }
        }
    }

    // ------------------------------------------------------------------ scopes

    LocalScope localScope()
    {
        // Null outside a function; every caller here checks for that.
        return pageContext.getActiveFunctionLocalScope();
    }

    ArgumentCollection argumentsScope()
    {
        LocalScope local = localScope();
        // The arguments live in the local scope under ARGUMENTS. Anything stored there that is not
        // an ArgumentCollection counts as none.
        Object args = local == null ? null : local.get("ARGUMENTS");
        return args instanceof ArgumentCollection ? (ArgumentCollection) args : null;
    }

    /**
     * The scope of that upper-case name, or null when it names none here.
     */
    Object findScope(String name)
    {
        // Rejects ordinary names before touching any scope. A lower-case name never matches.
        if (!SCOPE_NAMES.contains(name)) {
            return null;
        }
        LocalScope local = localScope();
        switch (name) {
            case "VARIABLES":
                return pageContext.getVariableScope();
            case "LOCAL":
                return local;
            case "ARGUMENTS":
                return argumentsScope();
            case "THIS":
                // A THIS in the function's local scope, set for the call, comes before the
                // component of the page.
                if (local != null && local.containsKey("THIS")) {
                    return local.get("THIS");
                }
                return thisComponent();
            case "SUPER":
                return pageContext.getActiveSuperScope();
            default:
                // URL, FORM, REQUEST, CGI, COOKIE, SESSION, APPLICATION, SERVER and CLIENT come
                // from the page context, which may give null.
                return pageContext.SymTab_findBuiltinScope(name);
        }
    }

    /** The component instance whose code runs here, or null on a page. */
    TemplateProxy thisComponent()
    {
        return null;
    }

    /**
     * The scope holding the unscoped name: the function's local scope, its arguments, the
     * variables scope, then CGI, URL, FORM, COOKIE and CLIENT.
     */
    Map holderOf(String name, boolean withLocal)
    {
        // With withLocal false, the function's local scope is left out (this is how the
        // WithoutLocalScope readers work); the arguments are still searched.
        LocalScope local = withLocal ? localScope() : null;
        if (local != null && local.containsKey(name)) {
            return local;
        }
        ArgumentCollection args = argumentsScope();
        if (args != null && args.containsKey(name)) {
            return args;
        }
        VariableScope vars = pageContext.getVariableScope();
        if (vars.containsKey(name)) {
            return vars;
        }
        // Checked only after the variables scope, so a variable set as variables.url is still
        // found under url. An unset url gives null here, and lookup then returns the URL scope.
        if (SCOPE_NAMES.contains(name.toUpperCase(Locale.ENGLISH))) {
            // a scope's own name is the scope, not a variable of another scope
            return null;
        }
        // The order of SEARCH_SCOPES decides ties: a name present in both URL and FORM is read
        // from URL.
        for (int i = 0; i < SEARCH_SCOPES.length; i++) {
            Map scope = pageContext.SymTab_findBuiltinScope(SEARCH_SCOPES[i]);
            if (scope != null && scope.containsKey(name)) {
                // the CGI scope answers every name (empty when unknown): only set ones count
                if (!(scope instanceof CgiScope) || !"".equals(scope.get(name))) {
                    return scope;
                }
            }
        }
        return null;
    }

    /**
     * The value of an unscoped name; a scope name gives the scope and a built-in function name
     * the function. Undefined names throw unless safe, which gives null.
     */
    Object lookup(String name, boolean withLocal, boolean safe)
    {
        int dot = name.indexOf('.');
        // Only a dot after the first character splits the name: "s.a.b" looks up s and then walks
        // [a, b], with "s" naming the path in error messages. A name that starts with a dot goes
        // on as a plain name.
        if (dot > 0) {
            // a dotted name (url.x, s.a.b): its first part, then members
            String[] parts = name.split("\\.");
            Object value = lookup(parts[0], withLocal, safe);
            return walk(value, Arrays.copyOfRange(parts, 1, parts.length), parts[0], safe);
        }
        Map holder = holderOf(name, withLocal);
        // A local or an argument wins over everything, query columns included. A holder found in
        // other scopes waits until the query loop has been checked.
        if (holder instanceof LocalScope || holder instanceof ArgumentCollection) {
            return holder.get(name);
        }
        // inside a query loop, a column of the query comes before the variables scope
        QueryTable query = pageContext.getQueryLoopWithColumn(name);
        if (query != null) {
            // Row and column numbers are 1-based, while getRow and getColumn are 0-based: at row
            // 3, a column that findColumn numbers 2 is read as getRow(2).getColumn(1).
            Object cell = query.getRow(query.getCurrentRow() - 1).getColumn(query.findColumn(name) - 1);
            // a null cell reads as "", as by index (_arrayGet)
            return cell == null && !FusionContext.isPreserveNullValues() ? "" : cell;
        }
        if (holder != null) {
            return holder.get(name);
        }
        String upper = name.toUpperCase(Locale.ENGLISH);
        // These names are the query's own properties. They are read from the active loop's query
        // only when no scope holds a variable of that name.
        if (upper.equals("CURRENTROW") || upper.equals("RECORDCOUNT") || upper.equals("COLUMNLIST")) {
            query = pageContext.getActiveQueryLoop();
            if (query != null) {
                return member(query, upper, null, false);
            }
        }
        // A scope name reaches this point only when no local, argument or variable of that name
        // exists.
        Object scope = findScope(upper);
        if (scope != null) {
            return scope;
        }
        // A built-in function name, such as ucase passed as a callback, becomes a CFPageMethod
        // value. A variable of the same name found earlier hides it.
        if (CFPageMethod.getMethodMap(name) != null) {
            return new CFPageMethod(name);
        }
        if (safe) {
            return null;
        }
        throw new UndefinedVariableException(name);
    }

    /**
     * Where an unscoped assignment goes: the local scope if the name is declared there, the
     * arguments if it is one, else the variables scope.
     */
    Map assignTarget(String name, boolean withLocal)
    {
        // The local scope is asked for its slot through getVar, while the arguments are asked
        // through containsKey.
        LocalScope local = withLocal ? localScope() : null;
        if (local != null && local.getVar(name) != null) {
            return local;
        }
        ArgumentCollection args = argumentsScope();
        if (args != null && args.containsKey(name)) {
            return args;
        }
        // Every other unscoped assignment goes to the variables scope. It never writes into URL,
        // FORM or another search scope, even when lookup read the name from there.
        return pageContext.getVariableScope();
    }

    // ------------------------------------------------------------------ variables bound by pages

    protected Variable bindPageVariable(String name, VariableScope varscope, LocalScope locscope)
    {
        // A slot already in the function's local scope is shared rather than shadowed; otherwise
        // the variables scope binds a slot.
        if (locscope != null && locscope.getVar(name) != null) {
            return locscope.getVar(name);
        }
        return varscope.bindInternal(name);
    }

    protected Variable bindFinalPageVariable(String name, VariableScope varscope, LocalScope locscope)
    {
        Variable v = bindPageVariable(name, varscope, locscope);
        // markFinal comes after binding, so a slot reused from the local scope is marked too.
        v.markFinal();
        return v;
    }

    /**
     * The slot of a loop index: the function's local one when declared there, else the
     * variables scope's.
     */
    public Variable bindPageVariable(String name, LocalScope locscope)
    {
        return bindPageVariable(name, pageContext.getVariableScope(), locscope);
    }

    protected Variable createImplicitVariable(String name, VariableScope varscope)
    {
        return varscope.bindInternal(name);
    }

    protected Variable createImplicitVariable(String name, StaticScope scope, boolean isImplicit)
    {
        Variable v = scope.bindInternal(name);
        v.markStatic();
        return v;
    }

    public Variable bindStaticVariable(String name, StaticScope scope, boolean isFinal, int modifier)
    {
        Variable v = scope.bindInternal(name);
        v.markStatic();
        if (isFinal) {
            v.markFinal();
        }
        v.setAccessModifier(modifier);
        return v;
    }

    /** The page's cfimport paths, given as one list (each import of the page is one entry). */
    public void bindImportPath(String path)
    {
        if (importList == null) {
            importList = new ArrayList();
        }
        // Each comma-separated path is added once, in first-seen order: "/a,/b" and then "/b,/c"
        // leave [/a, /b, /c].
        for (String one : path.split(",")) {
            if (!importList.contains(one)) {
                importList.add(one);
            }
        }
    }

    // ------------------------------------------------------------------ functions

    protected void registerUDF(String name, UDFMethod udf)
    {
        // Bound as a variable, so page code can read the function or overwrite it by its name.
        pageContext.getVariableScope().bind(name, udf);
    }

    protected void registerUDFinScope(String name, UDFMethod udf, LocalScope scope)
    {
        // Only a StaticScope becomes the function's static scope. Registering into another local
        // scope keeps the static scope the function already had.
        udf.staticScope = scope instanceof StaticScope ? (StaticScope) scope : udf.staticScope;
        scope.bind(name, udf);
    }

    public void linkStaticScope(UDFMethod udf, StaticScope scope)
    {
        if (udf != null) {
            udf.staticScope = scope;
        }
    }

    /** The implicit accessor functions of a component; generated for components. */
    public Map _getImplicitMethods()
    {
        return null;
    }

    public void _setImplicitMethods(Map methods)
    {
        // A page that does not override this refuses the call.
        throw new UnsupportedOperationException(getClass().getName() + " is not a component");
    }

    // ------------------------------------------------------------------ reading variables

    public Object _get(String name)
    {
        // Throws UndefinedVariableException for an undefined name. The two-argument form with safe
        // set gives null instead.
        return lookup(name, true, false);
    }

    public Object _get(String name, boolean safe)
    {
        return lookup(name, true, safe);
    }

    public Object _get(Variable v)
    {
        return _get(v, false);
    }

    public Object _get(Variable v, boolean safe)
    {
        // inside a query loop, its column comes before the bound page variable (lookup's order)
        boolean column = pageContext.getQueryLoopWithColumn((String) v.getKey()) != null;
        // An undefined slot falls back to the full lookup, so a name that lives only in URL, FORM
        // or another search scope is still found.
        return v.isDefined() && !column ? v.getValue() : lookup((String) v.getKey(), true, safe);
    }

    /** A query column taken as a value gives its current row's value (columnValue). */
    public Object _autoscalarize(String name)
    {
        return columnValue(lookup(name, true, false));
    }

    public Object __autoscalarize(String name)
    {
        return columnValue(lookup(name, true, true));
    }

    public Object _autoscalarizeWS(String name)
    {
        return columnValue(lookup(name, true, false));
    }

    public Object _autoscalarizeWithoutLocalScope(String name)
    {
        return columnValue(lookup(name, false, false));
    }

    public Object _autoscalarize(Variable v)
    {
        return columnValue(_get(v, false));
    }

    public Object __autoscalarize(Variable v)
    {
        return columnValue(_get(v, true));
    }

    public Object _autoscalarize(Object value)
    {
        return value instanceof Variable ? _autoscalarize((Variable) value) : value;
    }

    /**
     * ++ and -- on a variable (231 ++x, 232 x++, 233 --x, 234 x--): stores the new value and
     * gives the new one for the prefix forms, the old one for the postfix forms.
     */
    public Object _autoscalarize(String name, int op)
    {
        return incrDecr(name, op, true, false);
    }

    public Object __autoscalarize(String name, int op)
    {
        return incrDecr(name, op, true, true);
    }

    public Object _autoscalarizeWithoutLocalScope(String name, int op)
    {
        return incrDecr(name, op, false, false);
    }

    public Object _autoscalarize(Variable v, int op)
    {
        if (!v.isDefined()) {
            // An undefined slot goes through its name, so the value is found by lookup and written
            // back where lookup found it.
            return incrDecr((String) v.getKey(), op, true, false);
        }
        double old = Cast._double(v.getValue());
        double now = step(old, op);
        // The new value is stored as a double whatever the old type. With x = "5" and op 232
        // (x++), 6.0 is stored and 5.0 returned.
        v.set(now);
        return result(old, now, op);
    }

    private Object incrDecr(String name, int op, boolean withLocal, boolean safe)
    {
        Object value = lookup(name, withLocal, safe);
        // With safe set, an undefined name counts as 0, so the first ++x gives 1.
        double old = value == null && safe ? 0 : Cast._double(value);
        double now = step(old, op);
        // An undotted name is written back to the scope that holds it, so a URL value stays in
        // URL. A dotted name, or one that no scope holds, goes through set.
        Map holder = name.indexOf('.') < 0 ? holderOf(name, withLocal) : null;
        if (holder != null) {
            holder.put(name, now);
        } else {
            set(name, now, withLocal, false);
        }
        return result(old, now, op);
    }

    static double step(double d, int op)
    {
        // Any op other than 231 and 232 decrements.
        return (op == 231 || op == 232) ? d + 1 : d - 1;
    }

    static Object result(double old, double now, int op)
    {
        // 231 and 233 are the prefix forms and give the new value: with x = 3, --x stores 2 and
        // gives 2, while x-- stores 2 and gives 3.
        return (op == 231 || op == 233) ? now : old;
    }

    public boolean _isNull(Object value, boolean evaluated)
    {
        // evaluated true means the value is already the result of the expression.
        if (evaluated) {
            return value == null;
        }
        if (value instanceof Variable) {
            Variable v = (Variable) value;
            // A defined slot counts as not null whatever it holds. An undefined slot is looked up
            // by its name with safe set.
            return !v.isDefined() && lookup((String) v.getKey(), true, true) == null;
        }
        // Otherwise the value is a path such as "a.b.c". It is split only on dots and walked
        // member by member, stopping at the first null.
        String path = String.valueOf(value);
        String[] parts = path.split("\\.");
        Object v = lookup(parts[0], true, true);
        for (int i = 1; i < parts.length && v != null; i++) {
            v = member(v, parts[i], null, true);
        }
        return v == null;
    }

    // ------------------------------------------------------------------ struct paths

    /**
     * A member of a struct, component, bean or query by key; missing members throw unless safe.
     */
    static Object member(Object container, Object key, String path, boolean safe)
    {
        // A null container throws unless safe is set, naming the key and the path read so far.
        if (container == null) {
            if (safe) {
                return null;
            }
            throw new UndefinedElementException(String.valueOf(key), path);
        }
        if (container instanceof List || container instanceof Object[]) {
            // Lists and Java arrays are read by 1-based index through _arrayGet, with the same
            // safe flag.
            return _arrayGet(container, key, safe);
        }
        // Anything that is not a map is turned into one by Cast._Map.
        Map map = container instanceof Map ? (Map) container : Cast._Map(container);
        Object value = map.get(key);
        // A key that is present with a null value returns null without throwing; only an absent
        // key throws.
        if (value == null && !safe && !map.containsKey(key)) {
            throw new UndefinedElementException(String.valueOf(key), path);
        }
        return value;
    }

    static Object walk(Object value, Object[] keys, String path, boolean safe)
    {
        // p holds the path read so far, for error messages: walking s over [a, b] with b missing
        // throws for b in "s.a".
        StringBuilder p = new StringBuilder(path == null ? "" : path);
        for (int i = 0; i < keys.length; i++) {
            value = member(value, keys[i], p.toString(), safe);
            // With safe set, the walk stops at the first null instead of passing it on to member.
            if (value == null && safe) {
                return null;
            }
            p.append('.').append(keys[i]);
        }
        return value;
    }

    public Object _resolve(Map stem, String[] keys)
    {
        // "a struct" names the stem in error messages, since a Map stem has no name of its own.
        return walk(stem, keys, "a struct", false);
    }

    public Object __resolve(Map stem, String[] keys)
    {
        return walk(stem, keys, "a struct", true);
    }

    public Object _resolve(String stem, String[] keys)
    {
        return walk(lookup(stem, true, false), keys, stem, false);
    }

    public Object __resolve(String stem, String[] keys)
    {
        return walk(lookup(stem, true, true), keys, stem, true);
    }

    public Object _resolve(Variable stem, String[] keys)
    {
        return walk(_get(stem, false), keys, (String) stem.getKey(), false);
    }

    public Object __resolve(Variable stem, String[] keys)
    {
        return walk(_get(stem, true), keys, (String) stem.getKey(), true);
    }

    /** Safe navigation (?.): an undefined stem or member gives null. */
    public Object _resolve(Map stem, String[] keys, boolean preHook, boolean postHook)
    {
        // The hooks are not read: a Map stem is always walked with safe set.
        return walk(stem, keys, "a struct", true);
    }

    public Object _resolve(String stem, String[] keys, boolean preHook, boolean postHook)
    {
        // Either hook makes the stem lookup safe; the members after it are always walked with safe
        // set.
        return walk(lookup(stem, true, preHook || postHook), keys, stem, postHook || preHook);
    }

    public Object _resolve(String stem, String[] keys, boolean preHook, boolean postHook, boolean stemSafe)
    {
        // The stem and every member are read with safe set, whatever the flags.
        return walk(lookup(stem, true, true), keys, stem, true);
    }

    public Object _resolve(Variable stem, String[] keys, boolean preHook, boolean postHook)
    {
        // The stem is read with safe set when either hook is set; the members are always walked
        // with safe set.
        return walk(_get(stem, preHook || postHook), keys, (String) stem.getKey(), true);
    }

    public Object _resolve(Variable stem, String[] keys, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return walk(_get(stem, true), keys, (String) stem.getKey(), true);
    }

    /** A member of a value (f().name, a[1].name): a query column gives its current row's value. */
    public Object _resolveAndAutoscalarize(Map stem, String[] keys)
    {
        // columnValue applies to the final result only, so a query column reached at the end of
        // the path gives its current row's value.
        return columnValue(_resolve(stem, keys));
    }

    public Object __resolveAndAutoscalarize(Map stem, String[] keys)
    {
        return columnValue(__resolve(stem, keys));
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys)
    {
        return columnValue(_resolve(stem, keys));
    }

    public Object __resolveAndAutoscalarize(String stem, String[] keys)
    {
        return __resolve(stem, keys);
    }

    public Object _resolveAndAutoscalarizeWS(String stem, String[] keys)
    {
        return _resolve(stem, keys);
    }

    public Object _resolveAndAutoscalarize(Variable stem, String[] keys)
    {
        return _resolve(stem, keys);
    }

    public Object __resolveAndAutoscalarize(Variable stem, String[] keys)
    {
        return __resolve(stem, keys);
    }

    public Object _resolveAndAutoscalarize(Map stem, String[] keys, boolean preHook, boolean postHook)
    {
        return columnValue(_resolve(stem, keys, preHook, postHook));
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys, boolean preHook, boolean postHook)
    {
        return _resolve(stem, keys, preHook, postHook);
    }

    public Object _resolveAndAutoscalarizeWS(String stem, String[] keys, boolean preHook, boolean postHook)
    {
        return _resolve(stem, keys, preHook, postHook);
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return _resolve(stem, keys, preHook, postHook, stemSafe);
    }

    public Object __resolveAndAutoscalarize(String stem, String[] keys, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return _resolve(stem, keys, preHook, postHook, stemSafe);
    }

    public Object _resolveAndAutoscalarize(Variable stem, String[] keys, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return _resolve(stem, keys, preHook, postHook, stemSafe);
    }

    /** ++ and -- on a struct member. */
    public Object _resolveAndAutoscalarize(Map stem, String[] keys, int op)
    {
        // keys give the path to the number; the last key names the member that changes.
        return incrDecrMember(stem, keys, op, false);
    }

    public Object __resolveAndAutoscalarize(Map stem, String[] keys, int op)
    {
        return incrDecrMember(stem, keys, op, true);
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys, int op)
    {
        return incrDecrMember(lookup(stem, true, false), keys, op, false);
    }

    public Object __resolveAndAutoscalarize(String stem, String[] keys, int op)
    {
        return incrDecrMember(lookup(stem, true, true), keys, op, true);
    }

    public Object _resolveAndAutoscalarize(Variable stem, String[] keys, int op)
    {
        return incrDecrMember(_get(stem), keys, op, false);
    }

    public Object __resolveAndAutoscalarize(Variable stem, String[] keys, int op)
    {
        return incrDecrMember(_get(stem, true), keys, op, true);
    }

    public Object _resolveAndAutoscalarize(Map stem, String[] keys, int op, boolean preHook, boolean postHook)
    {
        return incrDecrMember(stem, keys, op, true);
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys, int op, boolean preHook, boolean postHook)
    {
        return incrDecrMember(lookup(stem, true, true), keys, op, true);
    }

    public Object _resolveAndAutoscalarize(String stem, String[] keys, int op, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return incrDecrMember(lookup(stem, true, true), keys, op, true);
    }

    public Object _resolveAndAutoscalarize(Variable stem, String[] keys, int op, boolean preHook, boolean postHook)
    {
        return incrDecrMember(_get(stem, true), keys, op, true);
    }

    public Object _resolveAndAutoscalarize(Variable stem, String[] keys, int op, boolean preHook, boolean postHook, boolean stemSafe)
    {
        return incrDecrMember(_get(stem, true), keys, op, true);
    }

    private static Object incrDecrMember(Object stem, String[] keys, int op, boolean safe)
    {
        // keys must hold at least one key: the head walks to the container, and the last key is
        // the member.
        String[] head = Arrays.copyOf(keys, keys.length - 1);
        Object container = walk(stem, head, "a struct", safe);
        // Only a walk with safe set returns null here; a walk without it has already thrown.
        if (container == null) {
            return null;
        }
        Object value = member(container, keys[keys.length - 1], "a struct", safe);
        // With safe set, a missing member counts as 0. With s.n = 4 and op 231, s.n becomes 5.0
        // and 5.0 is returned.
        double old = value == null ? 0 : Cast._double(value);
        double now = step(old, op);
        // setMember writes the double back, and grows an array when the last key is an index past
        // its end.
        setMember(container, keys[keys.length - 1], now);
        return result(old, now, op);
    }

    /**
     * The container at the end of a path being assigned into; missing structs on the way are
     * created.
     */
    public Object _LhsResolve(Map stem, String[] keys)
    {
        // The path is created as it is walked; the caller sets the final member on the container
        // that comes back.
        return lhsWalk(stem, keys);
    }

    public Object _LhsResolve(String stem, String[] keys)
    {
        return lhsWalk(lhsStem(stem), keys);
    }

    public Object _LhsResolve(Variable stem, String[] keys)
    {
        return lhsWalk(lhsStem(stem), keys);
    }

    private Object lhsStem(String name)
    {
        // A name with dots or brackets is split, and its later parts are walked with creation:
        // "a.b" gives the struct at a.b, made if missing.
        if (name.indexOf('.') > 0 || name.indexOf('[') > 0) {
            List parts = splitPath(name);
            return lhsWalk(lhsStem((String) parts.get(0)), parts.subList(1, parts.size()).toArray());
        }
        // A scope name stands for its scope, so url.x = 1 writes into the URL scope.
        Object scope = findScope(name.toUpperCase(Locale.ENGLISH));
        if (scope != null) {
            return scope;
        }
        Map holder = holderOf(name, true);
        Object value = holder == null ? null : holder.get(name);
        // A missing or null value is replaced by a new struct, stored through assignTarget.
        if (value == null) {
            value = new Struct();
            assignTarget(name, true).put(name, value);
        }
        return value;
    }

    private Object lhsStem(Variable v)
    {
        // A defined slot with a value is used as it is, even when it is not a struct; lhsChild and
        // setMember then decide how to write into it.
        if (v.isDefined() && v.getValue() != null) {
            return v.getValue();
        }
        Object value = new Struct();
        // Otherwise a new struct is stored in the slot itself.
        v.set(value);
        return value;
    }

    static Object lhsWalk(Object value, Object[] keys)
    {
        for (int i = 0; i < keys.length; i++) {
            // Each step creates what is missing, so a.b.c = 1 on an empty a first makes a.b as a
            // struct.
            value = lhsChild(value, keys[i]);
        }
        return value;
    }

    /**
     * The member of container at key, a new struct put there when missing (in a
     * multi-dimensional array, a new array of one dimension less).
     */
    static Object lhsChild(Object container, Object key)
    {
        if (container instanceof List) {
            List list = (List) container;
            int index = index(key);
            // An index out of range, or one pointing at null, counts as missing.
            Object value = index >= 1 && index <= list.size() ? list.get(index - 1) : null;
            if (value == null) {
                // A FastArray of more than one dimension gets an array one dimension lower; any
                // other list gets a struct. With a 2-D array a of size 1, a[3][1] = x makes a 1-D
                // array at a[3], and setMember grows a with a null at 2.
                int dimension = list instanceof FastArray ? ((FastArray) list).getDimension() : 1;
                value = dimension > 1 ? ArrayUtil.createArray(dimension - 1, list instanceof Array) : new Struct();
                setMember(list, key, value);
            }
            return value;
        }
        Map map = container instanceof Map ? (Map) container : Cast._Map(container);
        // Keys that are not strings are turned into strings, so a[1] on a struct uses the key "1".
        Object value = map.get(key instanceof String ? key : Cast._String(key));
        if (value == null) {
            value = new Struct();
            map.put(key instanceof String ? key : Cast._String(key), value);
        }
        return value;
    }

    // ------------------------------------------------------------------ assignment

    public void _set(String name, Object value)
    {
        set(name, value, true, false);
    }

    public void _set_Final(String name, Object value)
    {
        set(name, value, true, true);
    }

    public void _setNonLocalScope(String name, Object value)
    {
        set(name, value, false, false);
    }

    /**
     * An assignment to a name, which may be a dotted or bracketed path given as a string
     * ("a.b", "a[2]"); the first part may be a scope.
     */
    void set(String name, Object value, boolean withLocal, boolean isFinal)
    {
        List parts = splitPath(name);
        String first = (String) parts.get(0);
        // A single name goes to the target that assignTarget picks. A final variable in the
        // variables scope is bound as a final slot first.
        if (parts.size() == 1) {
            Map target = assignTarget(first, withLocal);
            if (isFinal && target instanceof VariableScope) {
                Variable v = ((VariableScope) target).bindInternal_Final(first);
                v.set(value);
            } else {
                target.put(first, value);
            }
            return;
        }
        // A path creates its stem and all middle parts, then sets the last part. set("a.b[2]", v)
        // makes a and a.b as structs when missing, then puts v under key "2" of a.b, or at index 2
        // if a.b is an array.
        Object container = lhsStem(first);
        for (int i = 1; i < parts.size() - 1; i++) {
            container = lhsChild(container, parts.get(i));
        }
        setMember(container, parts.get(parts.size() - 1), value);
    }

    /**
     * "a.b[2]['c']" as [a, b, 2, c].
     */
    static List splitPath(String path)
    {
        // Brackets take their text as a literal key, dots inside them included: "a[b.c]" gives [a,
        // b.c].
        List parts = new ArrayList();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '.') {
                // Empty parts are dropped, so "a..b" gives [a, b].
                if (cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
            } else if (c == '[') {
                if (cur.length() > 0) {
                    parts.add(cur.toString());
                }
                cur.setLength(0);
                // A bracket without a closing ] throws InvalidVariableNameException.
                int end = path.indexOf(']', i);
                if (end < 0) {
                    throw new InvalidVariableNameException(path);
                }
                String key = path.substring(i + 1, end).trim();
                // A key that starts with a quote loses its first and last characters after
                // trimming: [ 'k' ] gives k.
                if (key.length() > 1 && (key.charAt(0) == '"' || key.charAt(0) == '\'')) {
                    key = key.substring(1, key.length() - 1);
                }
                parts.add(key);
                i = end;
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            parts.add(cur.toString());
        }
        // An empty path, or one made only of dots, throws.
        if (parts.isEmpty()) {
            throw new InvalidVariableNameException(path);
        }
        return parts;
    }

    /** Sets a member of a struct (by key) or array (by 1-based index, growing it). */
    static void setMember(Object container, Object key, Object value)
    {
        // A Java object from createObject is unwrapped to the object it holds before setting.
        container = container instanceof JavaProxy ? columnValue(container) : container;
        if (container instanceof List) {
            List list = (List) container;
            int index = index(key);
            // Indexes below 1 throw. Past the end, the list grows with nulls: setting index 5 of a
            // list of 2 adds three nulls, then sets the fifth element.
            if (index < 1) {
                throw new InvalidArrayIndexException(index, list.size());
            }
            while (list.size() < index) {
                list.add(null);
            }
            list.set(index - 1, value);
            return;
        }
        if (container instanceof Object[]) {
            Object[] array = (Object[]) container;
            int index = index(key);
            // A Java array cannot grow, so any index outside 1..length throws.
            if (index < 1 || index > array.length) {
                throw new InvalidArrayIndexException(index, array.length);
            }
            array[index - 1] = value;
            return;
        }
        Map map = container instanceof Map ? (Map) container : Cast._Map(container);
        // Struct keys are stored as strings.
        map.put(key instanceof String ? key : Cast._String(key), value);
    }

    private void setFinalMember(Object container, Object key, Object value)
    {
        // Only the variables scope has final slots; in any other container the member is set
        // plainly.
        if (container instanceof VariableScope) {
            ((VariableScope) container).bindInternal_Final(String.valueOf(key)).set(value);
        } else {
            setMember(container, key, value);
        }
    }

    public void _structSetAt(String stem, Object[] keys, Object value)
    {
        // keys must hold at least one key. All but the last are walked with creation, and the last
        // is set.
        setMember(lhsWalk(lhsStem(stem), Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _structSetAt(Variable stem, Object[] keys, Object value)
    {
        setMember(lhsWalk(lhsStem(stem), Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _structSetAt(Object stem, Object[] keys, Object value)
    {
        setMember(lhsWalk(stem, Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _structSetAt_Final(String stem, Object[] keys, Object value)
    {
        setFinalMember(lhsWalk(lhsStem(stem), Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _structSetAt_Final(Variable stem, Object[] keys, Object value)
    {
        setFinalMember(lhsWalk(lhsStem(stem), Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _structSetAt_Final(Object stem, Object[] keys, Object value)
    {
        setFinalMember(lhsWalk(stem, Arrays.copyOf(keys, keys.length - 1)), keys[keys.length - 1], value);
    }

    public void _arraySetAt(String stem, Object[] indices, Object value)
    {
        // setMember picks index or key by the container's type, so arrays and structs share one
        // path.
        _structSetAt(stem, indices, value);
    }

    public void _arraySetAt(Variable stem, Object[] indices, Object value)
    {
        _structSetAt(stem, indices, value);
    }

    public static void _arraySetAt(Object stem, Object[] indices, Object value)
    {
        setMember(lhsWalk(stem, Arrays.copyOf(indices, indices.length - 1)), indices[indices.length - 1], value);
    }

    public void _arraySetAtFinal(String stem, Object[] indices, Object value)
    {
        _structSetAt_Final(stem, indices, value);
    }

    public void _arraySetAtFinal(Variable stem, Object[] indices, Object value)
    {
        _structSetAt_Final(stem, indices, value);
    }

    public static void _arraySetAtFinal(Object stem, Object[] indices, Object value)
    {
        _arraySetAt(stem, indices, value);
    }

    /**
     * An element of an array literal: a spread value (...x) puts all its elements from the index
     * on. Returns the index after the last element set.
     */
    public Integer _arraySetForSpread(Variable stem, Object[] indices, Object value)
    {
        return _arraySetForSpread(lhsStem(stem), indices, value);
    }

    public static Integer _arraySetForSpread(Object stem, Object[] indices, Object value)
    {
        Object container = lhsWalk(stem, Arrays.copyOf(indices, indices.length - 1));
        // The last index is where this element goes.
        int index = index(indices[indices.length - 1]);
        // A spread value fills consecutive indexes. In [1, ...[2, 3], 4], the spread starts at 2,
        // sets 2 and 3 and returns 4, where the 4 is then placed.
        if (value instanceof CFObjectIterable) {
            CFObjectIterable it = (CFObjectIterable) value;
            while (it.hasNext()) {
                setMember(container, Integer.valueOf(index++), it.next());
            }
            return Integer.valueOf(index);
        }
        setMember(container, Integer.valueOf(index), value);
        return Integer.valueOf(index + 1);
    }

    public static Integer __minusOne(Integer counter)
    {
        // After _arraySetForSpread returned 4, this gives 3, the last index it set.
        return Integer.valueOf(counter.intValue() - 1);
    }

    /**
     * local = struct: the struct's entries become local variables.
     */
    public void _mergeToLocal(Map local, Object value)
    {
        Map source = Cast._Map(value);
        // Merging the local scope into itself would change nothing, so it is skipped.
        if (source == local) {
            return;
        }
        for (Iterator it = source.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Struct entries overwrite locals of the same name; other locals stay.
            local.put(e.getKey(), e.getValue());
        }
    }

    // ------------------------------------------------------------------ arrays and indexing

    static int index(Object key)
    {
        if (key instanceof Number) {
            // A Number is truncated by intValue, so 2.7 is index 2. Anything else must convert to
            // a whole number: "2.0" is 2, and "2.5" throws KeyNotNumericException.
            return ((Number) key).intValue();
        }
        double d = Cast._double(key);
        if (d != Math.floor(d)) {
            throw new KeyNotNumericException(String.valueOf(key));
        }
        return (int) d;
    }

    static Object _arrayGet(Object stem, Object key, boolean safe)
    {
        // A Java object from createObject is read through the object it holds.
        stem = stem instanceof JavaProxy ? columnValue(stem) : stem;
        if (stem instanceof List || stem instanceof Object[]) {
            // A Java array is read through a list view, so both follow the same 1-based rules.
            List list = stem instanceof List ? (List) stem : Arrays.asList((Object[]) stem);
            int index = index(key);
            if (index < 1 || index > list.size()) {
                if (safe) {
                    return null;
                }
                throw new InvalidArrayIndexException(index, list.size());
            }
            Object value = list.get(index - 1);
            // Outside query columns, a null element throws when safe is not set and is returned as
            // null when it is. With preserved nulls it is always returned as null.
            if (value == null && (!safe || stem instanceof QueryColumn) && !FusionContext.isPreserveNullValues()) {
                // a query's null cell reads as "", safe or not
                if (stem instanceof QueryColumn) {
                    return "";
                }
                throw new UndefinedElementException(String.valueOf(index), "an array");
            }
            return value;
        }
        if (stem == null) {
            if (safe) {
                return null;
            }
            throw new UndefinedElementException(String.valueOf(key), "an undefined value");
        }
        // On a struct the key is read as a string member: s["name"] and s[1] read the keys "name"
        // and "1".
        String name = key instanceof String ? (String) key : Cast._String(key);
        return member(stem, name, "a struct", safe);
    }

    public static Object _arrayGetAt(Object stem, Object index)
    {
        return _arrayGet(stem, index, false);
    }

    public static Object __arrayGetAt(Object stem, Object index)
    {
        return _arrayGet(stem, index, true);
    }

    public static Object _arrayGetAt(Object stem, Object index, int op)
    {
        return incrDecrElement(stem, index, op, false);
    }

    public static Object __arrayGetAt(Object stem, Object index, int op)
    {
        return incrDecrElement(stem, index, op, true);
    }

    private static Object incrDecrElement(Object stem, Object index, int op, boolean safe)
    {
        // A missing element counts as 0 only with safe set. The result is written back at the same
        // index or key.
        Object value = _arrayGet(stem, index, safe);
        double old = value == null ? 0 : Cast._double(value);
        double now = step(old, op);
        setMember(stem, index, now);
        return result(old, now, op);
    }

    /** In an assignment target, a missing element is created as a struct. */
    public static Object _LHSarrayGetAt(Object stem, Object index, boolean create)
    {
        // Without create, this is a plain read that throws for a missing element.
        if (!create) {
            return _arrayGetAt(stem, index);
        }
        return lhsChild(stem, index);
    }

    public Object _LHSarrayGetAt(Object stem, Object[] indices, boolean create)
    {
        return create ? lhsWalk(stem, indices) : _arrayGetAt(stem, indices);
    }

    public Object _arrayGetAt(Object stem, Object[] indices)
    {
        for (int i = 0; i < indices.length; i++) {
            // a[1][2] reads index 1, then index 2 of that element.
            stem = _arrayGet(stem, indices[i], false);
        }
        return stem;
    }

    public Object __arrayGetAt(Object stem, Object[] indices)
    {
        // This form stops at the first null and returns it.
        for (int i = 0; i < indices.length && stem != null; i++) {
            stem = _arrayGet(stem, indices[i], true);
        }
        return stem;
    }

    public Object _arrayGetAt(Object stem, Object[] indices, int op)
    {
        // All but the last index are read; the last element is incremented or decremented in
        // place.
        Object container = _arrayGetAt(stem, Arrays.copyOf(indices, indices.length - 1));
        return incrDecrElement(container, indices[indices.length - 1], op, false);
    }

    public Object __arrayGetAt(Object stem, Object[] indices, int op)
    {
        Object container = __arrayGetAt(stem, Arrays.copyOf(indices, indices.length - 1));
        // A missing container gives null here and changes nothing.
        return container == null ? null : incrDecrElement(container, indices[indices.length - 1], op, true);
    }

    public Object _arrayGetAt(String stem, Object index)
    {
        return _arrayGetAt(lookup(stem, true, false), index);
    }

    public Object __arrayGetAt(String stem, Object index)
    {
        return __arrayGetAt(lookup(stem, true, true), index);
    }

    public Object _arrayGetAt(String stem, Object index, int op)
    {
        return _arrayGetAt(lookup(stem, true, false), index, op);
    }

    public Object __arrayGetAt(String stem, Object index, int op)
    {
        return __arrayGetAt(lookup(stem, true, true), index, op);
    }

    public Object _arrayGetAt(String stem, Object[] indices)
    {
        return _arrayGetAt(lookup(stem, true, false), indices);
    }

    public Object __arrayGetAt(String stem, Object[] indices)
    {
        return __arrayGetAt(lookup(stem, true, true), indices);
    }

    public Object _arrayGetAt(String stem, Object[] indices, int op)
    {
        return _arrayGetAt(lookup(stem, true, false), indices, op);
    }

    public Object __arrayGetAt(String stem, Object[] indices, int op)
    {
        return __arrayGetAt(lookup(stem, true, true), indices, op);
    }

    public Object _arrayGetAt(Variable stem, Object index)
    {
        return _arrayGetAt(_get(stem), index);
    }

    public Object __arrayGetAt(Variable stem, Object index)
    {
        return __arrayGetAt(_get(stem, true), index);
    }

    public Object _arrayGetAt(Variable stem, Object index, int op)
    {
        return _arrayGetAt(_get(stem), index, op);
    }

    public Object __arrayGetAt(Variable stem, Object index, int op)
    {
        return __arrayGetAt(_get(stem, true), index, op);
    }

    public Object _arrayGetAt(Variable stem, Object[] indices)
    {
        return _arrayGetAt(_get(stem), indices);
    }

    public Object __arrayGetAt(Variable stem, Object[] indices)
    {
        return __arrayGetAt(_get(stem, true), indices);
    }

    public Object _arrayGetAt(Variable stem, Object[] indices, int op)
    {
        return _arrayGetAt(_get(stem), indices, op);
    }

    public Object __arrayGetAt(Variable stem, Object[] indices, int op)
    {
        return __arrayGetAt(_get(stem, true), indices, op);
    }

    /**
     * a?.[i]: with safe hooks an undefined stem or element gives null.
     */
    public Object _arrayGetAt(Variable stem, boolean preHook, Object[] indices, Object[] safeHooks)
    {
        // The hooks and flags are not read; every index is taken with safe set.
        return __arrayGetAt(_get(stem, true), indices);
    }

    public Object _arrayGetAt(String stem, boolean preHook, Object[] indices, Object[] safeHooks)
    {
        return __arrayGetAt(lookup(stem, true, true), indices);
    }

    /**
     * a[start:end:step]; an empty bound takes its default. The end is exclusive, negative bounds
     * count from the end, and a negative step walks backwards.
     */
    public Object _arrayGetSlice(Variable stem, Object start, Object end, Object step)
    {
        return slice(_get(stem), start, end, step);
    }

    public Object _arrayGetSlice(String stem, Object start, Object end, Object step)
    {
        return slice(lookup(stem, true, false), start, end, step);
    }

    static Array slice(Object value, Object start, Object end, Object step)
    {
        // Worked with [10, 20, 30, 40, 50]: a[2:4] gives [20, 30]; a[-2:] starts at 4 and gives
        // [40, 50]; a[::-1] runs from 5 down to 1 and gives the list reversed.
        List list = Cast._List(value);
        int len = list.size();
        // A step of 0 would never end, so it throws.
        int by = isEmpty(step) ? 1 : index(step);
        if (by == 0) {
            throw new InvalidArrayIndexException(0, len);
        }
        // By default a positive step starts at the first element and a negative one at the last.
        // The default end is just past the far end.
        int from = isEmpty(start) ? (by > 0 ? 1 : len) : index(start);
        int to = isEmpty(end) ? (by > 0 ? len + 1 : 0) : index(end);
        // Negative bounds count from the end: -1 is the last element, so a[:-1] leaves it out.
        if (from < 0) {
            from = len + from + 1;
        }
        if (to < 0) {
            to = len + to + 1;
        }
        Array result = new Array();
        for (int i = from; by > 0 ? i < to : i > to; i += by) {
            // Indexes outside the list are skipped, not treated as errors.
            if (i >= 1 && i <= len) {
                result.add(list.get(i - 1));
            }
        }
        return result;
    }

    private static boolean isEmpty(Object o)
    {
        // An omitted bound arrives as null or "".
        return o == null || "".equals(o);
    }

    // ------------------------------------------------------------------ destructuring

    /** [a, b] = ...: sets the variable to the next element. */
    public void _setDref_Array(String name, CFObjectIterable it)
    {
        set(name, it.next(), true, false);
    }

    /**
     * Like the form above, but with defaultValue handed to nextForDeref. The name may be a dotted
     * or bracketed path, which set creates as needed.
     */
    public void _setDref_Array(String name, CFObjectIterable it, Object defaultValue)
    {
        set(name, it.nextForDeref(false, defaultValue), true, false);
    }

    public void _setDref_Array_Final(String name, CFObjectIterable it)
    {
        set(name, it.next(), true, true);
    }

    public void _setDref_Array_Final(String name, CFObjectIterable it, Object defaultValue)
    {
        set(name, it.nextForDeref(false, defaultValue), true, true);
    }

    /** [a[1], ...] = ...: the element of a named array. */
    public void _setDref_Array(String name, Object[] indices, CFObjectIterable it, boolean isFinal)
    {
        // The element is taken from the iterator before the target path is created.
        Object value = it.next();
        if (isFinal) {
            _arraySetAtFinal(name, indices, value);
        } else {
            _arraySetAt(name, indices, value);
        }
    }

    public void _setDref_Array(String name, Object[] indices, CFObjectIterable it, boolean isFinal, Object defaultValue)
    {
        Object value = it.nextForDeref(false, defaultValue);
        if (isFinal) {
            _arraySetAtFinal(name, indices, value);
        } else {
            _arraySetAt(name, indices, value);
        }
    }

    /** {key: name} = struct: sets name (or the key's own name) to the struct's value. */
    public void _setDref_Struct(String name, Map struct, Object key, boolean isFinal)
    {
        set(name != null ? name : String.valueOf(key), struct.get(key), true, isFinal);
    }

    public void _setDref_Struct(String name, Map struct, Object key, boolean isFinal, Object defaultValue)
    {
        // A null or missing value takes defaultValue. Without a name, the value is stored under
        // the key's own text.
        Object value = struct.get(key);
        set(name != null ? name : String.valueOf(key), value != null ? value : defaultValue, true, isFinal);
    }

    /** var [a, b] = ...: sets into the local (or static) scope at the key path. */
    public void _structSetAtDRef(Object scope, Object[] keys, CFObjectIterable it)
    {
        _structSetAt(scope, keys, it.next());
    }

    public void _structSetAtDRef_Default(Object scope, Object[] keys, CFObjectIterable it, Object defaultValue)
    {
        _structSetAt(scope, keys, it.nextForDeref(false, defaultValue));
    }

    public void _structSetAt_FinalDRef(Object scope, Object[] keys, CFObjectIterable it)
    {
        _structSetAt_Final(scope, keys, it.next());
    }

    public void _structSetAt_FinalDRef_Default(Object scope, Object[] keys, CFObjectIterable it, Object defaultValue)
    {
        _structSetAt_Final(scope, keys, it.nextForDeref(false, defaultValue));
    }

    public void _structSetAtDRef(Object scope, Object[] keys, Map struct, Object key, boolean isFinal)
    {
        // With no key path, the struct's key names the target in the scope.
        Object[] path = keys != null ? keys : new Object[] { String.valueOf(key) };
        if (isFinal) {
            _structSetAt_Final(scope, path, struct.get(key));
        } else {
            _structSetAt(scope, path, struct.get(key));
        }
    }

    public void _structSetAtDRef_Default(Object scope, Object[] keys, Map struct, Object key, boolean isFinal, Object defaultValue)
    {
        Object[] path = keys != null ? keys : new Object[] { String.valueOf(key) };
        Object value = struct.get(key);
        // A key that is present with a null value also takes the default.
        if (value == null) {
            value = defaultValue;
        }
        if (isFinal) {
            _structSetAt_Final(scope, path, value);
        } else {
            _structSetAt(scope, path, value);
        }
    }

    /** The member of a struct being destructured into a nested pattern. */
    public static Object _dref_map_get(Map struct, Object key, boolean isObjectPattern)
    {
        Object value = struct.get(key);
        // A null value counts as missing, so a key present with null throws too.
        if (value == null) {
            throw new UndefinedElementException(String.valueOf(key), "the struct being destructured");
        }
        return value;
    }

    public static Object _dref_map_get(Map struct, Object key, boolean isObjectPattern, Object defaultValue)
    {
        Object value = struct.get(key);
        return value != null ? value : defaultValue;
    }

    /** {a, ...rest} = struct: the entries not named by the pattern. */
    public static Object _dref_map_rest(Map struct, List usedKeys)
    {
        // Keys are matched without regard to case, so a used key "A" leaves "a" out of the rest.
        // Each entry is checked against every used key.
        Struct rest = new Struct();
        for (Iterator it = struct.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            boolean used = false;
            for (int i = 0; i < usedKeys.size() && !used; i++) {
                used = String.valueOf(usedKeys.get(i)).equalsIgnoreCase(String.valueOf(e.getKey()));
            }
            if (!used) {
                rest.put(e.getKey(), e.getValue());
            }
        }
        return rest;
    }

    // ------------------------------------------------------------------ static members

    public Variable _resolveStaticVariable(StaticScope scope, Object name, UDFMethod function)
    {
        // A Variable is already resolved and is returned as it is.
        if (name instanceof Variable) {
            return (Variable) name;
        }
        if (scope == null) {
            throw new UndefinedStaticVariableException(String.valueOf(name), "The component has no static scope.");
        }
        // getVar gives null for a name never bound in the scope.
        Variable v = scope.getVar(name);
        if (v == null) {
            throw new UndefinedStaticVariableException(String.valueOf(name), "It is not defined in the static scope.");
        }
        return v;
    }

    public Object _resolveStaticVariableValue(StaticScope scope, Object name, UDFMethod function)
    {
        Variable v = _resolveStaticVariable(scope, name, function);
        // A static slot that was bound but never given a value throws as well.
        if (!v.isDefined()) {
            throw new UndefinedStaticVariableException(String.valueOf(name), "It has no value.");
        }
        return v.getValue();
    }

    public Variable _declareStaticVariable(StaticScope scope, Object name, int modifier)
    {
        if (name instanceof Variable) {
            return (Variable) name;
        }
        // The slot is bound, marked static and given its modifier before any value is set.
        Variable v = scope.bindInternal(String.valueOf(name));
        v.markStatic();
        v.setAccessModifier(modifier);
        return v;
    }

    /** Component::name: a static variable of the named component. */
    public Variable _resolveStaticAccessorVariable(String component, Object name, UDFMethod function)
    {
        // The component's static scope comes from TemplateProxyFactory; a null scope throws in
        // _resolveStaticVariable.
        StaticScope scope = TemplateProxyFactory.getStaticScope(component, pageContext);
        return _resolveStaticVariable(scope, name, function);
    }

    public Object _resolveStaticAccessorVariableValue(String component, Object name, UDFMethod function)
    {
        return _resolveStaticVariableValue(TemplateProxyFactory.getStaticScope(component, pageContext), name, function);
    }

    // ------------------------------------------------------------------ calls

    /**
     * Calls a function value (a user-defined function, a closure, a built-in function taken as a
     * value) found under name.
     */
    public static Object _invokeUDF(Object function, String name, CFPage page, Object[] args) throws Throwable
    {
        if (function instanceof UDFMethod) {
            // A user-defined function runs with the page's current THIS, or its component, as its
            // instance.
            return ((UDFMethod) function).invoke(page.thisInstance(), name, page, args);
        }
        if (function instanceof CFPageMethod) {
            // A built-in taken as a value is called by argument count through CFPageMethod.
            return ((CFPageMethod) function).invoke(function, name, page, args);
        }
        throw new NotAFunctionException(name);
    }

    public static Object _invokeUDF(Object function, String name, CFPage page, Map namedArgs) throws Throwable
    {
        // Named arguments reach only user-defined functions; a built-in value called with them
        // throws NotAFunctionException.
        if (function instanceof UDFMethod) {
            return ((UDFMethod) function).invoke(page.thisInstance(), name, page, namedArgs);
        }
        throw new NotAFunctionException(name);
    }

    /**
     * Positional and named arguments together (cfinvoke with both): the positional ones go to
     * the first parameters, the named ones win.
     */
    public static Object _invokeUDF(Object function, String name, CFPage page, Object[] args, Map namedArgs) throws Throwable
    {
        if (!(function instanceof UDFMethod)) {
            // Anything other than a user-defined function gets only the positional arguments; the
            // named ones are not passed.
            return _invokeUDF(function, name, page, args);
        }
        // Positional arguments take the parameter names in order, and extra ones take their
        // 1-based position. Named ones are put afterwards, so they win: params [a, b], args [1, 2,
        // 3] and {b: 9} give {a: 1, b: 9, 3: 3}.
        String[] params = ((UDFMethod) function).paramNames;
        // StructOrdered keeps the positional order when the struct is read.
        Struct all = new StructOrdered();
        for (int i = 0; i < args.length; i++) {
            all.put(i < params.length ? params[i] : String.valueOf(i + 1), args[i]);
        }
        all.putAll(namedArgs);
        return _invokeUDF(function, name, page, all);
    }

    public static Object _invokeUDF(Object function, String name, CFPage page, Object[] args, boolean preHook, boolean postHook) throws Throwable
    {
        // A null function gives null instead of throwing, for f?.().
        return function == null ? null : _invokeUDF(function, name, page, args);
    }

    public static Object _invokeUDF(Object function, String name, CFPage page, Map namedArgs, boolean preHook, boolean postHook) throws Throwable
    {
        return function == null ? null : _invokeUDF(function, name, page, namedArgs);
    }

    /** The instance whose function is running here: THIS of the call, else the component. */
    Object thisInstance()
    {
        // A THIS set in the function's local scope comes first.
        LocalScope local = localScope();
        Object self = local != null ? local.get("THIS") : null;
        return self != null ? self : thisComponent();
    }

    /**
     * obj.method(args): a component's method, a function kept in a struct, a member function of
     * a value, or a Java method.
     */
    public Object _invoke(Object target, String method, Object[] args) throws Throwable
    {
        // Checked in this order: web service proxy, component, a function kept in a struct, null,
        // Java object, and then the member functions of the value.
        if (target instanceof coldfusion.xml.rpc.ServiceProxy)
            return ((coldfusion.xml.rpc.ServiceProxy) target).invoke(method, args);
        if (target instanceof TemplateProxy) {
            return ((TemplateProxy) target).invoke(method, args, pageContext);
        }
        Object function = target instanceof Map ? ((Map) target).get(method) : null;
        if (function instanceof UDFMethod || function instanceof CFPageMethod) {
            // A function kept in a struct runs with the current instance as THIS, not the struct.
            // A built-in kept there needs this page to be a CFPage.
            return function instanceof UDFMethod ? ((UDFMethod) function).invoke(thisInstance(), method, this, args)
                    : ((CFPageMethod) function).invoke(function, method, (CFPage) this, args);
        }
        // This comes only after the struct check: a null target throws, naming the method.
        if (target == null) {
            throw new UndefinedElementException(method, "an undefined value");
        }
        if (target instanceof JavaProxy) {
            return ((JavaProxy) target).invoke(method, args);
        }
        return MemberFunctions.invoke(this, target, method, args);
    }

    public Object _invoke(Object target, String method, Map namedArgs) throws Throwable
    {
        if (target instanceof coldfusion.xml.rpc.ServiceProxy)
            return ((coldfusion.xml.rpc.ServiceProxy) target).invoke(method, namedArgs);
        if (target instanceof TemplateProxy) {
            return ((TemplateProxy) target).invoke(method, namedArgs, pageContext);
        }
        Object function = target instanceof Map ? ((Map) target).get(method) : null;
        if (function instanceof UDFMethod) {
            return ((UDFMethod) function).invoke(thisInstance(), method, this, namedArgs);
        }
        // When no user-defined function is found under the name, the named arguments are passed by
        // position in the map's own iteration order, and their names are dropped.
        return _invoke(target, method, namedArgs.values().toArray());
    }

    /** obj[expr](args): the method named by a value. */
    public Object _invoke(Object target, Object method, Object[] args) throws Throwable
    {
        if (target instanceof TemplateProxy && !(method instanceof UDFMethod)) {
            // a component's method named by a value runs in its component
            return _invoke(target, Cast._String(method), args);
        }
        // Otherwise the method value is either a function itself or the key of a function kept in
        // the target: fns[2](x) calls the function at index 2.
        Object function = method instanceof UDFMethod ? method : element(target, method);
        if (function instanceof UDFMethod) {
            // A user-defined function runs with the component as THIS when the target is one, else
            // with the current instance.
            return ((UDFMethod) function).invoke(target instanceof TemplateProxy ? target : thisInstance(), ((UDFMethod) function).getName(), this, args);
        }
        if (function instanceof CFPageMethod) {
            return ((CFPageMethod) function).invoke(function, String.valueOf(method), (CFPage) this, args);
        }
        // Anything else is taken as a method name through its string.
        return _invoke(target, Cast._String(method), args);
    }

    public Object _invoke(Object target, Object method, Map namedArgs) throws Throwable
    {
        if (target instanceof TemplateProxy && !(method instanceof UDFMethod)) {
            // a component's method named by a value runs in its component
            return _invoke(target, Cast._String(method), namedArgs);
        }
        Object function = method instanceof UDFMethod ? method : element(target, method);
        if (function instanceof UDFMethod) {
            return ((UDFMethod) function).invoke(target instanceof TemplateProxy ? target : thisInstance(), ((UDFMethod) function).getName(), this, namedArgs);
        }
        return _invoke(target, Cast._String(method), namedArgs);
    }

    /** The element target[key] when there is one (a function kept in an array or struct). */
    private static Object element(Object target, Object key)
    {
        if (target instanceof List || target instanceof Object[] || target instanceof Map) {
            try {
                // A key that cannot index the target, such as a name used on an array, gives null,
                // so the caller falls back to the method name.
                return _arrayGet(target, key, true);
            } catch (RuntimeException notAnIndex) {
                return null;
            }
        }
        return null;
    }

    public Object _invoke(Object target, String method, Object[] args, boolean preHook, boolean postHook) throws Throwable
    {
        // A null target gives null, for obj?.method().
        return target == null ? null : _invoke(target, method, args);
    }

    public Object _invoke(Object target, String method, Map namedArgs, boolean preHook, boolean postHook) throws Throwable
    {
        return target == null ? null : _invoke(target, method, namedArgs);
    }

    /** f(a, ...b): spread values become separate arguments. */
    public static Object[] _expandSpreadArgs(Object[] args)
    {
        // Spreads are expanded in place: f(1, ...[2, 3], 4) gets the four arguments 1, 2, 3 and 4.
        List result = new ArrayList(args.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof CFObjectIterable) {
                CFObjectIterable it = (CFObjectIterable) args[i];
                while (it.hasNext()) {
                    result.add(it.next());
                }
            } else {
                result.add(args[i]);
            }
        }
        return result.toArray();
    }

    // ------------------------------------------------------------------ operators

    public static double _div(double a, double b)
    {
        // Checked before dividing, so a zero divisor never yields an infinity or NaN; -0.0 counts
        // as zero too.
        if (b == 0) {
            throw new DivideByZeroException();
        }
        return a / b;
    }

    public static int _idiv(int a, int b)
    {
        if (b == 0) {
            throw new DivideByZeroException();
        }
        // Java int division truncates toward zero: _idiv(-7, 2) is -3.
        return a / b;
    }

    public static int _mod(int a, int b)
    {
        if (b == 0) {
            throw new DivideByZeroException();
        }
        // The sign follows a: _mod(-7, 3) is -1, and _mod(7, -3) is 1.
        return a % b;
    }

    public static BigDecimal _addBD(BigDecimal a, BigDecimal b)
    {
        return a.add(b);
    }

    public static BigDecimal _subtractBD(BigDecimal a, BigDecimal b)
    {
        return a.subtract(b);
    }

    public static BigDecimal _multiplyBD(BigDecimal a, BigDecimal b)
    {
        return a.multiply(b);
    }

    public static BigDecimal _divideBD(BigDecimal a, BigDecimal b)
    {
        if (b.signum() == 0) {
            throw new DivideByZeroException();
        }
        // Rounded to 34 significant digits, half-even, so 1 / 3 gives 0.333... with 34 threes.
        return a.divide(b, MathContext.DECIMAL128);
    }

    public static BigDecimal _negateBD(BigDecimal a)
    {
        return a.negate();
    }

    public static BigDecimal _powBD(BigDecimal a, BigDecimal b)
    {
        // An exponent with no fraction, as written or after stripping zeros (2.00), is taken
        // exactly. intValueExact throws ArithmeticException when it is beyond int range.
        if (b.scale() <= 0 || b.stripTrailingZeros().scale() <= 0) {
            int n = b.intValueExact();
            // A negative exponent gives 1 over the positive power: 2 ^ -2 is 1 / 4 = 0.25.
            return n >= 0 ? a.pow(n, MathContext.DECIMAL128) : BigDecimal.ONE.divide(a.pow(-n, MathContext.DECIMAL128), MathContext.DECIMAL128);
        }
        // A fractional exponent goes through double, so the result has only double precision.
        return new BigDecimal(Math.pow(a.doubleValue(), b.doubleValue()), MathContext.DECIMAL128);
    }

    /**
     * CFML comparison, negative, zero or positive: numbers (and numeric strings) by value,
     * booleans when one side is boolean, dates when one side is a date, else strings without
     * regard to case. Null compares as the empty string.
     */
    public static double _compare(Object a, Object b)
    {
        a = columnValue(a);
        b = columnValue(b);
        // The same object, or both null, is equal before any conversion.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }
        // Two numbers compare by double value, so Integer 1 and Double 1.0 are equal.
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // With a boolean on either side, both sides are read as booleans. If one cannot be, the
        // numeric, date and string rules follow.
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            if (x != null && y != null) {
                return Boolean.compare(x.booleanValue(), y.booleanValue());
            }
        }
        // Numeric strings compare by value: "10" against 9 is positive, where a comparison as
        // strings would make it negative.
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        // A date on one side makes the other side be parsed from its string. If either is not a
        // date, the string rule follows.
        if (a instanceof Date || b instanceof Date) {
            Date d1 = a instanceof Date ? (Date) a : Cast._Date(Cast._String(a), false);
            Date d2 = b instanceof Date ? (Date) b : Cast._Date(Cast._String(b), false);
            if (d1 != null && d2 != null) {
                return Long.compare(d1.getTime(), d2.getTime());
            }
        }
        // The last rule compares text without case, so "abc" and "ABC" are equal. "" against 0
        // gives -1, since a blank string is never numeric.
        return Integer.signum(Cast._String(a).compareToIgnoreCase(Cast._String(b)));
    }

    /**
     * A query column read as a simple value: its value at the query's current row (row 1 outside
     * a loop over the query, "" when the query has no rows); a createObject Java object used
     * without init: the object it holds; any other value as it is.
     */
    public static Object columnValue(Object value)
    {
        // A JavaProxy that holds no object yet is returned as the proxy.
        if (value instanceof JavaProxy && ((JavaProxy) value).getObject() != null) {
            return ((JavaProxy) value).getObject();
        }
        if (!(value instanceof QueryColumn)) {
            return value;
        }
        QueryColumn column = (QueryColumn) value;
        // A column of a query with no rows reads as "".
        if (column.isEmpty()) {
            return "";
        }
        int row = column.getParentTable().getCurrentRow();
        // Outside a loop over the query, the row number falls outside 1..size and row 1 is read.
        // Row 0 reads index 0, and row 3 of 5 reads index 2.
        Object cell = column.get(row > 0 && row <= column.size() ? row - 1 : 0);
        // a null cell reads as "", as by index (_arrayGet)
        return cell == null && !FusionContext.isPreserveNullValues() ? "" : cell;
    }

    public static double _compare(double a, Object b)
    {
        return _compare(Double.valueOf(a), b);
    }

    public static double _compare(Object a, double b)
    {
        return _compare(a, Double.valueOf(b));
    }

    public static double _compare(String a, Object b)
    {
        return _compare((Object) a, b);
    }

    public static double _compare(Object a, String b)
    {
        return _compare(a, (Object) b);
    }

    private static Double number(Object o)
    {
        if (o instanceof Number) {
            return Double.valueOf(((Number) o).doubleValue());
        }
        if (o instanceof String) {
            // Blank strings are not numbers, so "" never equals 0 by value.
            String s = ((String) o).trim();
            if (s.length() == 0) {
                return null;
            }
            return Cast._double(s, false, false, false);
        }
        return null;
    }

    private static Boolean toBoolean(Object o)
    {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // A number is true when it is not zero.
        if (o instanceof Number) {
            return Boolean.valueOf(((Number) o).doubleValue() != 0);
        }
        if (o instanceof String) {
            return Cast._boolean((String) o, false);
        }
        // Anything else cannot be read as a boolean, and _compare moves on to its next rule.
        return null;
    }

    /**
     * === : zero only when both sides are of the same kind (string, number, boolean, date, or
     * the same complex object) and equal.
     */
    public static double _strictCompare(Object a, Object b)
    {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            // Null against a value is unequal; both null was already caught by the identity test.
            return 1;
        }
        // Different kinds are never equal: "1" === 1 gives 1.
        if (kind(a) != kind(b)) {
            return 1;
        }
        if (kind(a) == 4) {
            // Complex values compare with their own equals.
            return a.equals(b) ? 0 : 1;
        }
        if (kind(a) == 0) {
            // Strings compare with case, unlike _compare: "a" === "A" gives 1.
            return ((String) a).equals(b) ? 0 : 1;
        }
        // Numbers, booleans and dates of one kind use _compare, so the result may be negative: 1
        // === 2 gives a negative value.
        return _compare(a, b);
    }

    private static int kind(Object o)
    {
        // Kind codes: 0 string, 1 number, 2 boolean, 3 date, 4 anything else.
        if (o instanceof String) {
            return 0;
        }
        if (o instanceof Number) {
            return 1;
        }
        if (o instanceof Boolean) {
            return 2;
        }
        if (o instanceof Date) {
            return 3;
        }
        return 4;
    }

    public static boolean _contains(String a, String b)
    {
        // The test ignores case: _contains("Hello", "ELL") is true. Locale.ENGLISH keeps the
        // upper-casing the same under any default locale.
        return a.toUpperCase(Locale.ENGLISH).contains(b.toUpperCase(Locale.ENGLISH));
    }

    public static String __nullSafeConcat(String a, String b)
    {
        // A null side counts as "".
        return (a == null ? "" : a).concat(b == null ? "" : b);
    }

    /**
     * The test of c ? a : b and of a ?: b (the first branch when true): false for null and for a
     * value that reads as false (false, "no", 0), true for any other value, simple or complex.
     */
    public static boolean _isTruthyValue(Object value)
    {
        return value != null && Cast._boolean(value, true);
    }

    public static String _escapeSingleQuotes(String s)
    {
        // Each single quote is doubled, so O'Brien becomes O''Brien; null stays null.
        return s == null ? null : s.replace("'", "''");
    }

    /** Whether a from/to loop runs again. */
    public static boolean _checkCondition(double step, double index, double to)
    {
        // An ascending loop runs while index <= to, a descending one while index >= to. From 1 to
        // 3 with step 1, the loop runs for 1, 2 and 3. A step of 0 counts as ascending.
        return step >= 0 ? index <= to : index >= to;
    }

    /** The case number of a switch value, or -1 for none. */
    public static int __caseValue(FastHashtable table, Object value)
    {
        if (table instanceof SwitchTable) {
            // A SwitchTable decides for itself. A plain table is looked up by the value's string,
            // and a null value or a missing or non-Integer entry gives -1.
            return ((SwitchTable) table).caseOf(value);
        }
        Object n = value == null ? null : table.get(Cast._String(value));
        return n instanceof Integer ? ((Integer) n).intValue() : -1;
    }

    /** The struct a collection loop walks. */
    public static Map _validatingMap(Object value)
    {
        if (value instanceof Map) {
            return (Map) value;
        }
        // A simple value, array or function is rejected with its class name ("null" for null)
        // rather than converted.
        if (isNotMap(value)) {
            throw new NotAStructException(value == null ? "null" : value.getClass().getName());
        }
        return Cast._Map(value);
    }

    /** Values that are never taken for structs: simple values, arrays, functions. */
    public static boolean isNotMap(Object value)
    {
        // Any other value, such as a Java object, is left for Cast._Map to convert.
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof List || value.getClass().isArray()
                || value instanceof UDFMethod || value instanceof Character;
    }

    /** The value stored into an array element: arrays are copied, as in assignment. */
    public static Object _arrayAssign(Object value)
    {
        if (value instanceof FastArray) {
            FusionContext fc = FusionContext.getCurrent();
            // Arrays are copied unless the request passes arrays by reference; with no current
            // FusionContext they are copied.
            if (fc == null || !fc.isPassArrayByReference()) {
                return ArrayUtil.copy((FastArray) value);
            }
        }
        return value;
    }

    /** A row of a query being looped over (for-in) as a struct of column values. */
    public static Object _queryRowDataToStruct(Object row, String[] columns, Object metadata)
    {
        Struct result = new StructOrdered();
        // A row may come as a Row, as a List, or as anything Cast._List accepts.
        List values = row instanceof coldfusion.sql.imq.Row ? Arrays.asList(((coldfusion.sql.imq.Row) row).getRowData())
                : row instanceof List ? (List) row : Cast._List(row);
        // Columns beyond the row's values, and values beyond the columns, are left out.
        for (int i = 0; i < columns.length && i < values.size(); i++) {
            Object value = values.get(i);
            // a null cell reads as "", as by index (_arrayGet)
            result.put(columns[i], value == null && !FusionContext.isPreserveNullValues() ? "" : value);
        }
        return result;
    }

    /**
     * for (x in cfc): the component's public keys; for (x in iterator), as setValues gives: its
     * values; a createObject Java collection used without init: its elements; null for anything
     * else.
     */
    public static Iterator __iteratorForCFC(Object value)
    {
        if (value instanceof TemplateProxy) {
            // The keys are copied into a list first, so the loop does not iterate the component's
            // live key set.
            return new ArrayList(((TemplateProxy) value).keySet()).iterator();
        }
        // An iterator is handed back unchanged, so it can be walked only once.
        if (value instanceof Iterator) {
            return (Iterator) value;
        }
        if (value instanceof JavaProxy && ((JavaProxy) value).getObject() instanceof Collection) {
            return ((Collection) ((JavaProxy) value).getObject()).iterator();
        }
        return null;
    }

    // ------------------------------------------------------------------ tags and output

    public void _setCurrentLineNo(int line)
    {
        pageContext.setCurrentLineNo(line);
    }

    /**
     * Throws when the request's thread has been told to stop (interrupted): the request has run
     * past its time limit or was cancelled.
     */
    public static void checkRequestTimeout(String tag)
    {
        // isInterrupted does not clear the flag, so every later check on the same thread throws
        // too.
        if (Thread.currentThread().isInterrupted()) {
            throw new RequestTimedOutException(tag);
        }
    }

    /**
     * A fresh handler of tagClass for this page, with its page context and parent set; it is
     * released by releaseTags.
     */
    public Tag _initTag(Class tagClass, int slot, Tag parentTag) throws Exception
    {
        // A new handler is made on every call, and each one is kept in tags until releaseTags.
        Tag tag = (Tag) tagClass.getDeclaredConstructor().newInstance();
        tag.setPageContext(pageContext);
        tag.setParent(parentTag);
        if (tags == null) {
            tags = new ArrayList();
        }
        tags.add(tag);
        return tag;
    }

    /** A tag without body; true when the page must stop (SKIP_PAGE). */
    public static boolean _emptyTag(Tag tag) throws Exception
    {
        // The body is not run, and the result of doStartTag is not used.
        tag.doStartTag();
        return tag.doEndTag() == Tag.SKIP_PAGE;
    }

    public static boolean _emptyTcfTag(Tag tag) throws Throwable
    {
        TryCatchFinally tcf = (TryCatchFinally) tag;
        try {
            tag.doStartTag();
            return tag.doEndTag() == Tag.SKIP_PAGE;
        } catch (Throwable t) {
            tcf.doCatch(t);
            return false;
        } finally {
            // doFinally runs on every path, the SKIP_PAGE return included.
            tcf.doFinally();
        }
    }

    /** A buffered body: the writer the body writes into. */
    public JspWriter _pushBody(BodyTag tag, int mode, JspWriter out) throws Exception
    {
        if (mode != BodyTag.EVAL_BODY_BUFFERED) {
            // Only a buffered body gets a new writer; any other mode writes straight to out.
            return out;
        }
        BodyContent body = pageContext.pushBody();
        tag.setBodyContent(body);
        // The body content is set on the tag before doInitBody, the order the JSP tag life cycle
        // requires.
        tag.doInitBody();
        return body;
    }

    public JspWriter _popBody(int mode, JspWriter out)
    {
        if (mode != BodyTag.EVAL_BODY_BUFFERED) {
            return out;
        }
        // popBody gives back the writer that was current before the matching push, so the two
        // calls must be paired.
        return pageContext.popBody();
    }

    /** Whitespace kept between tags. */
    public void _whitespace(Writer out, String text) throws IOException
    {
        out.write(text);
    }

    /** The text of a cfjava body, written into the body that collects it. */
    public void writeJavaBodyContent(Writer out, String text) throws IOException
    {
        out.write(text);
    }

    /** Runs the Java code of a cfjava block with the named page variables. */
    public Object javarun(String code, Object argNames) throws Throwable
    {
        String[] names = (String[]) argNames;
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            // Undefined names pass null instead of throwing.
            values[i] = lookup(names[i], true, true);
        }
        return JavaBlock.run(code, names, values);
    }

    // ------------------------------------------------------------------ tag attributes

    public static Object _validateTagAttrValue(String tag, String attr, Object value, String calledName)
    {
        // Values of these types are passed through unchecked.
        return value;
    }

    public static String _validateTagAttrValue(String tag, String attr, String value, String calledName)
    {
        return value;
    }

    public static Date _validateTagAttrValue(String tag, String attr, Date value, String calledName)
    {
        return value;
    }

    public static boolean _validateTagAttrValue(String tag, String attr, boolean value, String calledName)
    {
        return value;
    }

    public static double _validateTagAttrValue(String tag, String attr, double value, String calledName)
    {
        // Only double and float values are checked, for NaN and the infinities.
        checkFinite(tag, attr, value);
        return value;
    }

    public static float _validateTagAttrValue(String tag, String attr, float value, String calledName)
    {
        checkFinite(tag, attr, value);
        return value;
    }

    public static long _validateTagAttrValue(String tag, String attr, long value, String calledName)
    {
        return value;
    }

    public static int _validateTagAttrValue(String tag, String attr, int value, String calledName)
    {
        return value;
    }

    public static short _validateTagAttrValue(String tag, String attr, short value, String calledName)
    {
        return value;
    }

    public static byte _validateTagAttrValue(String tag, String attr, byte value, String calledName)
    {
        return value;
    }

    public static char _validateTagAttrValue(String tag, String attr, char value, String calledName)
    {
        return value;
    }

    private static void checkFinite(String tag, String attr, double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new InvalidTagAttributeValueException(tag, attr, String.valueOf(value), "a finite number");
        }
    }

    /**
     * The value of a tag's switch attribute (one that selects the tag's configuration) must be one
     * of the allowed comma-separated values.
     */
    public static void _validateTagAttrConfiguration(String tag, String value, String allowed, String calledName)
    {
        String[] names = allowed.split(",");
        for (int i = 0; i < names.length; i++) {
            // Matching ignores case and surrounding spaces, so allowed "get, post" accepts " POST
            // ". A null value matches only an empty allowed entry.
            if (names[i].trim().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return;
            }
        }
        // The called name, when given, is reported as the tag, and the attribute is left blank.
        throw new InvalidTagAttributeValueException(calledName != null ? calledName : tag, "", value, allowed);
    }

    // ------------------------------------------------------------------ exceptions

    /**
     * Variable {name} is undefined.
     */
    public static class UndefinedVariableException extends ExpressionException
    {
        public String name;

        public UndefinedVariableException(String name)
        {
            this.name = name;
        }
    }

    /**
     * Element {key} is undefined in {path}.
     */
    public static class UndefinedElementException extends ExpressionException
    {
        public String key;
        public String path;

        public UndefinedElementException(String key, String path)
        {
            this.key = key;
            // A null path is reported as "a CFML structure".
            this.path = path == null ? "a CFML structure" : path;
        }
    }

    /**
     * Complex object types cannot be converted to simple values. The expression has requested a
     * variable or an intermediate expression result as a simple value, but the result cannot be
     * converted to a simple value.
     */
    public static class ComplexObjectException extends ExpressionException
    {
        public ComplexObjectException()
        {
        }
    }

    /**
     * An object of type {type} cannot be used as binary data.
     */
    public static class BinaryConversionException extends ExpressionException
    {
        public String type;

        public BinaryConversionException(Class type)
        {
            this.type = type.getName();
        }
    }

    /**
     * The variable {name} is a static variable that holds a function and cannot be assigned again.
     */
    public static class DuplicateVariableNameException extends ApplicationException
    {
        public String name;

        public DuplicateVariableNameException(String name)
        {
            this.name = name;
        }
    }

    /**
     * The member function {name} failed.
     */
    public static class MemberFunctionInvocationException extends ExpressionException
    {
        public String name;

        public MemberFunctionInvocationException(Throwable cause, String name)
        {
            super(cause);
            this.name = name;
        }
    }

    /**
     * Division by zero. Division by zero is not allowed.
     */
    public static class DivideByZeroException extends ExpressionException
    {
    }

    /**
     * Entity {name} has an incorrect type for being called as a function.
     */
    public static class NotAFunctionException extends ExpressionException
    {
        public String name;

        public NotAFunctionException(String name)
        {
            this.name = name;
        }
    }

    /**
     * A value of type {type} cannot be used as a struct.
     */
    public static class NotAStructException extends ExpressionException
    {
        public String type;

        public NotAStructException(String type)
        {
            this.type = type;
        }
    }

    /**
     * The string {name} is not a valid variable name.
     */
    public static class InvalidVariableNameException extends ExpressionException
    {
        public String name;

        public InvalidVariableNameException(String name)
        {
            this.name = name;
        }
    }

    /**
     * Attribute validation error for tag {tag}: the value {value} of attribute {attr} is invalid. The valid values are {allowed}.
     */
    public static class InvalidTagAttributeValueException extends ApplicationException
    {
        public String tag;
        public String attr;
        public String value;
        public String allowed;

        public InvalidTagAttributeValueException(String tag, String attr, String value, String allowed)
        {
            this.tag = tag;
            this.attr = attr;
            this.value = value;
            this.allowed = allowed;
        }
    }
}
