/*
 * Adds one item and value to the nearest enclosing series tag when the tag starts, and ignores its
 * body; without a series ancestor it throws ChartParentTagException.
 */
package coldfusion.tagext.io;

import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * cfchartdata: one point of the enclosing cfchartseries, its item label and its value.
 */
public class ChartDataTag extends GenericTag
{
    private static final long serialVersionUID = 1L;

    private String item;
    private Object value;

    public void setItem(String item)
    {
        this.item = item;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // The series tag's doStartTag has already run by now, and it created the series object
        // that addData writes to.
        ChartSeriesTag series = (ChartSeriesTag) TagSupport.findAncestorWithClass(this, ChartSeriesTag.class);
        if (series == null) {
            throw new ChartSeriesTag.ChartParentTagException("cfchartdata", "cfchartseries");
        }
        series.addData(item, value);
        // The body is skipped because the point is complete from its attributes.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        item = null;
        value = null;
        super.release();
    }
}
