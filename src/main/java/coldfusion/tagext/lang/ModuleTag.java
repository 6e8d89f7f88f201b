/*
 * Runs a CFML template as a custom tag in up to two passes around the tag's body. doStartTag finds
 * the file through findTemplate (which CustomTag overrides), builds the thisTag scope and runs the
 * start pass. doAfterBody runs the end pass and writes the output, and doEndTag runs that pass
 * itself when doAfterBody hasn't. For each pass, runTemplate swaps in a variables scope owned by
 * the tag instance, restores the caller's scope and page afterwards, and returns the method of the
 * cfexit that ended the pass.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.VariableScope;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyTag;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * cfmodule: runs a CFML template as a custom tag. The template runs with a variables scope of its
 * own holding attributes (the tag's attributes), caller (the calling page's variables) and thisTag
 * (executionMode, hasEndTag, generatedContent). With an end tag it runs twice: in start mode before
 * the body and in end mode after it, when generatedContent holds the body's output; what
 * generatedContent holds then is written to the page, followed by what the end run wrote.
 */
public class ModuleTag extends GenericTag implements BodyTag
{
    protected String template;
    protected String name;
    protected Map attributecollection;
    protected ThistagScope thisTag;
    private File templateFile;
    /**
     * This is true once the start pass left with exitTag or an end pass has run; doEndTag checks
     * it so the end pass is not run a second time.
     */
    private boolean ended;
    /**
     * Null until the first runTemplate call and kept until release, so every pass of one tag use
     * sees the same variables.
     */
    private VariableScope tagScope;

