/*
 * Collects one chart's description for the renderer. The tag calls the setters, and each one goes
 * through set to record its value under a fixed name in settings, while the type, query and series
 * are kept apart. The renderer reads back the settings map, the series list and the query, and the
 * chart set holding this chart has the graphing service draw it. Beyond IChart, the class takes
 * structured settings (maps and lists for axes, legend, tooltip and so on), stored as passed.
 */
package coldfusion.graph;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One chart of a page (cfchart): its type, the settings its tag gave (each kept by name, as
 * "title" or "scaleFrom"; settings not given are absent, so the renderer's defaults apply), an
 * optional query with its item column, and its data series.
 */
public class InteractiveChart implements IChart, Serializable
{
    private static final long serialVersionUID = 1L;

    private String type = "bar";
    /**
     * A LinkedHashMap keeps settings in the order first given; setting a name again replaces its
     * value without moving it.
     */
    private final Map<String, Object> settings = new LinkedHashMap<>();
    /**
     * Transient, so a chart that has been serialized and read back has no query.
     */
    private transient ResultSet query;
    private final List<GraphDataSeries> series = new ArrayList<>();

    /**
     * Null removes the setting so the renderer's default applies again. Setters taking primitives
     * box their value, so a double setting is stored as a Double and can't be removed this way.
     */
    private void set(String key, Object value)
    {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    /** A setting by name, or null when the tag didn't give it. */
    public Object getSetting(String key)
    {
        return settings.get(key);
    }

    /** The settings given, by name, in the order given. */
    public Map<String, Object> getSettings()
    {
        // A read-only view, so it also shows settings made after the call.
        return Collections.unmodifiableMap(settings);
    }

    /** The type of the chart's series that give none (bar, line, pie...). */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        // The type must not be null; it is trimmed and lowercased, so "Pie " is stored as "pie".
        this.type = type.trim().toLowerCase();
    }

    /** The chart's own query (cfchart query=), which series without a query of their own read. */
    public ResultSet getQuery()
    {
        return query;
    }

    public void setQuery(ResultSet query)
    {
        this.query = query;
    }

    /**
     * Series are kept in the order added and are not copied, so changes made to a series after
     * adding it still show.
     */
    public void addDataSeries(GraphDataSeries ds)
    {
        series.add(ds);
    }

    public List<GraphDataSeries> getSeries()
    {
        return Collections.unmodifiableList(series);
    }

    /**
     * graphHeight and graphWidth are separate settings from height and width further down; setting
     * one does not change the other.
     */
    public void setGraphHeight(String height)
    {
        set("graphHeight", height);
    }

    public void setGraphWidth(String width)
    {
        set("graphWidth", width);
    }

    public void setScaleFrom(double from)
    {
        set("scaleFrom", from);
    }

    public void setScaleTo(double to)
    {
        set("scaleTo", to);
    }

    public void setShowXGridlines(boolean show)
    {
        set("showXGridlines", show);
    }

    public void setShowYGridlines(boolean show)
    {
        set("showYGridlines", show);
    }

    /**
     * Integer settings such as numGridelines and fontSize are stored boxed as Integer.
     */
    public void setNumGridelines(int count)
    {
        set("numGridelines", count);
    }

    public void setPlaceStyle(String placement)
    {
        set("placeStyle", placement);
    }

    public void setForegroundNGridColor(String color)
    {
        set("foregroundNGridColor", color);
    }

    public void setInnerColor(String color)
    {
        set("innerColor", color);
    }

    public void setOuterColor(String color)
    {
        set("outerColor", color);
    }

    public void setShowBorder(boolean show)
    {
        set("showBorder", show);
    }

    public void setFont(String font)
    {
        set("font", font);
    }

    public void setFontSize(int size)
    {
        set("fontSize", size);
    }

    public void setFontBold(boolean bold)
    {
        set("fontBold", bold);
    }

    public void setFontItalic(boolean italic)
    {
        set("fontItalic", italic);
    }

    public void setXAxisTitle(String title)
    {
        set("xAxisTitle", title);
    }

    public void setYAxisTitle(String title)
    {
        set("yAxisTitle", title);
    }

    public void setTitle(String title)
    {
        set("title", title);
    }

    public void setIs3D(boolean is3D)
    {
        set("is3D", is3D);
    }

    public void setXOffset(double offset)
    {
        set("xOffset", offset);
    }

    public void setYOffset(double offset)
    {
        set("yOffset", offset);
    }

    public void setRotated(boolean rotated)
    {
        set("rotated", rotated);
    }

    public void setHasLegend(boolean legend)
    {
        set("hasLegend", legend);
    }

    public void setLabelFormat(String format)
    {
        set("labelFormat", format);
    }

    public void setLabelMask(String mask)
    {
        set("labelMask", mask);
    }

    public void setTipStyle(String style)
    {
        set("tipStyle", style);
    }

    public void setTipBackgroundColor(String color)
    {
        set("tipBackgroundColor", color);
    }

    public void setShowMarkers(boolean show)
    {
        set("showMarkers", show);
    }

    public void setShowScaleMarkers(boolean show)
    {
        set("showScaleMarkers", show);
    }

    public void setMarkerSize(int size)
    {
        set("markerSize", size);
    }

    public void setPieSliceStyle(String style)
    {
        set("pieSliceStyle", style);
    }

    public void setUrl(String url)
    {
        set("url", url);
    }

    public void setSortColumnNames(boolean sort)
    {
        set("sortColumnNames", sort);
    }

    public void setXAxisType(String type)
    {
        set("xAxisType", type);
    }

    public void setYAxisType(String type)
    {
        set("yAxisType", type);
    }

    /**
     * This flag belongs to the chart's own settings; the chart set keeps a separate flag, which
     * this call does not change.
     */
    public void setServerSideChart(boolean serverSide)
    {
        set("serverSideChart", serverSide);
    }

    /**
     * Stored under itemColumn alongside the other settings, not with the query itself.
     */
    public void setItemColumn(String column)
    {
        set("itemColumn", column);
    }

    public void setStyle(String style)
    {
        set("style", style);
    }

    /**
     * Maps and lists such as this are stored by reference, so later changes to them show in the
     * settings.
     */
    public void setLegend(Map<String, Object> legend)
    {
        set("legend", legend);
    }

    /**
     * Positions are stored under the short names x and y.
     */
    public void setXPosition(String x)
    {
        set("x", x);
    }

    public void setYPosition(String y)
    {
        set("y", y);
    }

    /**
     * The aspect3d and scaleR maps hold Integer values, unlike the Object maps of the other
     * structured settings.
     */
    public void setAspect3d(Map<String, Integer> aspect)
    {
        set("aspect3d", aspect);
    }

    public void setScaleR(Map<String, Integer> scale)
    {
        set("scaleR", scale);
    }

    public void setAlpha(double alpha)
    {
        set("alpha", alpha);
    }

    public void setPlot(Map<String, Object> plot)
    {
        set("plot", plot);
    }

    public void setOptions(Map<String, Object> options)
    {
        set("options", options);
    }

    public void setRefresh(Map<String, Object> refresh)
    {
        set("refresh", refresh);
    }

    public void setPlotarea(Map<String, Object> plotarea)
    {
        set("plotarea", plotarea);
    }

    public void setPreview(Map<String, Object> preview)
    {
        set("preview", preview);
    }

    public void setXaxis(Map<String, Object> axis)
    {
        set("xaxis", axis);
    }

    public void setYaxis(Map<String, Object> axis)
    {
        set("yaxis", axis);
    }

    public void setXaxis2(Map<String, Object> axis)
    {
        set("xaxis2", axis);
    }

    public void setYaxis2(Map<String, Object> axis)
    {
        set("yaxis2", axis);
    }

    /**
     * Unlike the structured settings around it, scales is a plain string.
     */
    public void setScales(String scales)
    {
        set("scales", scales);
    }

    public void setTooltip(Map<String, Object> tooltip)
    {
        set("tooltip", tooltip);
    }

    public void setZoom(Map<String, Object> zoom)
    {
        set("zoom", zoom);
    }

    public void setLabels(List<Map<String, Object>> labels)
    {
        set("labels", labels);
    }

    public void setBackground(Map<String, String> background)
    {
        set("background", background);
    }

    public void setFill(Map<String, String> fill)
    {
        set("fill", fill);
    }

    public void setBorder(Map<String, String> border)
    {
        set("border", border);
    }

    public void setBevel(Object bevel)
    {
        set("bevel", bevel);
    }

    public void setCrosshair(Map<String, Object> crosshair)
    {
        set("crosshair", crosshair);
    }

    public void setArrows(List<Map<String, Object>> arrows)
    {
        set("arrows", arrows);
    }

    public void setxaxisvalues(List<Object> values)
    {
        set("xaxisvalues", values);
    }

    public void setyaxisvalues(List<Object> values)
    {
        set("yaxisvalues", values);
    }

    /**
     * Takes a raw Map, so its keys and values are not checked.
     */
    public void setMarkers(Map markers)
    {
        set("markers", markers);
    }

    public void setHeight(String height)
    {
        set("height", height);
    }

    public void setWidth(String width)
    {
        set("width", width);
    }

    /**
     * Shares the title key with setTitle, so whichever is called last wins. The chart set's image
     * alt text uses the title only when it is a string.
     */
    public void setTitleMap(Map title)
    {
        set("title", title);
    }

    /**
     * Like the other flags, passing false records false rather than removing the setting.
     */
    public void setAdjustLayout(boolean adjust)
    {
        set("adjustLayout", adjust);
    }
}
