/*
 * Keeps, for each request, the set of ajax script paths already written to the page, and writes a
 * script element for each new one. getInstance stores the assembler as a request attribute under
 * the class name, so all tags in one request share it unless a caller asks for a fresh one.
 */
package coldfusion.tagext.html.ajax;

import jakarta.servlet.jsp.PageContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The script imports of a page's HTML, one assembler per request: each script of the server's
 * ajax package (under /CFIDE/scripts/ajax) is written into the page once, as a script element,
 * the first time a tag imports it.
 */
public class HtmlAssembler
{
    static final String ATTRIBUTE = HtmlAssembler.class.getName();
    static final String SCRIPT_ROOT = "/CFIDE/scripts/ajax";

    private final PageContext pageContext;
    /**
     * The paths written so far, in insertion order. A path is added before it is written, so a
     * failed write still counts as imported.
     */
    private final Set<String> imported = new LinkedHashSet<>();

    private HtmlAssembler(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /**
     * The assembler of the page's request; with fresh, a new one that has imported nothing yet.
     */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean fresh)
    {
        Object a = pageContext.getRequest().getAttribute(ATTRIBUTE);
        if (fresh || !(a instanceof HtmlAssembler)) {
            a = new HtmlAssembler(pageContext);
            pageContext.getRequest().setAttribute(ATTRIBUTE, a);
        }
        return (HtmlAssembler) a;
    }

    /** Writes the script element of a script of the ajax package, unless the page has it already. */
    public void importJS(String path)
    {
        if (!imported.add(path)) {
            return;
        }
        try {
            // The path is appended to the root as it is given, so it must start with a slash:
            // /x.js gives /CFIDE/scripts/ajax/x.js.
            pageContext.getOut().write("<script type=\"text/javascript\" src=\"" + SCRIPT_ROOT + path + "\"></script>");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
