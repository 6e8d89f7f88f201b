/*
 * Adapts the JSP PageContext API to the CFML runtime. Attribute calls resolve through the function
 * local scope, its ARGUMENTS, the variables scope and, when searching, the request scopes held by
 * the FusionContext, and dotted names walk nested Maps. initialize or initializeWith must run
 * before use. The deques of local scopes, super scopes, query loops and writers are stacks pushed
 * and popped around function calls, query loops and tag bodies, and release empties them. JSP
 * expression-language entry points throw, and clone gives a per-thread copy with empty call stacks
 * and its own output.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.sql.QueryTable;

import jakarta.el.ELContext;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.ServletResponseWrapper;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;
import jakarta.servlet.jsp.tagext.BodyContent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * The page context of a CFML page: the request and response, the page's output writer, its
 * variables scope and the stacks of function local scopes and super scopes of the calls in
 * progress. JSP attributes are CFML variables: a name is read and written through the scopes
 * (getAttribute, setAttribute, findAttribute), a built-in scope name such as FORM gives the scope.
 */
public class NeoPageContext extends jakarta.servlet.jsp.PageContext implements Cloneable
{
    /**
     * Searched in this order by findAttribute for names not found in the local, arguments or
     * variables scopes.
     */
    private static final String[] SEARCH_SCOPES = { "CGI", "URL", "FORM", "COOKIE", "CLIENT" };

    /** the page being run */
    public CfJspPage page;

    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    private FusionContext fusionContext;
    /**
     * The context the request began with; contexts set up through initializeWith point at it, and
     * getTopPageContext falls back to this context when it is unset.
     */
    private NeoPageContext topPageContext;
    private JspWriter out;
    /**
     * Writers displaced by pushBody, the latest on top; the bottom one is the page's original
     * output.
     */
    private ArrayDeque<JspWriter> writers = new ArrayDeque<JspWriter>();
    private VariableScope variableScope;
    /**
     * The innermost call is at the head, where push and peek work, so getActiveFunctionLocalScope
     * sees the current call.
     */
    private ArrayDeque<LocalScope> localScopes = new ArrayDeque<LocalScope>();
    private ArrayDeque<Object> superScopes = new ArrayDeque<Object>();
    /**
     * Innermost loop at the head; iteration from the head lets inner loops shadow outer ones.
     */
    private ArrayDeque<QueryTable> queryLoops = new ArrayDeque<QueryTable>();
    private int currentLineNo;
    private Exception exception;

    /**
     * Sets the context up for one run of page: a buffered CFOutput over the response, a new
     * variables scope, and the current FusionContext's page context pointing here.
     */
    public void initialize(Servlet page, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) throws IOException
    {
        this.servlet = page;
        this.page = page instanceof CfJspPage ? (CfJspPage) page : null;
        this.request = request;
        this.response = response;
        // Page output is buffered in a CFOutput over the response, sized and flushed as the JSP
        // container asks.
        this.out = new CFOutput(response, bufferSize, autoFlush);
        this.variableScope = new VariableScope();
        // A freshly initialized context is its own top context.
        this.topPageContext = this;
        this.fusionContext = FusionContext.getCurrent();
        // Registering here lets code that holds only the FusionContext reach this page context.
        if (fusionContext != null)
            fusionContext.pageContext = this;
    }

    /**
     * Takes over the request state of another context (its request, response, writer and
     * FusionContext) while keeping this context's own page and scopes.
     */
    public void initializeWith(NeoPageContext pc)
    {
        this.servlet = pc.servlet;
        this.request = pc.request;
        this.response = pc.response;
        this.out = pc.out;
        this.fusionContext = pc.fusionContext;
        // Takes pc's top rather than pc itself, so nested contexts all point to the request's
        // first context.
        this.topPageContext = pc.getTopPageContext();
        // A page already assigned is kept; only a context with none borrows pc's.
        if (this.page == null)
            this.page = pc.page;
    }

    public void initializeWith(CfJspPage page, NeoPageContext pc, VariableScope scope)
    {
        // Runs first so the page and scope given here override what it copies.
        initializeWith(pc);
        this.page = page;
        this.variableScope = scope;
    }

