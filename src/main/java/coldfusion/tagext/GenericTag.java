/*
 * Supplies the state and hooks shared by every CFML tag handler. setPageContext caches the page's
 * writer and request. onTagStart and onTagEnd surround a tag's work with request-monitor events
 * and the sandbox permission check, and release resets the per-use fields so the handler can be
 * reused. Attributes from an attributecollection are applied by reflection through the handler's
 * own setters; names first recorded with _setExplicitAttrInAttrColl are skipped, so they are not
 * overwritten. Helpers find the calling page's folder and run another page in the current page
 * context.
 */
package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the CFML tag handlers. It keeps the page's writer and request, whether the tag was
 * written with an end tag, the function name it was called by from script, and the attributes
 * given one by one, which win over those of an attributecollection. A tag that needs a sandbox
 * permission names it in getPermission, and onTagStart checks it.
 */
public class GenericTag extends TagSupport
{
    protected JspWriter out;
    protected ServletRequest request;
    protected BodyContent bodyContent;
    protected String calledName;
    protected boolean hasEndTag;
    protected boolean isStatic;
    /**
     * Names given one by one next to an attributecollection. The map is created on first use and
     * dropped when the tag ends or is released.
     */
    private Map explicitAttributes;

    public void setPageContext(PageContext pc)
    {
        super.setPageContext(pc);
        // A null page context clears the cached writer and request instead of throwing.
        this.out = pc == null ? null : pc.getOut();
        this.request = pc == null ? null : pc.getRequest();
    }

    /**
     * The body's writer, for tags that collect their body (BodyTag).
     */
    public void setBodyContent(BodyContent bodyContent)
    {
        this.bodyContent = bodyContent;
    }

    public BodyContent getBodyContent()
    {
        return bodyContent;
    }

    public void doInitBody()
    {
    }

    public void hasEndTag(boolean b)
    {
        this.hasEndTag = b;
    }

    public boolean hasEndTag()
    {
        return hasEndTag;
    }

    /**
     * The name of the script function (such as throw) that this tag was called as.
     */
    public void setCalledName(String name)
    {
        this.calledName = name;
    }

    public String getCalledName()
    {
        return calledName;
    }

    /**
     * The tag runs in a component's static block.
     */
    public void markStatic()
    {
        this.isStatic = true;
    }

    /**
     * The tag's name as pages write it: "cf" and the handler's class name without "Tag", so
     * OutputTag is cfoutput.
     */
    public String getTagPublicName()
    {
        // ChartSeriesTag gives cfchartseries. A name without the suffix is only lower-cased, so
        // QueryLoop would give cfqueryloop, which is why QueryLoop overrides this method.
        String name = getClass().getSimpleName();
        if (name.endsWith("Tag"))
            name = name.substring(0, name.length() - 3);
        return "cf" + name.toLowerCase();
    }

    public FusionContext getfContext()
    {
        // The page context's own fusion context is preferred. The thread's current one is used for
        // other page contexts, or when the page context has none.
        if (pageContext instanceof NeoPageContext && ((NeoPageContext) pageContext).getFusionContext() != null)
            return ((NeoPageContext) pageContext).getFusionContext();
        return FusionContext.getCurrent();
    }

    /**
     * The folder of the page this tag is written in.
     */
    protected File callingPageDir()
    {
        Object page = pageContext.getPage();
        // Outside a compiled CFML page the fusion context's page path is used. getParentFile
        // returns null for a path with no folder part.
        String path = page instanceof CfJspPage ? ((CfJspPage) page).getPagePath() : getfContext().getPagePath();
        return new File(path).getParentFile();
    }

    /**
     * Runs the page of file here, in the page context as it stands (its variables scope and
     * output); errors that aren't runtime or JSP exceptions come out as a JspException.
     */
    protected void runPage(File file) throws JspException
    {
        try {
            CfJspPage page = TemplateClassLoader.newPage(file);
            // The new page shares this page context and gets this tag as its parent before invoke
            // runs it.
            page.initialize((NeoPageContext) pageContext, this);
            try {
                page.invoke();
            } finally {
                // Tags the page used are released whether or not invoke throws.
                page.releaseTags(false);
            }
        } catch (RuntimeException | JspException e) {
            // Runtime and JSP exceptions pass through unchanged; only checked exceptions and
            // Errors are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new JspException(t);
        }
    }

    /**
     * The sandbox permission this tag needs, or null when it needs none.
     */
    protected Permission getPermission()
    {
        return null;
    }

