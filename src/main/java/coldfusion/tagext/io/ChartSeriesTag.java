/*
 * Builds a GraphDataSeries while the tag runs. doStartTag finds the enclosing ChartTag and creates
 * the series with its type and styling. It then loads points from a named query or result set, or
 * from the chart's query when valueColumn is given. Points from nested cfchartdata tags arrive
 * through addData while the body runs. doEndTag hands the finished series to the chart's
 * InteractiveChart and drops both references.
 */
package coldfusion.tagext.io;

import coldfusion.graph.GraphDataSeries;
import coldfusion.graph.InteractiveChart;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.TagSupport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * cfchartseries: one series of the enclosing cfchart. Its points come from the cfchartdata tags
 * of its body, or from a query: the rows' itemColumn and valueColumn (the series' own query, or
 * else the chart's). type (bar, line, pie...), seriesLabel, seriesColor and colorList (a comma
 * list, for the points in turn) describe how it is drawn.
 */
public class ChartSeriesTag extends GenericTag
{
    private static final long serialVersionUID = 1L;

    private String type;
    private String queryName;
    private String itemColumn;
    private String valueColumn;
    private String seriesLabel;
    private String seriesColor;
    private String colorList;
    /**
     * chart and series are set only between doStartTag and doEndTag, so addData works only while
     * the tag runs.
     */
    private ChartTag chart;
    private GraphDataSeries series;

    /**
     * The query {queryName} of the chart is not a query of the page.
     */
    public static class GraphQueryException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String queryName;

        public GraphQueryException(String queryName)
        {
            this.queryName = queryName;
        }
    }

    /**
     * The column {column} of the chart series is not a column of its query.
     */
    public static class GraphColumnNotFoundException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String column;

        public GraphColumnNotFoundException(String column)
        {
            this.column = column;
        }
    }

    /**
     * The tag {tagName} must be inside the tag {parentName}.
     */
    public static class ChartParentTagException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String tagName;
        public String parentName;

        public ChartParentTagException(String tagName, String parentName)
        {
            this.tagName = tagName;
            this.parentName = parentName;
        }
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setQuery(String queryName)
    {
        this.queryName = queryName;
    }

    public void setItemColumn(String itemColumn)
    {
        this.itemColumn = itemColumn;
    }

    public void setValueColumn(String valueColumn)
    {
        this.valueColumn = valueColumn;
    }

    public void setSeriesLabel(String seriesLabel)
    {
        this.seriesLabel = seriesLabel;
    }

    public void setSeriesColor(String seriesColor)
    {
        this.seriesColor = seriesColor;
    }

    public void setColorList(String colorList)
    {
        this.colorList = colorList;
    }

    /** A point of the series (from cfchartdata); an empty value is no value. */
    void addData(String item, Object value)
    {
        // A null value or a blank one such as "  " becomes a null point; any other value is
        // converted by Cast._double.
        series.addPoint(item, value == null || Cast._String(value).trim().isEmpty() ? null : Cast._double(value));
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        chart = (ChartTag) TagSupport.findAncestorWithClass(this, ChartTag.class);
        if (chart == null) {
            throw new ChartParentTagException("cfchartseries", "cfchart");
        }
        InteractiveChart ic = chart.getInteractiveChart();
        // Without its own type the series takes the chart's type.
        series = new GraphDataSeries(type != null ? type : ic.getType());
        series.setLabel(seriesLabel);
        series.setColor(seriesColor);
        if (colorList != null) {
            // The list is trimmed and then split at commas with any spaces around them: "red,
            // green ,blue" gives red, green and blue.
            series.setColorList(Arrays.asList(colorList.trim().split("\\s*,\\s*")));
        }
        if (queryName != null) {
            // The query attribute is a variable name, looked up across the page scopes. A
            // QueryTable is read by row and a JDBC ResultSet by cursor; anything else is an error.
            Object q = pageContext.findAttribute(queryName);
            if (q instanceof QueryTable) {
                readQuery((QueryTable) q);
            } else if (q instanceof ResultSet) {
                readResultSet((ResultSet) q);
            } else {
                throw new GraphQueryException(queryName);
            }
        } else if (ic.getQuery() instanceof QueryTable && valueColumn != null) {
            // the page's query, read by row as a series' own query is
            readQuery((QueryTable) ic.getQuery());
        } else if (ic.getQuery() != null && valueColumn != null) {
            // Any other non-null chart query is read as a result set. With no valueColumn, points
            // come only from cfchartdata tags in the body.
            readResultSet(ic.getQuery());
        }
        // The body runs after any query points are loaded, so its cfchartdata points come after
        // them.
        return EVAL_BODY_INCLUDE;
    }

    private String item()
    {
        // The series' itemColumn wins over the chart's itemColumn setting; null means items are
        // labelled by row number.
        if (itemColumn != null) {
            return itemColumn;
        }
        Object chartItem = chart.getInteractiveChart().getSetting("itemColumn");
        return chartItem == null ? null : chartItem.toString();
    }

    private void readQuery(QueryTable q)
    {
        // A missing valueColumn is looked up as an empty name. A result of 0 is reported as a
        // missing required attribute when valueColumn was not given, and otherwise as an unknown
        // column.
        int value = q.findColumn(valueColumn == null ? "" : valueColumn);
        if (value == 0) {
            throw valueColumn == null ? new RequiredAttributesException("CFCHARTSERIES", "valueColumn")
                    : new GraphColumnNotFoundException(valueColumn);
        }
        String itemName = item();
        // Without an item column each item is the row number as text: rows 1, 2 and 3 are labelled
        // "1", "2" and "3".
        int item = itemName == null ? 0 : q.findColumn(itemName);
        if (itemName != null && item == 0) {
            throw new GraphColumnNotFoundException(itemName);
        }
        // Rows count from 1, like the columns, for getData(row, column).
        for (int row = 1; row <= q.getRowCount(); row++) {
            addData(item == 0 ? String.valueOf(row) : q.getData(row, item), q.getData(row, value));
        }
    }

    private void readResultSet(ResultSet rs)
    {
        String itemName = item();
        try {
            // A scrollable result set is rewound, so one read before is read from the start; a
            // forward-only one is read from wherever its cursor stands.
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                rs.beforeFirst();
            }
            while (rs.next()) {
                addData(itemName == null ? String.valueOf(rs.getRow()) : rs.getString(itemName), rs.getObject(valueColumn));
            }
        } catch (SQLException ex) {
            // Every SQLException, not only an unknown column, is reported as
            // GraphColumnNotFoundException with the driver's message.
            throw new GraphColumnNotFoundException(ex.getMessage());
        }
    }

    public int doEndTag() throws JspException
    {
        // The series goes to the chart only at the end, after the cfchartdata tags in the body
        // have added their points.
        chart.getInteractiveChart().addDataSeries(series);
        // release doesn't clear chart and series, so they are dropped here at the end of each use.
        chart = null;
        series = null;
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release()
    {
        // The attributes go back to null for the handler's next use.
        type = null;
        queryName = null;
        itemColumn = null;
        valueColumn = null;
        seriesLabel = null;
        seriesColor = null;
        colorList = null;
        super.release();
    }
}
