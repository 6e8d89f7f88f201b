package coldfusion.runtime;

import java.io.File;
import java.util.AbstractMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An instance of a component. As a struct it is the component's THIS scope: its public data and
 * its public and remote functions. It keeps the component's variables scope and the component
 * page whose context its functions run in.
 */
public class TemplateProxy extends AbstractMap
{
    /** the page of the component (the most derived one when it extends others) */
    public CFComponent page;
    private final Struct thisScope = new Struct();
    private final VariableScope variables;
    private final String name;
    private final File file;

    TemplateProxy(CFComponent page, String name, File file, VariableScope variables)
    {
        this.page = page;
        this.name = name;
        this.file = file;
        this.variables = variables;
    }

    Struct thisScope()
    {
        return thisScope;
    }

    public VariableScope getVariableScope()
    {
        return variables;
    }

    /** The dotted name the component was created by, as a path from the web root. */
    public String getCfcFullyQualifiedName()
    {
        return name;
    }

    public File getFile()
    {
        return file;
    }

    public Object getMetadata()
    {
        return metadata(page, name);
    }

    /**
     * The metadata of a component page with its full name, path and type, and with what it
     * extends as the metadata of that component.
     */
    private static Object metadata(CfJspPage p, String fullName)
    {
        Object md = p.getMetadata();
        if (!(md instanceof Map)) {
            return md;
        }
        AttributeCollection copy = new AttributeCollection();
        copy.putAll((Map) md);
        copy.put("FULLNAME", fullName != null ? fullName : String.valueOf(copy.get("NAME")));
        copy.put("PATH", p.getPagePath());
        copy.put("TYPE", "component");
        if (p.parentPage != null) {
            copy.put("EXTENDS", metadata(p.parentPage, TemplateProxyFactory.componentName(new File(p.parentPage.getPagePath()), p.pageContext)));
        }
        return copy;
    }

    public Object getRuntimeMetadata()
    {
        return page.getMetadata();
    }

    public String toString()
    {
        return "component " + name;
    }

    /**
     * A function of the component by name: a public one, or with includePrivate any of its
     * functions; null when there is none.
     */
    public UDFMethod resolveMethod(String methodName, boolean includePrivate)
    {
        Object f = thisScope.get(methodName);
        if (!(f instanceof UDFMethod) && includePrivate) {
            f = variables.get(methodName);
        }
        return f instanceof UDFMethod ? (UDFMethod) f : null;
    }

    public Object invoke(String method, Object[] args, NeoPageContext pc) throws Throwable
    {
        UDFMethod udf = find(method, pc);
        if (udf == null) {
            return missingMethod(method, new ArgumentCollection(numberNames(args.length), args), pc);
        }
        return udf.invoke(this, method, page, args);
    }

    public Object invoke(String method, Map namedArgs, NeoPageContext pc) throws Throwable
    {
        UDFMethod udf = find(method, pc);
        if (udf == null) {
            // an argumentCollection gives its arguments, as it does to a function's call
            Struct args = new Struct();
            Object collection = namedArgs.get("ARGUMENTCOLLECTION");
            if (collection instanceof Map) {
                args.putAll((Map) collection);
            } else if (collection instanceof List) {
                for (int i = 0; i < ((List) collection).size(); i++) {
                    args.put(String.valueOf(i + 1), ((List) collection).get(i));
                }
            }
            args.putAll(namedArgs);
            if (collection instanceof Map || collection instanceof List) {
                args.remove("ARGUMENTCOLLECTION");
            }
            return missingMethod(method, args, pc);
        }
        return udf.invoke(this, method, page, namedArgs);
    }

    /**
     * Private functions are found only from code of the component itself, package ones also
     * from code in the component's folder.
     */
    private UDFMethod find(String method, NeoPageContext pc)
    {
        UDFMethod udf = resolveMethod(method, pc != null && pc.getVariableScope() == variables);
        Object f = udf == null ? variables.get(method) : null;
        if (f instanceof UDFMethod && ((UDFMethod) f).getAccess() == UDFMethod.ACCESS_PACKAGE && file != null) {
            String caller = coldfusion.filter.FusionContext.getCurrent().getPagePath();
            udf = caller != null && file.getParentFile().equals(new File(caller).getParentFile()) ? (UDFMethod) f : null;
        }
        return udf;
    }

