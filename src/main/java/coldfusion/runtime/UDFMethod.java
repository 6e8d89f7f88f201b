/*
 * Carries a compiled function through a call. The invoke overloads turn positional or named
 * arguments into an ArgumentCollection. call then swaps the FusionContext's page context,
 * arguments, instance and return value for the callee's, runs invoke(FusionContext), checks the
 * return type and restores the caller's values. invoke(FusionContext) brackets runFunction with
 * pushes on the page context for the local scope, SUPER and body, swaps the page path and static
 * scope, and undoes all of these in reverse in finally. The _validateArg helpers and isOfType
 * serve generated bodies and the return check.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.validation.CFTypeValidator;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A user-defined function. The compiler makes one subclass per function, implementing
 * runFunction (the body), getParamList, getName and getMetadata. A call builds the ARGUMENTS scope
 * from the positional or named arguments, runs the body in a new local scope of the calling
 * page's context, and checks the declared return type.
 */
public abstract class UDFMethod implements Invokable, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int ACCESS_PUBLIC = 0;
    public static final int ACCESS_PACKAGE = 1;
    public static final int ACCESS_PRIVATE = 2;
    public static final int ACCESS_REMOTE = 3;

    /**
     * UUID is hex groups of 8, 4, 4 and 16 digits; GUID is the 8-4-4-4-12 form. Both must match
     * the whole string.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{16}");
    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** the declared parameter names, in order */
    public String[] paramNames;
    protected String returnType;
    /** the methods of the component this one's component extends, seen as SUPER in the body */
    protected Object superScope;
    protected boolean iscfthread;
    transient StaticScope staticScope;
    String pagePath;

    public UDFMethod()
    {
        // init runs inside the constructor, so a subclass's getParamList is called before that
        // subclass's own fields are set and must return its list without them.
        init();
    }

    protected void init()
    {
        String[] params = getParamList();
        // A null list becomes an empty array, so the argument builders can loop over paramNames
        // without a check.
        paramNames = params == null ? new String[0] : params;
    }

    public abstract String getName();

    protected abstract String[] getParamList();

    public abstract Object getMetadata();

    /**
     * The function body: runs with localScope as its LOCAL scope, instance as THIS and
     * parentPage as the page whose scopes it sees.
     */
    protected abstract Object runFunction(LocalScope localScope, Object instance, CFPage parentPage, ArgumentCollection args) throws Throwable;

    /** 0 public, 1 package, 2 private, 3 remote; generated when the function declares access. */
    public int getAccess()
    {
        return ACCESS_PUBLIC;
    }

    public String getReturnType()
    {
        return returnType;
    }

    public String getRoles()
    {
        return null;
    }

    /** The function's output attribute, or null when it sets none. */
    public String getOutput()
    {
        return null;
    }

    public StaticScope getStaticScope()
    {
        return staticScope;
    }

    public String getPagePath()
    {
        return pagePath != null ? pagePath : TemplateClassLoader.getPagePath(getClass());
    }

    public void setSuperScope(Object superScope)
    {
        this.superScope = superScope;
    }

    public String toString()
    {
        return "function " + getName();
    }

    // ------------------------------------------------------------------ calls

    public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable
    {
        return invoke(instance, calledName, parent, args, FusionContext.getCurrent());
    }

    public Object invoke(Object instance, String calledName, Object parent, Object[] args, FusionContext context) throws Throwable
    {
        return call(instance, parent, positionalArguments(args), context);
    }

    public Object invoke(Object instance, String calledName, Object parent, Map namedArgs) throws Throwable
    {
        return call(instance, parent, namedArguments(namedArgs), FusionContext.getCurrent());
    }

    /**
     * Runs the call described by context (its args and instance) against context's page
     * context, leaving the result in context.returnValue.
     */
    public void invoke(FusionContext context) throws Throwable
    {
        NeoPageContext pc = context.pageContext;
        LocalScope local = pc.pushNewFunctionLocalScope();
        if (superScope != null) {
            pc.pushSuperScope(superScope);
        }
        // The page path is switched to the function's file so that component names in the body
        // resolve next to it (findComponent reads this path); it is restored afterwards.
        String oldPath = context.getPagePath();
        context.setPagePath(getPagePath());
        coldfusion.monitor.event.RequestMonitorEventProcessor.onFunctionStart(getName(), pc.getPage());
        // output="false": what the body writes goes to a body content that is dropped
        boolean silent = getOutput() != null && !Cast._boolean(getOutput(), true);
        if (silent) {
            pc.pushBody();
        }
        // The caller's static scope is saved, so a call from one component into another gives each
        // body its own static scope and returns the caller's on exit.
        StaticScope callerStatic = context.staticScope;
        context.staticScope = staticScope;
        try {
            context.returnValue = runFunction(local, context.instance, (CFPage) pc.getPage(), context.args);
        } finally {
            context.staticScope = callerStatic;
            if (silent) {
                pc.popBody();
            }
            coldfusion.monitor.event.RequestMonitorEventProcessor.onFunctionEnd(getName(), pc.getPage(), (Object[]) null);
            context.setPagePath(oldPath);
            if (superScope != null) {
                pc.popSuperScope();
            }
            pc.popFunctionLocalScope();
        }
    }

    private Object call(Object instance, Object parent, ArgumentCollection args, FusionContext context) throws Throwable
    {
        FusionContext ctx = context != null ? context : FusionContext.getCurrent();
        // A CFPage parent is the page whose scopes and context the body uses; otherwise the page
        // currently running in ctx is used.
        CFPage page = parent instanceof CFPage ? (CFPage) parent : (CFPage) ctx.pageContext.getPage();
        NeoPageContext pc = page.pageContext;
        NeoPageContext oldContext = ctx.pageContext;
        ArgumentCollection oldArgs = ctx.args;
        Object oldInstance = ctx.instance;
        Object oldReturn = ctx.returnValue;
        CfJspPage oldPage = pc.page;
        if (oldContext != null && pc != oldContext) {
            // a component's own context writes where the caller writes now
            pc.initializeWith(oldContext);
        }
        // These fields carry the call into invoke(FusionContext). The caller's values were saved
        // above and are restored in finally, so nested calls don't see each other's arguments,
        // instance or return value.
        ctx.pageContext = pc;
        pc.setPage(page);
        ctx.args = args;
        ctx.instance = instance;
        ctx.returnValue = null;
        try {
            invoke(ctx);
            // The return check runs before the restore, but its result reaches the caller only
            // after the finally has put the caller's state back.
            return checkReturn(ctx.returnValue);
        } finally {
            pc.setPage(oldPage);
            ctx.pageContext = oldContext;
            ctx.args = oldArgs;
            ctx.instance = oldInstance;
            ctx.returnValue = oldReturn;
        }
    }

    /** The arguments of a positional call: the i-th value goes to the i-th parameter. */
    ArgumentCollection positionalArguments(Object[] args)
    {
        ArgumentCollection ac = new ArgumentCollection();
        int n = args == null ? 0 : args.length;
        // Every parameter gets a slot even when it isn't passed, so the names exist in order.
        // Example: params a, b with args (1) give a=1 and b undefined; args (1, 2, 3) give a=1,
        // b=2 and an unnamed value at index 2.
        for (int i = 0; i < paramNames.length; i++) {
            Variable v = ac.slot(paramNames[i]);
            if (i < n) {
                v.set(args[i]);
            }
        }
        for (int i = paramNames.length; i < n; i++) {
            ac.getVariable(i).set(args[i]);
        }
        return ac;
    }

    /**
     * The arguments of a named call; an argumentCollection struct supplies arguments that are
     * not named explicitly.
     */
    ArgumentCollection namedArguments(Map named)
    {
        ArgumentCollection ac = new ArgumentCollection();
        ac.named = true;
        for (int i = 0; i < paramNames.length; i++) {
            ac.slot(paramNames[i]);
        }
        Object collection = named.get("ARGUMENTCOLLECTION");
        // The collection is applied before the explicit names, so the explicit ones win. Example:
        // argumentCollection={a:1, b:2} with b=3 gives a=1 and b=3. A list fills arguments by
        // position.
        if (collection instanceof Map) {
            putAll(ac, (Map) collection);
        } else if (collection instanceof List) {
            List list = (List) collection;
            for (int i = 0; i < list.size(); i++) {
                ac.getVariable(i).set(list.get(i));
            }
        }
        for (Iterator it = named.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            // The ARGUMENTCOLLECTION key is dropped only when it was used as a collection; any
            // other value under that name becomes an ordinary argument.
            if (!key.equalsIgnoreCase("ARGUMENTCOLLECTION") || !(collection instanceof Map || collection instanceof List)) {
                ac.slot(key).set(e.getValue());
            }
        }
        return ac;
    }

    private static void putAll(ArgumentCollection ac, Map values)
    {
        for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            ac.slot(String.valueOf(e.getKey())).set(e.getValue());
        }
    }

    private Object checkReturn(Object value)
    {
        String type = getReturnType();
        // No type, an empty type or any returns the value unchecked; void always returns null,
        // discarding whatever the body returned.
        if (type == null || type.length() == 0 || type.equalsIgnoreCase("any")) {
            return value;
        }
        if (type.equalsIgnoreCase("void")) {
            return null;
        }
        // With null preservation on, a null return passes any declared type.
        if (value == null && FusionContext.isPreserveNullValues()) {
            return null;
        }
        if (!isOfType(value, type)) {
            throw new InvalidReturnTypeException(getName(), type);
        }
        return value;
    }

    // ------------------------------------------------------------------ argument checks (generated code)

    protected Variable _validateArg(String name, boolean required, String type, Variable arg)
    {
        // The Variable form tests definedness, so an optional argument that wasn't passed also
        // skips the type check (see checkType).
        if (required && !arg.isDefined()) {
            throw new ArgumentRequiredException(name, getName());
        }
        checkType(name, type, arg);
        return arg;
    }

    protected Object _validateArg(String name, boolean required, String type, Object arg)
    {
        // The Object form treats null as not passed: a required null throws, while an optional
        // null passes without a type check.
        if (required && arg == null) {
            throw new ArgumentRequiredException(name, getName());
        }
        if (arg != null && type != null && !isOfType(arg, type)) {
            throw new InvalidArgumentTypeException(name, getName(), type);
        }
        return arg;
    }

    protected Variable _validateRequiredArg(String name, String type, Variable arg, CFTypeValidator validator)
    {
        if (!arg.isDefined()) {
            throw new ArgumentRequiredException(name, getName());
        }
        checkType(name, type, arg);
        return arg;
    }

    protected Variable _validateArgWithValidator(String name, String type, Variable arg, CFTypeValidator validator, boolean isJava)
    {
        // Java-typed arguments are not checked here at all; others get the same check as
        // _validateArg.
        if (!isJava) {
            checkType(name, type, arg);
        }
        return arg;
    }

    private void checkType(String name, String type, Variable arg)
    {
        // Undefined and null values pass any type, so only a value actually present can fail.
        if (type != null && arg.isDefined() && arg.getValue() != null && !isOfType(arg.getValue(), type)) {
            throw new InvalidArgumentTypeException(name, getName(), type);
        }
    }

    public static void throwUnSupportedException(String name)
    {
        // Always throws, naming the function and the word interface.
        throw new UnsupportedFunctionException(name, "interface");
    }

    /**
     * Whether value is of the CFML type: any, string, numeric, boolean, date, array, struct,
     * query, function, uuid, guid, binary, xml, component, void, or a component name.
     */
    public static boolean isOfType(Object value, String type)
    {
        // Type names match case-insensitively, and the English locale keeps lower-casing the same
        // whatever the default locale is.
        String t = type.trim().toLowerCase(Locale.ENGLISH);
        switch (t) {
            case "any":
                return true;
            case "string":
                return CFPage.IsSimpleValue(value);
            case "numeric":
            // integer and float accept whatever IsNumeric accepts; no range or fraction test is
            // made here.
            case "integer":
            case "float":
                return CFPage.IsNumeric(value);
            case "boolean":
                // Any Number counts as a boolean, and so does a string that Cast._boolean can
                // read; a non-null result decides, not its value, so "false" counts.
                return value instanceof Boolean || value instanceof Number
                        || (value instanceof String && Cast._boolean((String) value, false) != null);
            case "date":
            case "time":
                return value instanceof Date || (value instanceof String && Cast._Date((String) value, false) != null);
            case "array":
                return CFPage.IsArray(value);
            case "struct":
                return value instanceof Map;
            case "query":
                return CFPage.IsQuery(value);
            case "function":
                return value instanceof UDFMethod || value instanceof CFPageMethod;
            case "uuid":
                return value instanceof String && UUID.matcher((String) value).matches();
            case "guid":
                return value instanceof String && GUID.matcher((String) value).matches();
            case "binary":
                return value instanceof byte[];
            case "xml":
                return value instanceof org.w3c.dom.Node;
            case "component":
                return value instanceof TemplateProxy;
            case "void":
                return value == null;
            default:
                // Any other name is a component type, tested through the proxy's isInstanceOf with
                // the name as written; non-component values never match.
                return value instanceof TemplateProxy && ((TemplateProxy) value).isInstanceOf(type);
        }
    }

    // ------------------------------------------------------------------ exceptions

    /**
     * The parameter {name} to function {function} is required but was not passed in.
     */
    public static class ArgumentRequiredException extends ApplicationException
    {
        public String name;
        public String function;

        public ArgumentRequiredException(String name, String function)
        {
            this.name = name;
            this.function = function;
        }
    }

    /**
     * The {name} argument passed to the {function} function is not of type {type}.
     */
    public static class InvalidArgumentTypeException extends ApplicationException
    {
        public String name;
        public String function;
        public String type;

        public InvalidArgumentTypeException(String name, String function, String type)
        {
            this.name = name;
            this.function = function;
            this.type = type;
        }
    }

    /**
     * The value returned from the {function} function is not of type {type}.
     */
    public static class InvalidReturnTypeException extends ApplicationException
    {
        public String function;
        public String type;

        public InvalidReturnTypeException(String function, String type)
        {
            this.function = function;
            this.type = type;
        }
    }
}
