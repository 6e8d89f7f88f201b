/*
 * Turns a dotted component name into a file, and that file into a TemplateProxy instance.
 * resolveFile loads the page and hands it to build. build recurses into the EXTENDS chain so the
 * base page runs first, and every level binds into one VariableScope. checkInterfaces then walks
 * that chain through parentPage, so it must run after build has linked it. findComponent tries an
 * ordered list of folders and returns the first match. getStaticScope loads a page on its own,
 * runs only its static block and makes no instance.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.Key;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds components by name and makes instances of them. A name is a dotted path ("a.b.Comp"
 * for a/b/Comp.cfc), looked for next to the running page, under the web root, then under the
 * page's imported paths. An instance runs, from the base component to the most derived one, each
 * component's static block, accessors, functions and pseudo-constructor against one shared
 * variables scope.
 */
public final class TemplateProxyFactory
{
    private TemplateProxyFactory()
    {
    }

    public static TemplateProxy resolveName(String name, NeoPageContext pc)
    {
        return resolveFile(pc, findComponent(name, pc));
    }

    public static TemplateProxy resolveFile(NeoPageContext pc, File file)
    {
        try {
            CFComponent page = (CFComponent) TemplateClassLoader.newPage(file);
            VariableScope variables = new VariableScope();
            // The proxy and the variables scope are made before build so every page of the chain
            // gets the same two objects: page.proxy is this proxy, and all levels bind into
            // variables.
            TemplateProxy proxy = new TemplateProxy(page, componentName(file, pc), file, variables);
            build(page, file, proxy, variables, pc);
            checkInterfaces(page, file, variables, pc);
            return proxy;
        } catch (RuntimeException e) {
            // Runtime exceptions, such as ComponentNotFoundException or
            // InterfaceNotImplementedException, pass through unchanged; only checked throwables
            // are wrapped with the file name.
            throw e;
        } catch (Throwable t) {
            throw new ComponentInstantiationException(file.getName(), t);
        }
    }

    /** The static scope of the named component, its static block run. */
    static StaticScope getStaticScope(String name, NeoPageContext pc)
    {
        File file = findComponent(name, pc);
        try {
            CFComponent page = (CFComponent) TemplateClassLoader.newPage(file);
            // Unlike build, the page gets a fresh variables scope of its own and its EXTENDS is
            // not followed, so only this component's static block runs.
            NeoPageContext own = new NeoPageContext();
            own.initializeWith(page, pc, new VariableScope());
            page.initialize(own, null);
            page.runStaticBlock();
            return page.getStaticScope();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ComponentInstantiationException(file.getName(), t);
        }
    }

    /**
     * Readies page (and the pages it extends, first) as part of the instance proxy.
     */
    private static void build(CFComponent page, File file, TemplateProxy proxy, VariableScope variables, NeoPageContext pc) throws Throwable
    {
        NeoPageContext own = new NeoPageContext();
        // Each level gets its own page context, but all share the variables scope passed in, which
        // is how a derived component's functions replace a base's functions of the same name.
        own.initializeWith(page, pc, variables);
        page.initialize(own, null);
        page.proxy = proxy;
        Map meta = (Map) page.getMetadata();
        Object extendsName = meta == null ? null : meta.get("EXTENDS");
        if (extendsName != null && String.valueOf(extendsName).trim().length() > 0) {
            File parentFile = findComponent(String.valueOf(extendsName).trim(), own, file.getParentFile());
            CFComponent parent = (CFComponent) TemplateClassLoader.newPage(parentFile);
            // Recursing before this page's static block, accessors and body means the most basic
            // component runs first: for C extends B extends A, the bodies run A, B, then C.
            build(parent, parentFile, proxy, variables, pc);
            page.parentPage = parent;
            // Taken right after the base chain is built and before this page's body runs, so SUPER
            // holds only the functions the bases bound; later overrides are not seen through it.
            page.superMethods = functions(variables);
        }
        if (page.getStaticScope() != null) {
            page.runStaticBlock();
        }
        // Runs after the bases, so an accessor is skipped when a base already bound a function of
        // that name in the shared variables scope.
        addAccessors(page, meta, variables, proxy);
        // output="false": what the component's body writes goes to a body content that is dropped
        boolean silent = meta != null && meta.get("OUTPUT") != null && !Cast._boolean(meta.get("OUTPUT"), true);
        if (silent) {
            own.pushBody();
        }
        page.invoke();
        if (silent) {
            own.popBody();
        }
    }

