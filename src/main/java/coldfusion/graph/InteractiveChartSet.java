/*
 * Groups charts to be drawn as one picture and turns them into output. chartRenderer wraps the
 * graphing service's SVG in a sized div for the page. serverChartRenderer has the service render
 * image bytes and either stores them in a page variable or embeds them in an img element as a data
 * URL. Both look the service up on each call and use the set's id, width and height; the id is
 * fixed on first use.
 */
package coldfusion.graph;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.Service;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * The charts that a page shows together (one cfchart, or the charts of a chart set), with the
 * size, format, renderer and theme of the picture. It has the graphing service draw them: as an
 * SVG in an HTML element for a client chart, or as a PNG or JPG image for a server chart.
 */
public class InteractiveChartSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The pixel size used until setWidth or setHeight gets a valid size.
     */
    static final int DEFAULT_WIDTH = 320;
    static final int DEFAULT_HEIGHT = 240;
    /**
     * Shared by all chart sets, so made-up ids run cfchart_1, cfchart_2 and so on across every
     * set.
     */
    private static int nextId;

    private final List<InteractiveChart> charts = new ArrayList<>();
    private String renderer;
    private boolean serverSide = true;
    private String imageFormat = "png";
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private String dataUrl;
    private String theme;
    private String id;

    public void addChart(InteractiveChart chart)
    {
        charts.add(chart);
    }

    public List<InteractiveChart> getCharts()
    {
        return Collections.unmodifiableList(charts);
    }

    /** The renderer of an HTML chart (svg or canvas). */
    public void setRenderer(String renderer)
    {
        this.renderer = renderer;
    }

    public String getRenderer()
    {
        return renderer;
    }

    public void setServerSideChart(boolean serverSide)
    {
        this.serverSide = serverSide;
    }

    public boolean isServerSideChart()
    {
        return serverSide;
    }

    public void setImageFormat(String format)
    {
        // Trimmed and lowercased, so "JPG" becomes "jpg"; the service gets the format as stored.
        this.imageFormat = format.trim().toLowerCase();
    }

    public String getImageFormat()
    {
        return imageFormat;
    }

    /** A size in pixels, as "300" or "300px"; a size that isn't one keeps the current. */
    private static int pixels(String size, int current)
    {
        // A trailing px in any case is dropped, so "300PX" gives 300, while "0", "-5", "50%",
        // "abc" and null all keep the current size.
        String digits = size == null ? "" : size.trim().replaceFirst("(?i)px$", "");
        try {
            int n = Integer.parseInt(digits);
            return n > 0 ? n : current;
        } catch (NumberFormatException ex) {
            return current;
        }
    }

    public void setHeight(String height)
    {
        this.height = pixels(height, this.height);
    }

    public int getHeight()
    {
        return height;
    }

    public void setWidth(String width)
    {
        this.width = pixels(width, this.width);
    }

    public int getWidth()
    {
        return width;
    }

    /** The URL a refreshing chart reloads its data from. */
    public void setDataUrl(String url)
    {
        this.dataUrl = url;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    public String getTheme()
    {
        return theme;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /** The id of the chart's HTML element; one is made up when none was given. */
    public synchronized String getId()
    {
        if (id == null) {
            // Only the first call without an id takes a number; later calls return the same id,
            // and a later setId replaces it.
            id = "cfchart_" + (++nextId);
        }
        return id;
    }

    private static ChartRenderer graphingService()
    {
        Service s = ServiceFactory.getNewGraphingService(true);
        // A null service also fails this test, so a missing chart module is reported as
        // ModuleNotAvailableException.
        if (!(s instanceof ChartRenderer)) {
            throw new ServiceFactory.ModuleNotAvailableException("chart");
        }
        return (ChartRenderer) s;
    }

    private static String escape(String s)
    {
        // Ampersands go first so the entities made by the later replacements are not escaped
        // again; a"b becomes a&quot;b.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The HTML of a client chart: an element of the chart's id and size holding its picture. */
    public String chartRenderer()
    {
        return "<div id=\"" + escape(getId()) + "\" class=\"cfchart\" style=\"width:" + width + "px;height:" + height + "px\""
                + (dataUrl == null ? "" : " data-refresh-url=\"" + escape(dataUrl) + "\"") + ">"
                + graphingService().renderSvg(this) + "</div>";
    }

    /**
     * The picture of a server chart. With a name, the page variable of that name gets the image
     * (its bytes, a base64 string with isBase64, or an input stream with retIS) and nothing is
     * shown; otherwise the result is an img element holding the image.
     */
    public Object serverChartRenderer(boolean isBase64, String name, boolean retIS, NeoPageContext pc, ServletRequest request,
            Tag parent, FusionContext fusionContext) throws IOException
    {
        byte[] image = graphingService().renderImage(this, imageFormat);
        if (name != null) {
            // retIS wins over isBase64; with neither, the raw byte array is stored.
            Object value = retIS ? new ByteArrayInputStream(image) : isBase64 ? Base64.getEncoder().encodeToString(image) : image;
            pc.setAttribute(name, value);
            return "";
        }
        // Formats starting with jp, such as jpg and jpeg, get image/jpeg; every other format is
        // labelled image/png.
        String mime = imageFormat.startsWith("jp") ? "image/jpeg" : "image/png";
        // The alt text is the first chart's title when that is a string, otherwise "chart", which
        // also covers an empty set.
        Object title = charts.isEmpty() ? null : charts.get(0).getSetting("title");
        return "<img id=\"" + escape(getId()) + "\" src=\"data:" + mime + ";base64," + Base64.getEncoder().encodeToString(image)
                + "\" width=\"" + width + "\" height=\"" + height + "\" alt=\"" + escape(title instanceof String ? (String) title : "chart")
                + "\">";
    }
}
