/*
 * Renders cfchart pages through PageRunner and checks the markup. png output is an inline base64
 * img, and html output is an svg whose shapes carry title elements. A series takes its data from
 * cfchartdata items, from a query named on the chart, or from a JDBC result set. A series given a
 * query but no valueColumn is refused. The last part uses QueryTable directly as a
 * java.sql.ResultSet over its rows, which can be read but not updated.
 */
package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;

import org.junit.jupiter.api.Test;

import java.sql.SQLFeatureNotSupportedException;

/**
 * cfchart with cfchartseries and cfchartdata, drawn as an image (png) and in the page (html);
 * a cfchartdata outside a series is an error.
 */
class ChartTagTest
{
    @Test
    void chartsOfSeriesData() throws Exception
    {
        String png = PageRunner.page("c/png.cfm", "<cfchart format=\"png\" title=\"Sales\" chartWidth=\"300\">"
                + "<cfchartseries type=\"bar\" seriesLabel=\"2024\"><cfchartdata item=\"Jan\" value=\"3\">"
                + "<cfchartdata item=\"Feb\" value=\"5\"></cfchartseries></cfchart>");
        // The png is embedded as a data URL, and chartWidth becomes the img's width attribute.
        assertTrue(png.contains("<img") && png.contains("src=\"data:image/png;base64,") && png.contains("width=\"300\""), png);

        String html = PageRunner.page("c/html.cfm", "<cfchart format=\"html\"><cfchartseries type=\"pie\">"
                + "<cfchartdata item=\"a\" value=\"1\"><cfchartdata item=\"b\" value=\"3\"></cfchartseries></cfchart>");
        // Each pie slice's title holds its item name, b here.
        assertTrue(html.contains("<svg") && html.contains("<title>b</title>"), html);

        // A cfchartdata placed directly inside cfchart throws an application error, which cfcatch
        // turns into the marker text.
        String wrong = PageRunner.page("c/wrong.cfm", "<cftry><cfchart><cfchartdata item=\"a\" value=\"1\"></cfchart>"
                + "<cfcatch type=\"application\">outside a series</cfcatch></cftry>");
        assertTrue(wrong.contains("outside a series"), wrong);
    }

    /**
     * A chart-level query read by its series; the page's query is a read-only result set over
     * its rows.
     */
    @Test
    void chartOfThePageQuery() throws Exception
    {
        // deserializeJSON with false turns the COLUMNS/DATA JSON into a query. The series inherits
        // the chart's query and itemColumn, so it only names valueColumn. The titles pair each
        // item with its value, for example North: 10.
        String html = PageRunner.page("c/query.cfm", "<cfset sales = deserializeJSON('{\"COLUMNS\":[\"REGION\",\"AMOUNT\"],"
                + "\"DATA\":[[\"North\",10],[\"South\",25]]}', false)>"
                + "<cfchart format=\"html\" query=\"sales\" itemColumn=\"region\"><cfchartseries type=\"bar\" valueColumn=\"amount\">"
                + "</cfchartseries></cfchart>");
        assertTrue(html.contains("<title>North: 10</title>") && html.contains("<title>South: 25</title>"), html);
        // a chart-level JDBC result set read by two series: each series reads all its rows
        String twice = PageRunner.page("c/resultset.cfm", "<cfset rs = createObject('java', 'org.h2.tools.SimpleResultSet').init()>"
                + "<cfset rs.setAutoClose(false)><cfset rs.addColumn('REGION', 12, 20, 0)><cfset rs.addColumn('AMOUNT', 4, 10, 0)>"
                + "<cfset rs.addColumn('COST', 4, 10, 0)><cfset rs.addRow(['North', 10, 7])><cfset rs.addRow(['South', 25, 9])>"
                + "<cfchart format=\"html\" query=\"rs\" itemColumn=\"region\"><cfchartseries type=\"bar\" valueColumn=\"amount\">"
                + "</cfchartseries><cfchartseries type=\"bar\" valueColumn=\"cost\"></cfchartseries></cfchart>");
        assertTrue(twice.contains("<title>South: 25</title>") && twice.contains("<title>North: 7</title>")
                && twice.contains("<title>South: 9</title>"), twice);
        // The query has only a REGION column and the series gives no valueColumn, so the series
        // fails with the required-attribute message.
        String noValues = PageRunner.page("c/novalues.cfm", "<cfset sales = deserializeJSON('{\"COLUMNS\":[\"REGION\"],\"DATA\":[[\"North\"]]}', false)>"
                + "<cftry><cfchart><cfchartseries query=\"sales\" itemColumn=\"region\"></cfchartseries></cfchart>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>");
        assertTrue(noValues.contains(">The tag CFCHARTSERIES requires the attribute valueColumn."), noValues);

        // A table with one row; QueryColumn writes 25 into row index 0 of column 1.
        QueryTable q = new QueryTable(1, new String[] { "amount" });
        new QueryColumn(q, 1).set(0, 25);
        // next moves onto the only row, and getInt finds the column even though its name is
        // written in a different case; the second next reports no further row.
        assertTrue(q.next());
        assertEquals(25, q.getInt("AMOUNT"));
        assertFalse(q.next());
        // Update methods throw SQLFeatureNotSupportedException, so the table can only be read.
        assertThrows(SQLFeatureNotSupportedException.class, () -> q.updateInt(1, 3));
    }
}