    /**
     * Each function of the interfaces the component (or a base) implements, or they extend, is
     * defined; a default function of an interface that the component doesn't define becomes its own.
     */
    private static void checkInterfaces(CFComponent page, File component, VariableScope variables, NeoPageContext pc) throws Throwable
    {
        for (CfJspPage p = page; p != null; p = p.parentPage) {
            // Each level's IMPLEMENTS is resolved from that level's own folder, so a base in
            // another folder finds its interfaces next to itself.
            Map<String, CfJspPage> interfaces = interfaces(((Map) p.getMetadata()).get("IMPLEMENTS"), new File(p.getPagePath()).getParentFile(), pc, new LinkedHashMap<String, CfJspPage>());
            for (Map.Entry<String, CfJspPage> iface : interfaces.entrySet()) {
                VariableScope defaults = null;
                for (Object f : (Object[]) ((Map) iface.getValue().getMetadata()).get("FUNCTIONS")) {
                    String function = String.valueOf(((Map) f).get(Key.NAME));
                    // A function counts as implemented when the shared variables scope holds a
                    // UDFMethod of that name, whichever level of the chain bound it.
                    if (!(variables.get(function) instanceof UDFMethod)) {
                        if (!Cast._boolean(((Map) f).get("DEFAULT"), false)) {
                            throw new InterfaceNotImplementedException(componentName(component, pc), function, iface.getKey());
                        }
                        // The interface page is initialized, and its functions registered into a
                        // throwaway scope, at most once per interface and only when a default is
                        // first needed; the default is then registered on the most derived page.
                        if (defaults == null) {
                            defaults = new VariableScope();
                            NeoPageContext own = new NeoPageContext();
                            own.initializeWith(iface.getValue(), pc, defaults);
                            iface.getValue().initialize(own, null);
                            iface.getValue().registerUDFs();
                        }
                        page.registerUDF(function, (UDFMethod) defaults.get(function));
                    }
                }
            }
        }
    }

    /** The named interfaces (found from folder) and those they extend, by name. */
    static Map<String, CfJspPage> interfaces(Object names, File folder, NeoPageContext pc, Map<String, CfJspPage> into) throws IOException
    {
        // names is a comma list such as "IA, IB"; each entry is trimmed, and null gives no
        // interfaces.
        for (String iface : names == null ? new String[0] : String.valueOf(names).split(",")) {
            File file = findComponent(iface.trim(), pc, folder);
            CfJspPage page = TemplateClassLoader.newPage(file);
            into.put(iface.trim(), page);
            // An interface's EXTENDS is resolved from the interface's own folder and added to the
            // same map, so extended interfaces are checked like named ones; a repeated name keeps
            // its first position but takes the last page loaded.
            interfaces(((Map) page.getMetadata()).get("EXTENDS"), file.getParentFile(), pc, into);
        }
        return into;
    }

    /** The functions bound so far, as the SUPER scope of the next component's functions. */
    private static Map functions(VariableScope variables)
    {
        Struct result = new Struct();
        for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof UDFMethod) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * Property defaults go into the variables scope; with accessors="true" on the component
     * (or a property's own getter/setter="true"), each property gets getX and setX unless the
     * component defines them.
     */
    private static void addAccessors(CFComponent page, Map meta, VariableScope variables, TemplateProxy proxy) throws Throwable
    {
        Object[] properties = meta == null ? null : (Object[]) meta.get(Key.PROPERTIES);
        if (properties == null) {
            return;
        }
        boolean accessors = meta.get("ACCESSORS") != null && Cast._boolean(meta.get("ACCESSORS"), false)
                || meta.get("PERSISTENT") != null && Cast._boolean(meta.get("PERSISTENT"), false);
        String path = page.getPagePath();
        for (int i = 0; i < properties.length; i++) {
            Map property = (Map) properties[i];
            String name = String.valueOf(property.get(Key.NAME));
            String type = (String) property.get(Key.TYPE);
            Object dflt = property.get(Key.DEFAULT);
            if (dflt != null) {
                if ("$DYNAMIC_EXPR$".equals(dflt)) {
                    dflt = page.getPropertyDefault(name);
                }
                // A string default of a typed property is converted to that type; other defaults,
                // or untyped ones, are bound as they are.
                variables.bind(name, dflt instanceof String && type != null ? Cast._typedDefault(dflt, type) : dflt);
            }
            if (flag(property.get("GETTER"), accessors)) {
                // A property named age gets the key GETAGE; addAccessor looks up that same
                // upper-case key to see whether a function already exists.
                addAccessor("GET" + name.toUpperCase(), new ImplicitGetter(name, type, path), variables, proxy);
            }
            if (flag(property.get("SETTER"), accessors)) {
                addAccessor("SET" + name.toUpperCase(), new ImplicitSetter(name, type, path), variables, proxy);
            }
        }
    }

    private static boolean flag(Object value, boolean dflt)
    {
        // A missing or empty getter/setter attribute takes the component-wide setting; otherwise
        // its own boolean is used, with that setting as the fallback. Example: accessors on and
        // setter="false" gives no setter.
        return value == null || "".equals(value) ? dflt : Cast._boolean(value, dflt);
    }

    private static void addAccessor(String name, UDFMethod accessor, VariableScope variables, TemplateProxy proxy)
    {
        if (!(variables.get(name) instanceof UDFMethod)) {
            variables.bind(name, accessor);
            // The accessor goes into both the variables scope, for calls inside the component, and
            // THIS, for calls through the proxy.
            proxy.thisScope().put(name, accessor);
        }
    }

    // ------------------------------------------------------------------ finding components

    static File findComponent(String name, NeoPageContext pc)
    {
        return findComponent(name, pc, null);
    }

    private static File findComponent(String name, NeoPageContext pc, File nearDir)
    {
        // Example: "a.b.Comp" becomes a/b/Comp.cfc, written with the platform separator, and is
        // tried under each folder in turn.
        String rel = name.replace('.', File.separatorChar) + ".cfc";
        List<File> dirs = new ArrayList<File>();
        if (nearDir != null) {
            dirs.add(nearDir);
        }
        // the file of the running function first (a static function called from a page
        // resolves names next to its component), then the page's
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.getPagePath() != null) {
            dirs.add(new File(fc.getPagePath()).getParentFile());
        }
        String pagePath = currentPagePath(pc);
        if (pagePath != null) {
            dirs.add(new File(pagePath).getParentFile());
        }
        String root = webRoot(pc);
        if (root != null) {
            dirs.add(new File(root));
        }
        CfJspPage page = pc == null ? null : pc.page;
        if (page != null && page.importList != null) {
            // The folders collected so far are copied, so a package import is joined only to them
            // and not to folders added by earlier imports; this also lets dirs grow while bases is
            // iterated.
            List<File> bases = new ArrayList<File>(dirs);
            for (Object imported : page.importList) {
                String dir = String.valueOf(imported);
                if (dir.indexOf('/') < 0 && dir.indexOf('\\') < 0 && dir.indexOf('.') > 0) {
                    // a package (a.b.*) or one component (a.b.Name): its folder, found as a
                    // dotted component name is
                    String last = dir.substring(dir.lastIndexOf('.') + 1);
                    // Only the last segment of the import is matched, ignoring case, against the
                    // whole requested name: import a.b.Comp serves a lookup of "Comp" but not of
                    // "x.Comp".
                    if (last.equals("*") || last.equalsIgnoreCase(name)) {
                        for (File base : bases) {
                            dirs.add(new File(base, dir.substring(0, dir.lastIndexOf('.')).replace('.', File.separatorChar)));
                        }
                    }
                    continue;
                }
                // A path starting with / is taken under the web root; any other path is used as
                // given.
                dirs.add(root != null && dir.startsWith("/") ? new File(root, dir) : new File(dir));
            }
        }
        // The first folder holding the file wins, so earlier entries shadow later ones; a folder
        // listed twice is simply tried twice.
        for (File dir : dirs) {
            File f = new File(dir, rel);
            if (f.isFile()) {
                return f;
            }
        }
        throw new ComponentNotFoundException(name);
    }

