package coldfusion.tagext.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.PageRunner;

import org.junit.jupiter.api.Test;

/**
 * Q3: cfchart with cfchartseries and cfchartdata, drawn as an image (png) and in the page (html);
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
        assertTrue(png.contains("<img") && png.contains("src=\"data:image/png;base64,") && png.contains("width=\"300\""), png);

        String html = PageRunner.page("c/html.cfm", "<cfchart format=\"html\"><cfchartseries type=\"pie\">"
                + "<cfchartdata item=\"a\" value=\"1\"><cfchartdata item=\"b\" value=\"3\"></cfchartseries></cfchart>");
        assertTrue(html.contains("<svg") && html.contains("<title>b</title>"), html);

        String wrong = PageRunner.page("c/wrong.cfm", "<cftry><cfchart><cfchartdata item=\"a\" value=\"1\"></cfchart>"
                + "<cfcatch type=\"application\">outside a series</cfcatch></cftry>");
        assertTrue(wrong.contains("outside a series"), wrong);
    }
}