    public void release()
    {
        // Only the stacks and page references are dropped; request, response and variables scope
        // stay until the next initialize.
        localScopes.clear();
        superScopes.clear();
        queryLoops.clear();
        writers.clear();
        page = null;
        servlet = null;
    }

    public NeoPageContext getTopPageContext()
    {
        return topPageContext == null ? this : topPageContext;
    }

    public FusionContext getFusionContext()
    {
        return fusionContext;
    }

    public void setFusionContext(FusionContext fusionContext)
    {
        this.fusionContext = fusionContext;
    }

    public void setPage(CfJspPage page)
    {
        this.page = page;
    }

    public VariableScope getVariableScope()
    {
        return variableScope;
    }

    public void setVariableScope(VariableScope scope)
    {
        this.variableScope = scope;
    }

    // function calls

    public LocalScope pushNewFunctionLocalScope()
    {
        LocalScope scope = new LocalScope();
        localScopes.push(scope);
        return scope;
    }

    public void pushNewFunctionLocalScope(LocalScope scope)
    {
        localScopes.push(scope);
    }

    public void popFunctionLocalScope()
    {
        // ArrayDeque.pop throws on an empty deque, so the check turns an extra pop into a no-op.
        if (!localScopes.isEmpty())
            localScopes.pop();
    }

    /**
     * The local scope of the innermost function being run, or null at page level.
     */
    public LocalScope getActiveFunctionLocalScope()
    {
        // peek returns null on an empty deque, which is how page level is signalled.
        return localScopes.peek();
    }

    /**
     * A cfthread body runs with its own local scope, pushed like a function's.
     */
    public LocalScope setupThreadLocalScope()
    {
        return pushNewFunctionLocalScope();
    }

    public void pushSuperScope(Object superScope)
    {
        superScopes.push(superScope);
    }

    public void popSuperScope()
    {
        if (!superScopes.isEmpty())
            superScopes.pop();
    }

    /**
     * The super scope of the innermost method being run that has one, or null.
     */
    public Object getActiveSuperScope()
    {
        return superScopes.peek();
    }

    // query loops (cfloop query, cfoutput query)

    public void pushQueryLoop(QueryTable query)
    {
        queryLoops.push(query);
    }

    public void popQueryLoop()
    {
        if (!queryLoops.isEmpty())
            queryLoops.pop();
    }

    /**
     * The query of the innermost running query loop that has the column, or null; an unscoped
     * name inside a query loop is that query's column at its current row.
     */
    public QueryTable getQueryLoopWithColumn(String column)
    {
        // ArrayDeque iterates from the head, so inner loops are checked before outer ones; a
        // findColumn result above 0 counts as found.
        for (QueryTable q : queryLoops) {
            if (q.findColumn(column) > 0)
                return q;
        }
        return null;
    }

    /**
     * The query of the innermost running query loop, or null: its currentRow, recordCount and
     * columnList are read unscoped inside the loop.
     */
    public QueryTable getActiveQueryLoop()
    {
        return queryLoops.peek();
    }

    public int getCurrentLineNo()
    {
        return currentLineNo;
    }

    public void setCurrentLineNo(int lineNo)
    {
        this.currentLineNo = lineNo;
    }

    // output

    public JspWriter getOut()
    {
        return out;
    }

    /**
     * The page's own output writer, below any body contents pushed on it.
     */
    public CFOutput getCFOutput()
    {
        // peekLast is the bottom of the writer stack, the writer current before the first
        // pushBody; with no body pushed it is out itself.
        JspWriter w = writers.isEmpty() ? out : writers.peekLast();
        return w instanceof CFOutput ? (CFOutput) w : null;
    }

    /**
     * The page output not yet sent to the response; clear empties it.
     */
    public String getOutput(boolean clear)
    {
        CFOutput cfout = getCFOutput();
        // With no CFOutput available the pending output reads as empty.
        return cfout == null ? "" : cfout.getString(clear);
    }

    /**
     * The encoding that a page declares (cfprocessingdirective pageencoding) is the encoding its
     * output is sent in.
     */
    public void setPageEncoding(String encoding)
    {
        // Once the response is committed its headers are sent, so the encoding can no longer
        // change and the call is skipped.
        if (response != null && !response.isCommitted())
            response.setCharacterEncoding(encoding);
    }