    private static String currentPagePath(NeoPageContext pc)
    {
        CfJspPage page = pc == null ? null : pc.page;
        String path = page != null ? page.getPagePath() : null;
        if (path == null) {
            FusionContext fc = FusionContext.getCurrent();
            path = fc == null ? null : fc.getPagePath();
        }
        return path;
    }

    private static String webRoot(NeoPageContext pc)
    {
        if (pc != null && pc.getServletContext() != null) {
            // getRealPath can return null. Then no web root is searched, and componentName falls
            // back to the bare file name.
            return pc.getServletContext().getRealPath("/");
        }
        FusionContext fc = FusionContext.getCurrent();
        return fc == null || fc.getServletContext() == null ? null : fc.getServletContext().getRealPath("/");
    }

    /** The dotted name of the component's file under the web root, or its file name. */
    static String componentName(File file, NeoPageContext pc)
    {
        // The last four characters are dropped as the .cfc extension: Comp.cfc gives Comp.
        String base = file.getName().substring(0, file.getName().length() - 4);
        String root = webRoot(pc);
        if (root == null) {
            return base;
        }
        try {
            // Canonical paths let a file reached through links or .. segments still be seen under
            // the root. Example: root /www and file /www/a/b/Comp.cfc give /a/b/Comp, then
            // a.b.Comp.
            String r = new File(root).getCanonicalPath();
            String f = file.getCanonicalPath();
            if (f.startsWith(r)) {
                String rel = f.substring(r.length(), f.length() - 4);
                while (rel.startsWith(File.separator)) {
                    rel = rel.substring(1);
                }
                return rel.replace(File.separatorChar, '.');
            }
        } catch (IOException e) {
            return base;
        }
        return base;
    }

    /**
     * Could not find the component {name}. Ensure that the name is correct and that the component exists.
     */
    public static class ComponentNotFoundException extends ApplicationException
    {
        public String name;

        public ComponentNotFoundException(String name)
        {
            this.name = name;
        }
    }

    /**
     * The component {component} does not implement the function {function} of the interface {iface}.
     */
    public static class InterfaceNotImplementedException extends ApplicationException
    {
        public String component;
        public String function;
        public String iface;

        public InterfaceNotImplementedException(String component, String function, String iface)
        {
            this.component = component;
            this.function = function;
            this.iface = iface;
        }
    }

    /**
     * The component {name} could not be created.
     */
    public static class ComponentInstantiationException extends ApplicationException
    {
        public String name;

        public ComponentInstantiationException(String name, Throwable cause)
        {
            super(cause);
            this.name = name;
        }
    }
}