    /**
     * Runs first in doStartTag: with sandbox security on, the tag's permission is checked.
     */
    protected void onTagStart()
    {
        // The monitor event fires before the permission check, so a refused tag is still reported
        // as started.
        coldfusion.monitor.event.RequestMonitorEventProcessor.onTagStart(this);
        Permission p = getPermission();
        if (p == null)
            return;
        SecurityService security = ServiceFactory.getSecurityService();
        // The check runs only when the service exists and both JVM and sandbox security are on;
        // whatever checkPermission throws leaves doStartTag.
        if (security != null && security.isJvmSecurityEnabled() && security.isSandboxSecurityEnabled())
            security.checkPermission(p);
    }

    /**
     * Runs last when the tag ends; the tag's attributes given one by one are forgotten.
     */
    protected void onTagEnd()
    {
        coldfusion.monitor.event.RequestMonitorEventProcessor.onTagEnd(this);
        // Clearing the map here stops one use's explicit attributes from hiding collection entries
        // on the handler's next use.
        explicitAttributes = null;
    }

    /**
     * Ends the tag like onTagEnd, reporting the given attributes to request monitoring.
     */
    protected void onTagEnd(java.util.List<coldfusion.monitor.beans.TagAttribute> attributes)
    {
        coldfusion.monitor.event.RequestMonitorEventProcessor.onTagEnd(this, attributes);
        explicitAttributes = null;
    }

    /**
     * The attributes to report to monitoring: names.get(i) with values.get(i).
     */
    protected java.util.List<coldfusion.monitor.beans.TagAttribute> captureAttributes(java.util.List<String> names, java.util.List<?> values)
    {
        java.util.List<coldfusion.monitor.beans.TagAttribute> l = new java.util.ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            l.add(new coldfusion.monitor.beans.TagAttribute(names.get(i), i < values.size() ? values.get(i) : null));
        return l;
    }

    /** Upper case in the default locale; null and "" stay as they are. */
    protected String convertUpperCase(String s)
    {
        return s == null || s.isEmpty() ? s : s.toUpperCase();
    }

    /**
     * An attribute given on its own next to an attributecollection; it wins over the same name
     * in the collection.
     */
    public void _setExplicitAttrInAttrColl(String name, Object value)
    {
        // The map is created only for the first explicit attribute; a second call with the same
        // name replaces the value.
        if (explicitAttributes == null)
            explicitAttributes = new FastHashtable();
        explicitAttributes.put(name, value);
    }

    /**
     * Applies the entries of an attributecollection through the tag's setters (set + name, in any
     * case). Names given on their own are skipped. With validate, a name the tag has no setter
     * for is an error; otherwise it is ignored.
     */
    public void _setArguments(String attrName, Object value, boolean validate)
    {
        Map attrs = Cast._Map(value);
        for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = String.valueOf(e.getKey());
            if (explicitAttributes != null && explicitAttributes.containsKey(name))
                continue;
            // Any public one-argument method named set plus the key, ignoring case, is used: the
            // key maxrows finds setMaxRows.
            Method setter = findSetter(name);
            if (setter == null) {
                if (validate)
                    throw new UnknownAttributeException(getTagPublicName(), name);
                continue;
            }
            try {
                // Cast._cast converts the value to the setter's declared parameter type before the
                // call.
                setter.invoke(this, Cast._cast(e.getValue(), setter.getParameterTypes()[0]));
            } catch (InvocationTargetException ex) {
                // An exception thrown by the setter itself is unwrapped, so a runtime exception
                // reaches the page as it was thrown; a checked one is wrapped in RuntimeException.
                Throwable t = ex.getTargetException();
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private Method findSetter(String name)
    {
        String setter = "set" + name;
        // getMethods returns public methods, inherited ones included, in no fixed order; when
        // several one-argument methods match, the first one returned is used.
        for (Method m : getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(setter))
                return m;
        }
        return null;
    }

    public void release()
    {
        calledName = null;
        hasEndTag = false;
        isStatic = false;
        explicitAttributes = null;
        bodyContent = null;
        // The per-use fields go back to their defaults before TagSupport.release, so the next use
        // of the handler starts fresh.
        super.release();
    }

    /**
     * The attribute {attribute} is not an attribute of the tag {tagName}.
     */
    public static class UnknownAttributeException extends ApplicationException
    {
        public String tagName;
        public String attribute;

        public UnknownAttributeException(String tagName, String attribute)
        {
            this.tagName = tagName;
            this.attribute = attribute;
        }
    }
}