    public BodyContent pushBody()
    {
        // The new body wraps the current out as its enclosing writer; the old out is saved so
        // popBody can restore it.
        NeoBodyContent body = new NeoBodyContent(out);
        writers.push(out);
        out = body;
        return body;
    }

    public JspWriter pushBody(Writer writer)
    {
        // The given writer is ignored: the caller gets the same in-memory body as pushBody().
        return pushBody();
    }

    public JspWriter popBody()
    {
        // With nothing pushed, out stays as it is and is returned.
        if (!writers.isEmpty())
            out = writers.pop();
        return out;
    }

    // scopes and variables

    /**
     * A built-in scope by upper-case name: VARIABLES, LOCAL, or one of the request's scopes kept
     * by the FusionContext (URL, FORM, REQUEST, CGI, COOKIE, APPLICATION, SESSION, CLIENT);
     * null for any other name.
     */
    public Map SymTab_findBuiltinScope(String name)
    {
        if ("VARIABLES".equals(name))
            return variableScope;
        // Null at page level, where no function local scope exists.
        if ("LOCAL".equals(name))
            return getActiveFunctionLocalScope();
        // Prefers the context set at initialize and falls back to the thread's current one.
        FusionContext fc = fusionContext != null ? fusionContext : FusionContext.getCurrent();
        if (fc == null || fc.hiddenScope == null)
            return null;
        Object scope = fc.hiddenScope.get(name);
        // A hiddenScope entry that isn't a Map counts as no scope.
        return scope instanceof Map ? (Map) scope : null;
    }

    /**
     * The value of a variable of the page: the function's local scope first, its arguments, then
     * the variables scope; a dotted name is followed through nested structs, and a built-in
     * scope's name gives the scope itself.
     */
    public Object getAttribute(String name)
    {
        return resolve(name, false);
    }

    public Object getAttribute(String name, int scope)
    {
        return getAttribute(name);
    }

    /**
     * Like getAttribute, but an unscoped name is also looked for in the CGI, URL, FORM, COOKIE
     * and CLIENT scopes, in that order.
     */
    public Object findAttribute(String name)
    {
        return resolve(name, true);
    }

    private Object resolve(String name, boolean search)
    {
        // "a.b.c" looks up a, then b in it, then c; a built-in scope name as the first part, as in
        // "FORM.x", starts the walk from that scope.
        String[] parts = name.split("\\.");
        Object value = SymTab_findBuiltinScope(parts[0].toUpperCase());
        if (value == null) {
            Map holder = findHolder(parts[0], search);
            if (holder == null)
                return null;
            value = holder.get(parts[0]);
        }
        for (int i = 1; i < parts.length; i++) {
            // A non-Map on the way ends the walk with null.
            if (!(value instanceof Map))
                return null;
            value = ((Map) value).get(parts[i]);
        }
        return value;
    }

    private Map findHolder(String name, boolean search)
    {
        // Lookup order: local scope, then its ARGUMENTS entry, then variables, then the
        // SEARCH_SCOPES when search is set.
        LocalScope local = getActiveFunctionLocalScope();
        if (local != null && local.containsKey(name))
            return local;
        Object args = local == null ? null : local.get("ARGUMENTS");
        if (args instanceof Map && ((Map) args).containsKey(name))
            return (Map) args;
        if (variableScope != null && variableScope.containsKey(name))
            return variableScope;
        if (search) {
            for (String s : SEARCH_SCOPES) {
                Map scope = SymTab_findBuiltinScope(s);
                // the CGI scope answers every name (empty when unknown): only set ones count
                if (scope != null && scope.containsKey(name) && !(scope instanceof CgiScope && "".equals(scope.get(name))))
                    return scope;
            }
        }
        return null;
    }

