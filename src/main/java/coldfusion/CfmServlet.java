/*
 * Runs each HTTP request as a CFML page or remote component call. init installs the page
 * translator once. service resolves the request path to a canonical file and rejects pages it
 * cannot serve. It then binds a fresh FusionContext to the thread, opens the request-monitoring
 * record, and runs the chain ExceptionFilter, then ApplicationFilter, then an inline runner that
 * either loads the page or calls invokeRemote. The finally block always closes monitoring,
 * releases the page context and restores the thread's earlier context, so a pooled thread carries
 * no request state into its next request.
 */
package coldfusion;

import coldfusion.compiler.NeoTranslator;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspWriter;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The CFML servlet: it runs the requested .cfm page or .cfc component (component.cfc?method=name
 * calls a remote function) and sends the page's output. The compiler translates a page into classes (saved under its output directory) the first
 * time it is requested and again whenever its source changes; each request gets a FusionContext
 * and a NeoPageContext of its own and runs through the ExceptionFilter, which answers an error
 * the page does not catch.
 */
public class CfmServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Runs once before any request, so the translator is in place when TemplateClassLoader.newPage
     * first compiles a page in service. An IOException while building it aborts startup as a
     * ServletException.
     */
    public void init() throws ServletException
    {
        try {
            TemplateClassLoader.setTranslator(new NeoTranslator(getServletContext()));
            // the web services module (cfinvoke webservice=) is there when Apache CXF is
            if (coldfusion.server.ServiceFactory.getXmlRpcService(false) == null) {
                try {
                    // The module is loaded by name, so the servlet still starts without its
                    // classes. LinkageError also covers a class that is present but whose own
                    // dependencies are absent; either way only a log line is written.
                    coldfusion.server.ServiceFactory.setXmlRpcService((coldfusion.server.XmlRpcService)
                            Class.forName("coldfusion.xml.rpc.XmlRpcServiceImpl").getConstructor().newInstance());
                } catch (ReflectiveOperationException | LinkageError notInstalled) {
                    getServletContext().log("web services module not installed: " + notInstalled);
                }
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    protected void service(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Servlet path plus path info gives the context-relative path: "/app/index.cfm" with null
        // path info stays "/app/index.cfm", and servlet path "/x" with path info "/y.cfm" gives
        // "/x/y.cfm".
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String real = getServletContext().getRealPath(path);
        // getRealPath may give null for a path the container cannot map. Joining the path onto the
        // root's real path still finds the file whenever the root itself maps to a directory.
        if (real == null && getServletContext().getRealPath("/") != null)
            real = new File(getServletContext().getRealPath("/"), path).getPath();
        // Neither lookup produced a file-system path, for example when the web root has no real
        // directory, so the page cannot exist.
        if (real == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        // The canonical form resolves ".." segments and links, so the path handed to the context
        // and to the class loader is in one normal form.
        final File page = new File(real).getCanonicalFile();
        // a missing page is answered by its application's onMissingTemplate, else with 404
        boolean missing = !page.isFile();
        // The lookup starts at the page's directory and is given the canonical web root. A missing
        // page is passed on, with missing true, only when an Application.cfc is found for it.
        if (missing && coldfusion.filter.ApplicationFilter.findApplicationFile(page.getParentFile(),
                new File(getServletContext().getRealPath("/")).getCanonicalFile(), "Application.cfc") == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }
        FusionContext fc = new FusionContext();
        // setCurrent returns the context already bound to the thread; the finally block puts it
        // back.
        FusionContext previous = FusionContext.setCurrent(fc);
        final NeoPageContext pc = new NeoPageContext();
        try {
            fc.setServletObjects(this, request, response);
            fc.setPagePath(page.getPath());
            fc.SymTab_initForRequest(true);
            response.setContentType("text/html;charset=UTF-8");
            // With an unbounded buffer the page's whole output is held until the explicit flush
            // after the chain, so headers and status can still change anywhere in the page.
            pc.initialize(this, request, response, null, true, JspWriter.UNBOUNDED_BUFFER, true);
            // request monitoring: the record starts here, with the request scope whose memory it may track
            coldfusion.monitor.event.RequestMonitorEventProcessor.onRequestStart();
            // A record exists only when onRequestStart created one; the request scope is attached
            // to it only then.
            if (coldfusion.monitor.util.RequestMonitorData.getCurrent() != null) {
                coldfusion.runtime.RequestScope requestScope = (coldfusion.runtime.RequestScope) fc.hiddenScope.get("REQUEST");
                // onRequestInit keeps the tracker only when this request's memory is profiled
                requestScope.setMemoryTrackerProxy(new coldfusion.monitor.memory.MemoryTrackerProxy(5));
                coldfusion.monitor.util.RequestMonitorData.getCurrent().setRequestScope(requestScope);
            }
            // Any .cfc name, whatever its case, is reported as "CFC"; everything else, including a
            // missing page, as "CFM".
            coldfusion.monitor.event.RequestMonitorEventProcessor.onRequestInit(page.getName().toLowerCase().endsWith(".cfc") ? "CFC" : "CFM");
            // Built with no next filter, so it is the innermost step of the chain. A .cfc request
            // with a method parameter goes to invokeRemote; any other request, including a .cfc
            // without method, loads the page class from the file.
            FusionFilter runPage = new FusionFilter(null) {
                public void invoke(FusionContext context) throws Throwable
                {
                    String method = request.getParameter("method");
                    if (method != null && page.getName().toLowerCase().endsWith(".cfc")) {
                        invokeRemote(page, method, context, pc);
                        return;
                    }
                    CfJspPage p = TemplateClassLoader.newPage(page);
                    p.initialize(pc, null);
                    try {
                        p.invoke();
                    } finally {
                        // Tag handlers are released even when the page throws, before the
                        // exception reaches the filters.
                        p.releaseTags(false);
                    }
                }
            };
            // ExceptionFilter is outermost, so errors raised by application events in
            // ApplicationFilter reach it as well as errors from the page.
            new ExceptionFilter(new coldfusion.filter.ApplicationFilter(runPage, path, missing)).invoke(fc);
            // Flushed only when the chain returns normally, so output written by the exception
            // handling is sent too; a Throwable escaping the chain skips this flush.
            pc.getCFOutput().flush();
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServletException(t);
        } finally {
            // The status is read after the page and its error handling ran, so monitoring records
            // the final response code.
            if (coldfusion.monitor.util.RequestMonitorData.getCurrent() != null)
                coldfusion.monitor.util.RequestMonitorData.getCurrent().setResponseCode(response.getStatus());
            coldfusion.monitor.event.RequestMonitorEventProcessor.onRequestComplete();
            coldfusion.monitor.event.RequestMonitorEventProcessor.onRequestEnd();
            pc.release();
            FusionContext.setCurrent(previous);
            // Clears the translator's per-thread file-check state so a pooled thread does not
            // reuse it for its next request.
            NeoTranslator.removeFileCheckThreadLocal();
        }
    }

    /**
     * A request for component.cfc?method=name calls that remote function of a new instance of the
     * component, with the URL and form fields (but method and returnformat) as its named
     * arguments, and writes the result: as JSON when the returnformat field, else the function's
     * returnFormat, is json, or when neither is given and the result is not a simple value.
     */
    private static void invokeRemote(File file, String method, FusionContext context, NeoPageContext pc) throws Throwable
    {
        TemplateProxy cfc = TemplateProxyFactory.resolveFile(pc, file);
        UDFMethod udf = cfc.resolveMethod(method, false);
        // Only remote functions may be called this way. A public or private function and an
        // unknown name give the same MethodNotFoundException.
        if (udf == null || udf.getAccess() != UDFMethod.ACCESS_REMOTE)
            throw new TemplateProxy.MethodNotFoundException(method, cfc.getCfcFullyQualifiedName());
        Struct args = new Struct();
        args.putAll((Map) context.hiddenScope.get("URL"));
        // Form fields go in after URL fields, so a name in both takes the form value: ?a=1 posted
        // with a=2 passes a=2.
        args.putAll((Map) context.hiddenScope.get("FORM"));
        // The dispatch parameter itself is never passed to the function as an argument.
        args.remove("method");
        // A returnformat request field wins over the function's RETURNFORMAT metadata and is
        // removed so it is not an argument either.
        Object format = args.containsKey("returnformat") ? args.remove("returnformat") : ((Map) udf.getMetadata()).get("RETURNFORMAT");
        coldfusion.monitor.event.RequestMonitorEventProcessor.setRequestFunctionName(udf.getName());
        Object result = cfc.invoke(method, args, pc);
        // Format "JSON" in any case gives JSON. A null format with a struct result gives JSON.
        // Format "plain" with a struct goes through Cast._String. A null result writes nothing.
        if (result != null && ("json".equalsIgnoreCase(String.valueOf(format)) || format == null && !coldfusion.runtime.CFPage.IsSimpleValue(result))) {
            pc.getResponse().setContentType("application/json;charset=UTF-8");
            pc.getOut().write(coldfusion.runtime.JSONUtils.serializeJSON(result));
        } else if (result != null)
            pc.getOut().write(Cast._String(result));
    }
}
