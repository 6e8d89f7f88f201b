/*
 * Presents the page-scope attributes of a JSP PageContext as a CFML scope whose names ignore case.
 * Every operation first scans the current attribute names for a match that ignores case. As a
 * result an existing attribute keeps its stored spelling, while a new one takes the spelling it
 * was given.
 */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

import java.util.Collections;
import java.util.Iterator;

/**
 * The attributes of a JSP page context's page scope, seen as a struct.
 */
public class PageScope extends Scope
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized scope has a null page context.
     */
    private final transient PageContext pageContext;

    public PageScope(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    private String attributeName(String name)
    {
        // A linear scan on every access; when several names differ only by case, the first one
        // enumerated wins.
        for (Iterator it = getNames(); it.hasNext();) {
            String n = (String) it.next();
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    protected Object resolveName(String name)
    {
        String n = attributeName(name);
        return n == null ? null : pageContext.getAttribute(n, PageContext.PAGE_SCOPE);
    }

    protected boolean containsName(String name)
    {
        return attributeName(name) != null;
    }

    protected void bindName(String name, Object value)
    {
        String n = attributeName(name);
        // Overwrites the attribute under its existing spelling if there is one, and otherwise
        // stores it under the name as given.
        pageContext.setAttribute(n == null ? name : n, value, PageContext.PAGE_SCOPE);
    }

    protected void unbindName(String name)
    {
        String n = attributeName(name);
        // An unknown name is ignored and nothing is removed.
        if (n != null) {
            pageContext.removeAttribute(n, PageContext.PAGE_SCOPE);
        }
    }

    protected Iterator getNames()
    {
        // Collections.list copies the enumeration into a list, so the iterator is a snapshot that
        // later attribute changes do not affect.
        return Collections.list(pageContext.getAttributeNamesInScope(PageContext.PAGE_SCOPE)).iterator();
    }
}