    /**
     * Sets a variable of the page. An unscoped name goes to the function's local scope or its
     * arguments when it is declared there and to the variables scope otherwise; in a dotted name
     * the first part may be a built-in scope, and missing structs along the way are created.
     */
    public void setAttribute(String name, Object value)
    {
        String[] parts = name.split("\\.");
        Map target = SymTab_findBuiltinScope(parts[0].toUpperCase());
        int first = 1;
        // A single-part name is never taken as a scope, so setAttribute("FORM", v) writes a
        // variable named FORM. A first part that is no scope is an ordinary variable, and the walk
        // starts at index 0.
        if (target == null || parts.length == 1) {
            Map holder = findHolder(parts[0], false);
            // Undeclared names land in the variables scope.
            target = holder != null ? holder : variableScope;
            first = 0;
        }
        // Walks every part but the last: "a.b.c" with no a creates Struct a, then Struct b inside
        // it, then puts c. A non-Map in the way is replaced by a new Struct.
        for (int i = first; i < parts.length - 1; i++) {
            Object next = target.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new Struct();
                target.put(parts[i], next);
            }
            target = (Map) next;
        }
        target.put(parts[parts.length - 1], value);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        // The name is used whole, not split on dots, and only the local, arguments and variables
        // scopes are searched.
        Map holder = findHolder(name, false);
        if (holder != null)
            holder.remove(name);
    }

    public void removeAttribute(String name, int scope)
    {
        removeAttribute(name);
    }

    public int getAttributesScope(String name)
    {
        // Every CFML variable reports PAGE_SCOPE; 0 means not found.
        return findHolder(name, false) != null ? PAGE_SCOPE : 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope)
    {
        // Only the variables scope is listed, and only for PAGE_SCOPE; every other JSP scope is
        // empty.
        if (scope != PAGE_SCOPE || variableScope == null)
            return Collections.emptyEnumeration();
        final Iterator keys = variableScope.keySet().iterator();
        return new Enumeration<String>() {
            public boolean hasMoreElements()
            {
                return keys.hasNext();
            }

            public String nextElement()
            {
                return String.valueOf(keys.next());
            }
        };
    }

    // servlet objects

    public HttpSession getSession()
    {
        // getSession(false) never creates a session; the result is null when none exists or the
        // request isn't HTTP.
        return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false) : null;
    }

    public Object getPage()
    {
        // Falls back to the servlet when it isn't a CfJspPage.
        return page != null ? page : servlet;
    }

    public ServletRequest getRequest()
    {
        return request;
    }

    public ServletResponse getResponse()
    {
        return response;
    }

    public Exception getException()
    {
        return exception;
    }

    public ServletConfig getServletConfig()
    {
        return servlet == null ? null : servlet.getServletConfig();
    }

    public ServletContext getServletContext()
    {
        // The FusionContext's application is preferred over the request's servlet context.
        if (fusionContext != null && fusionContext.application != null)
            return fusionContext.application;
        return request == null ? null : request.getServletContext();
    }

    public void forward(String path) throws ServletException, IOException
    {
        // Buffered page output is cleared first, so only the forwarded resource's output is sent.
        out.clearBuffer();
        request.getRequestDispatcher(path).forward(request, response);
    }

    public void include(String path) throws ServletException, IOException
    {
        include(path, true);
    }

    /**
     * Includes another resource of the web application into the page's output.
     */
    public void include(String path, boolean flush) throws ServletException, IOException
    {
        // The JSP API makes flush illegal on a BodyContent, so a body is never flushed; its text
        // waits until the tag writes it out.
        if (flush && !(out instanceof BodyContent))
            out.flush();
        RequestDispatcher rd = request.getRequestDispatcher(path);
        // The included resource writes through getWriter into the current out, so inside a tag
        // body its output lands in that body.
        rd.include(request, wrapForInclude(out));
    }

    private ServletResponse wrapForInclude(JspWriter writer)
    {
        // Only getWriter is replaced; every other call reaches the real response.
        final PrintWriter pw = new PrintWriter(writer);
        // The HTTP wrapper keeps the response an HttpServletResponse for the included resource.
        if (response instanceof HttpServletResponse)
            return new HttpServletResponseWrapper((HttpServletResponse) response) {
                public PrintWriter getWriter()
                {
                    return pw;
                }
            };
        return new ServletResponseWrapper(response) {
            public PrintWriter getWriter()
            {
                return pw;
            }
        };
    }

    public void handlePageException(Exception e) throws ServletException, IOException
    {
        handlePageException((Throwable) e);
    }

    public void handlePageException(Throwable t) throws ServletException, IOException
    {
        // Records the error for getException, wrapping a Throwable that isn't an Exception, before
        // rethrowing.
        exception = t instanceof Exception ? (Exception) t : new ServletException(t);
        // ServletException, IOException and runtime exceptions go out unchanged; anything else, an
        // Error for example, is wrapped in a ServletException.
        if (t instanceof ServletException)
            throw (ServletException) t;
        if (t instanceof IOException)
            throw (IOException) t;
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        throw new ServletException(t);
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        throw new UnsupportedOperationException("CFML pages have no JSP expression language");
    }

    public VariableResolver getVariableResolver()
    {
        throw new UnsupportedOperationException("CFML pages have no JSP expression language");
    }

    public ELContext getELContext()
    {
        throw new UnsupportedOperationException("CFML pages have no JSP expression language");
    }

    /**
     * A copy for another thread: it shares the request, page and variables scope, starts with no
     * function calls in progress, and writes into a writer of its own.
     */
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone is shallow, so request, page and variables scope are shared; the stacks are
        // replaced so calls on one thread don't disturb the other.
        NeoPageContext c = (NeoPageContext) super.clone();
        c.localScopes = new ArrayDeque<LocalScope>();
        c.superScopes = new ArrayDeque<Object>();
        // Query loops are copied rather than emptied, so a thread started inside a query loop
        // still resolves that query's columns.
        c.queryLoops = new ArrayDeque<QueryTable>(queryLoops);
        c.writers = new ArrayDeque<JspWriter>();
        // A CFOutput built with no response, so the copy doesn't write into the parent's writer.
        c.out = new CFOutput(null, 0, false);
        return c;
    }

    /**
     * The body of a tag, collected in memory while the tag runs.
     */
    static final class NeoBodyContent extends BodyContent
    {
        /**
         * All written text collects here; nothing reaches the enclosing writer until writeOut.
         */
        private final StringBuilder text = new StringBuilder();

        NeoBodyContent(JspWriter enclosing)
        {
            super(enclosing);
        }

        public void write(char[] cbuf, int off, int len)
        {
            text.append(cbuf, off, len);
        }

        public void write(String s)
        {
            // A null string is dropped here, while print(String) appends "null".
            if (s != null)
                text.append(s);
        }

        public Reader getReader()
        {
            return new StringReader(text.toString());
        }

        public String getString()
        {
            return text.toString();
        }

        public void writeOut(Writer w) throws IOException
        {
            // Copies the text without clearing it; clearBody empties the body for reuse.
            w.write(text.toString());
        }

        public void clearBody()
        {
            text.setLength(0);
        }

        public void newLine()
        {
            // Uses the platform line separator, so println output differs between systems.
            text.append(System.lineSeparator());
        }

        public void print(boolean b)
        {
            text.append(b);
        }

        public void print(char c)
        {
            text.append(c);
        }

        public void print(int i)
        {
            text.append(i);
        }

        public void print(long l)
        {
            text.append(l);
        }

        public void print(float f)
        {
            text.append(f);
        }

        public void print(double d)
        {
            text.append(d);
        }

        public void print(char[] s)
        {
            text.append(s);
        }

        public void print(String s)
        {
            text.append(s);
        }

        public void print(Object obj)
        {
            text.append(obj);
        }

        public void println()
        {
            newLine();
        }

        public void println(boolean x)
        {
            print(x);
            newLine();
        }

        public void println(char x)
        {
            print(x);
            newLine();
        }

        public void println(int x)
        {
            print(x);
            newLine();
        }

        public void println(long x)
        {
            print(x);
            newLine();
        }

        public void println(float x)
        {
            print(x);
            newLine();
        }

        public void println(double x)
        {
            print(x);
            newLine();
        }

        public void println(char[] x)
        {
            print(x);
            newLine();
        }

        public void println(String x)
        {
            print(x);
            newLine();
        }

        public void println(Object x)
        {
            print(x);
            newLine();
        }

        public void clear()
        {
            clearBody();
        }

        public void clearBuffer()
        {
            clearBody();
        }

        /**
         * Closing does nothing; the text stays readable afterwards.
         */
        public void close()
        {
        }

        public int getRemaining()
        {
            // The body grows without limit, so it reports no remaining buffer space.
            return 0;
        }
    }
}