    private Object missingMethod(String method, Map args, NeoPageContext pc) throws Throwable
    {
        UDFMethod handler = resolveMethod("onMissingMethod", true);
        if (handler == null) {
            throw new MethodNotFoundException(method, name);
        }
        return handler.invoke(this, "onMissingMethod", page, new Object[] { method, args });
    }

    private static Object[] numberNames(int n)
    {
        Object[] names = new Object[n];
        for (int i = 0; i < n; i++) {
            names[i] = String.valueOf(i + 1);
        }
        return names;
    }

    /**
     * new / createObject: calls init with the arguments when the component has one; the result
     * is init's return value, or this instance when init returns nothing.
     */
    public Object construct(Object[] args, Map namedArgs) throws Throwable
    {
        UDFMethod init = resolveMethod("init", true);
        if (init == null) {
            return this;
        }
        Object result = namedArgs != null ? init.invoke(this, "init", page, namedArgs)
                : init.invoke(this, "init", page, args == null ? new Object[0] : args);
        return result != null ? result : this;
    }

    /**
     * Whether the component is, extends or implements the named type (a dotted name or its last
     * part, in any case).
     */
    public boolean isInstanceOf(String type)
    {
        for (CfJspPage p = page; p != null; p = p.parentPage) {
            Object md = p.getMetadata();
            if (md instanceof Map) {
                Map meta = (Map) md;
                if (sameType(type, String.valueOf(meta.get("NAME"))) || implementsType(p, meta.get("IMPLEMENTS"), type)) {
                    return true;
                }
            }
        }
        return sameType(type, name);
    }

    /** The page implements the type, or an interface that extends it. */
    private static boolean implementsType(CfJspPage page, Object implementsList, String type)
    {
        try {
            for (String name : TemplateProxyFactory.interfaces(implementsList, new File(page.getPagePath()).getParentFile(), null,
                    new java.util.LinkedHashMap<String, CfJspPage>()).keySet()) {
                if (sameType(type, name)) {
                    return true;
                }
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    private static boolean sameType(String type, String candidate)
    {
        if (candidate == null) {
            return false;
        }
        String t = type.toLowerCase(Locale.ENGLISH);
        String c = candidate.toLowerCase(Locale.ENGLISH);
        return c.equals(t) || c.endsWith("." + t) || t.endsWith("." + c);
    }

    /**
     * A copy with copies of the data in its THIS and variables scopes; functions are shared, and
     * run on a copy of the component page bound to the copy's variables.
     */
    public Object duplicate(IdentityHashMap refCache) throws IllegalAccessException
    {
        VariableScope vars = new VariableScope();
        CFComponent copyPage = (CFComponent) page._clone();
        NeoPageContext own = new NeoPageContext();
        own.initializeWith(copyPage, page.pageContext, vars);
        copyPage.initialize(own, null);
        copyPage.bindPageVariables(vars, null);
        TemplateProxy copy = new TemplateProxy(copyPage, name, file, vars);
        copyPage.proxy = copy;
        refCache.put(this, copy);
        for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            vars.put(e.getKey(), e.getValue() instanceof Invokable ? e.getValue() : ObjectDuplicator.duplicate(e.getValue(), refCache));
        }
        for (Iterator it = thisScope.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            copy.thisScope.put(e.getKey(), e.getValue() instanceof Invokable ? e.getValue() : ObjectDuplicator.duplicate(e.getValue(), refCache));
        }
        return copy;
    }

    // THIS scope as a map

    public Object get(Object key)
    {
        return thisScope.get(key);
    }

    public boolean containsKey(Object key)
    {
        return thisScope.containsKey(key);
    }

    public Object put(Object key, Object value)
    {
        return thisScope.put(key, value);
    }

    public Object remove(Object key)
    {
        return thisScope.remove(key);
    }

    public Set entrySet()
    {
        return thisScope.entrySet();
    }

    /**
     * The method {method} was not found in component {component}. Ensure that the method is defined, and that it is spelled correctly.
     */
    public static class MethodNotFoundException extends ApplicationException
    {
        public String method;
        public String component;

        public MethodNotFoundException(String method, String component)
        {
            this.method = method;
            this.component = component;
        }
    }
}