    public void setTemplate(String template)
    {
        this.template = template;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAttributecollection(Map attrs)
    {
        this.attributecollection = attrs;
    }

    public String getTagPublicName()
    {
        return "cfmodule";
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        templateFile = findTemplate();
        thisTag = new ThistagScope();
        thisTag.setHasEndTag(hasEndTag ? "YES" : "NO");
        thisTag.setExecutionMode("start");
        // Only exitTag ends the tag here; with exitTemplate, or with no cfexit, the body goes on
        // when there is an end tag.
        ended = "exittag".equalsIgnoreCase(runTemplate());
        return hasEndTag && !ended ? EVAL_BODY_BUFFERED : SKIP_BODY;
    }

    /**
     * After the body: the template runs in end mode; what generatedContent holds then, and after
     * it what the template wrote, is written to the page. When the template leaves with cfexit
     * method="loop", the body and the template run again.
     */
    public int doAfterBody() throws JspException
    {
        try {
            if (bodyContent != null) {
                thisTag.setBodyContent(bodyContent);
                // bodyContent is emptied after it is handed to thisTag, so from here on it
                // collects only what the end pass writes.
                bodyContent.clearBody();
            }
            thisTag.setExecutionMode("end");
            boolean loop = "loop".equalsIgnoreCase(runTemplate());
            // what the body and the end run wrote is the tag's output: enablecfoutputonly keeps it
            if (out instanceof CFOutput)
                ((CFOutput) out).cfoutput(true);
            // generatedcontent is read after the end pass, so whatever the template left in
            // thisTag.generatedContent is what gets written.
            out.write(String.valueOf(thisTag.get("generatedcontent")));
            if (bodyContent != null) {
                out.write(bodyContent.getString());
                bodyContent.clearBody();
            }
            if (out instanceof CFOutput)
                ((CFOutput) out).cfoutput(false);
            ended = true;
            // EVAL_BODY_AGAIN makes the container run the body again and then call this method
            // again, which includes a new end pass.
            return loop ? EVAL_BODY_AGAIN : SKIP_BODY;
        } catch (IOException e) {
            throw new JspException(e);
        }
    }

    public int doEndTag() throws JspException
    {
        // This covers a use where the container skipped the body methods, so doAfterBody never
        // ran; ended prevents a second end pass after doAfterBody has run.
        if (hasEndTag && !ended)
            doAfterBody();
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * The template file: template is a path relative to the calling page's folder (or, starting
     * with /, to the web root); name is a dotted name (a.b is a/b.cfm) looked for under the
     * calling page's folder and then the web root's CustomTags folder.
     */
    protected File findTemplate()
    {
        File pageDir = callingPageDir();
        if (template != null) {
            // Unlike in IncludeTag, only / marks a web-root path here; realPath gives null when
            // the servlet context can't map the path.
            File f = template.startsWith("/") ? realPath(template) : new File(pageDir, template);
            if (f == null || !f.isFile())
                throw new TemplateNotFoundException(template);
            return canonical(f);
        }
        if (name == null)
            throw new TemplateNotFoundException("");
        return findByName(name.replace('.', '/') + ".cfm");
    }

    /**
     * A custom tag file looked for in the calling page's folder, then in the application's custom
     * tag paths (this.customTagPaths, a comma-separated list of folders), then under the web
     * root's CustomTags folder.
     */
    protected File findByName(String relative)
    {
        File f = anyCase(callingPageDir(), relative);
        coldfusion.runtime.ApplicationScope app = coldfusion.runtime.ApplicationScopeTracker.getApplicationScope(getfContext().getApplicationName());
        String paths = app == null ? null : app.getApplicationCustomTagPaths();
        // Folders are tried in list order, and the search stops at the first folder that holds the
        // file; blank entries, as in "a,,b", are skipped.
        for (int i = 0; !f.isFile() && paths != null && i < paths.split(",").length; i++) {
            if (paths.split(",")[i].trim().length() > 0)
                f = anyCase(new File(paths.split(",")[i].trim()), relative);
        }
        if (!f.isFile()) {
            File root = realPath("/CustomTags");
            f = root == null ? null : anyCase(root, relative);
        }
        if (f == null || !f.isFile())
            throw new TemplateNotFoundException(relative);
        return canonical(f);
    }

    /**
     * The file at the relative path (a/b.cfm) under dir, each of its names matched without case
     * as custom tag names are (cf_GREET is greet.cfm).
     */
    protected static File anyCase(File dir, String relative)
    {
        File f = dir;
        for (String part : relative.split("/")) {
            File exact = new File(f, part);
            // The folder is listed only when the exact name is missing. A missing folder lists as
            // null and the exact name is kept, so the later isFile check fails.
            String[] names = exact.exists() ? null : f.list();
            for (int i = 0; names != null && i < names.length; i++) {
                // When there are several case variants, such as Greet.cfm and GREET.cfm, the last
                // one listed wins.
                if (names[i].equalsIgnoreCase(part))
                    exact = new File(f, names[i]);
            }
            f = exact;
        }
        return f;
    }

    protected File realPath(String path)
    {
        String real = pageContext.getServletContext().getRealPath(path);
        return real == null ? null : new File(real);
    }

    private static File canonical(File f)
    {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /**
     * Runs the template once in the current mode, in the variables scope of this tag instance
     * (made on the start run, kept for the end run); returns the method of the cfexit that left
     * it, or null.
     */
    protected String runTemplate() throws JspException
    {
        NeoPageContext pc = (NeoPageContext) pageContext;
        VariableScope callerScope = pc.getVariableScope();
        Object callerPage = pc.getPage();
        // The attributes are copied into a new Struct only on the first pass, so changes made to
        // the attributecollection map after that are not seen.
        if (tagScope == null) {
            tagScope = new VariableScope();
            Struct attributes = new Struct();
            if (attributecollection != null) {
                for (Iterator i = attributecollection.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    attributes.put(e.getKey(), e.getValue());
                }
            }
            tagScope.put("ATTRIBUTES", attributes);
            // The caller's current variables scope object is stored itself, so writes to caller in
            // the template land in the calling page's variables.
            tagScope.put("CALLER", callerScope);
            tagScope.put("THISTAG", thisTag);
        }
        pc.setVariableScope(tagScope);
        try {
            runPage(templateFile);
            return null;
        } catch (ExitTag.ExitException e) {
            return e.method;
        } finally {
            // This runs even when the template throws, so the calling page always resumes with its
            // own scope and page object.
            pc.setVariableScope(callerScope);
            if (callerPage instanceof CfJspPage)
                pc.setPage((CfJspPage) callerPage);
        }
    }

    public void release()
    {
        template = null;
        name = null;
        attributecollection = null;
        thisTag = null;
        templateFile = null;
        ended = false;
        tagScope = null;
        super.release();
    }

    /**
     * The custom tag template {template} was not found.
     */
    public static class TemplateNotFoundException extends ApplicationException
    {
        public String template;

        public TemplateNotFoundException(String template)
        {
            this.template = template;
        }
    }
}
