/*
 * Drives the JSP body loop for cfloop over a query. doStartTag resolves the query and the row
 * range. doAfterBody moves to the row after the current group until the range runs out, and
 * doFinally restores the query's current row and pops it from the page context. enterRow sets the
 * current row and extends groupEnd over the following rows with an equal group value. A nested
 * loop in a grouped loop shares the outer loop's query and runs from its row to its groupEnd.
 */
package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

/**
 * A tag that runs its body once per row of a query (cfloop query): from startRow to endRow, or
 * maxRows rows. With group, the body runs once per run of consecutive rows with the same value in
 * the group column (compared without case unless groupCaseSensitive); a loop without a query
 * nested in a grouped loop of its own tag runs over the rows of the current group. While the loop runs the
 * query's current row moves with it, and the query is the page context's innermost query loop.
 * Without a query and outside a grouped loop, the body runs once.
 */
public class QueryLoop extends GenericTag implements TryCatchFinally
{
    protected Object queryAttr;
    protected QueryTable query;
    protected String group;
    protected boolean groupCaseSensitive;
    protected int startRow = 1;
    /**
     * endRow and maxRows use -1 for "not given"; startRow counts from 1, like the query's rows.
     */
    protected int endRow = -1;
    protected int maxRows = -1;
    protected boolean deferAttributeProcessing;

    /**
     * row and groupEnd are the first and last rows the body covers on this pass; lastRow is the
     * last row the loop may reach.
     */
    protected int row;
    protected int lastRow;
    protected int groupEnd;
    /**
     * savedRow is the query's current row before the loop and is put back in doFinally. looping
     * records that the query was pushed, so doFinally undoes only what doStartTag did.
     */
    private int savedRow;
    private boolean looping;

    public void setQuery(Object query)
    {
        this.queryAttr = query;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setGroupCaseSensitive(boolean b)
    {
        this.groupCaseSensitive = b;
    }

    public void setStartRow(int row)
    {
        this.startRow = row;
    }

    public void setEndRow(int row)
    {
        this.endRow = row;
    }

    public void setMaxRows(int rows)
    {
        this.maxRows = rows;
    }

    /**
     * For tags (cfmail) whose attributes are set again for every row.
     */
    public void setDeferattributeprocessing(boolean b)
    {
        this.deferAttributeProcessing = b;
    }

    public String getTagPublicName()
    {
        return "cfloop";
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        int first;
        if (queryAttr == null) {
            QueryLoop outer = groupingAncestor();
            // With no query and no grouped outer loop of this class, the body runs once and
            // looping stays false, so doAfterBody and doFinally do nothing.
            if (outer == null)
                return EVAL_BODY_INCLUDE;
            // An inner loop covers only the outer loop's current group, from outer.row to
            // outer.groupEnd.
            query = outer.query;
            first = outer.row;
            lastRow = outer.groupEnd;
        } else {
            query = resolveQuery(queryAttr);
            // Example: with 10 rows, startRow 3, endRow 8 and maxRows 4, first is 3 and lastRow is
            // min(10, 8, 3+4-1=6) = 6, so rows 3 to 6 run. maxRows 0 makes lastRow 2, less than
            // first, so the body is skipped.
            first = Math.max(startRow, 1);
            lastRow = query.getRowCount();
            if (endRow > 0)
                lastRow = Math.min(lastRow, endRow);
            if (maxRows >= 0)
                lastRow = Math.min(lastRow, first + maxRows - 1);
        }
        // An empty query or range skips the body before anything is pushed, so doFinally has
        // nothing to undo.
        if (first > lastRow)
            return SKIP_BODY;
        savedRow = query.getCurrentRow();
        ((NeoPageContext) pageContext).pushQueryLoop(query);
        looping = true;
        row = first;
        enterRow();
        return EVAL_BODY_INCLUDE;
    }

    private QueryLoop groupingAncestor()
    {
        // the nearest loop of the same tag: a cfoutput in a grouped cfloop only writes output
        QueryLoop outer = (QueryLoop) findAncestorWithClass(this, QueryLoop.class);
        // findAncestorWithClass also matches subclasses, so ancestors of other QueryLoop classes
        // are passed over until one of exactly this class is found.
        while (outer != null && outer.getClass() != getClass())
            outer = (QueryLoop) findAncestorWithClass(outer, QueryLoop.class);
        // Only an outer loop that is running and grouped supplies rows.
        return outer != null && outer.looping && outer.group != null ? outer : null;
    }

    private QueryTable resolveQuery(Object q)
    {
        // A string names a page variable, found through findAttribute; any other value must itself
        // be a query.
        Object value = q instanceof String ? pageContext.findAttribute((String) q) : q;
        if (!(value instanceof QueryTable))
            throw new InvalidQueryException(String.valueOf(q));
        return (QueryTable) value;
    }

    private void enterRow()
    {
        query.setCurrentRow(row);
        groupEnd = row;
        if (group == null)
            return;
        int col = query.findColumn(group);
        // findColumn numbers columns from 1 and gives 0 for a missing one.
        if (col == 0)
            throw new InvalidGroupException(group);
        String value = query.getData(row, col);
        // Example: group values A, a, B on rows 1 to 3, without groupCaseSensitive, give groupEnd
        // 2. The body sees rows 1 and 2 as one group, and the next pass starts at row 3.
        while (groupEnd < lastRow) {
            String next = query.getData(groupEnd + 1, col);
            if (groupCaseSensitive ? !next.equals(value) : !next.equalsIgnoreCase(value))
                break;
            groupEnd++;
        }
    }

    public int doAfterBody() throws JspException
    {
        if (!looping)
            return SKIP_BODY;
        // The next pass starts after the whole current group; without group, groupEnd equals row,
        // so the loop steps by one row.
        row = groupEnd + 1;
        if (row > lastRow)
            return SKIP_BODY;
        enterRow();
        return EVAL_BODY_AGAIN;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void doCatch(Throwable t) throws Throwable
    {
        // The exception is rethrown unchanged; the cleanup is in doFinally, which the container
        // runs either way.
        throw t;
    }

    /**
     * However the loop ends, the query gets back the current row it had and stops being the
     * innermost query loop.
     */
    public void doFinally()
    {
        // The flag stops a pop when nothing was pushed, as when the body was skipped or ran once
        // without a query.
        if (looping) {
            looping = false;
            ((NeoPageContext) pageContext).popQueryLoop();
            query.setCurrentRow(savedRow);
        }
    }

    public void release()
    {
        // The attributes go back to their declared defaults for the handler's next use; the row
        // counters are set again by doStartTag.
        queryAttr = null;
        query = null;
        group = null;
        groupCaseSensitive = false;
        startRow = 1;
        endRow = -1;
        maxRows = -1;
        deferAttributeProcessing = false;
        looping = false;
        super.release();
    }

    /**
     * The value of the attribute query, which is currently {query}, is not a query.
     */
    public static class InvalidQueryException extends ApplicationException
    {
        public String query;

        public InvalidQueryException(String query)
        {
            this.query = query;
        }
    }

    /**
     * The query has no column {group} to group by.
     */
    public static class InvalidGroupException extends ApplicationException
    {
        public String group;

        public InvalidGroupException(String group)
        {
            this.group = group;
        }
    }
}
