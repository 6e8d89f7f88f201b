/*
 * Implements a JSP body tag that records chart attributes, builds an InteractiveChart from them in
 * doStartTag, and adds that chart to an InteractiveChartSet in doEndTag. The chart set comes from
 * an enclosing ChartsetTag when there is one. Otherwise the tag creates its own ChartsetTag,
 * copies format, size, refresh, theme and id settings onto that set, and renders the set itself at
 * end tag, either as client-side markup or through the server renderer. Setters only store values;
 * tri-state bytes and -1 or "-1" sentinels mark attributes that were never given, so the chart
 * keeps its own defaults for them. reset restores most recorded attributes after each use.
 */
package coldfusion.tagext.io;

import coldfusion.filter.FusionContext;
import coldfusion.graph.GraphDataSeries;
import coldfusion.graph.IChart;
import coldfusion.graph.InteractiveChart;
import coldfusion.graph.InteractiveChartSet;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.Tag;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

public class ChartTag extends GenericTag implements BodyTag, AjaxImport {
    /**
     * Chart built in doStartTag. It is typed as IChart for the common setters and cast to
     * InteractiveChart for the rest; it is null between uses because reset clears it.
     */
    private IChart iChart;
    private InteractiveChart _graph;
    private String _name;
    private String _style;
    private String _format = "PNG";
    /**
     * Passed to the server renderer as its return-as-input-stream flag; false unless the attribute
     * sets it.
     */
    private boolean _retIS = false;
    private String id;
    /**
     * Chart set that doEndTag adds this chart to. resetChartSetObjects takes it from
     * _parentChartSetTag, so it is the enclosing chart set when nested and the private one when
     * standalone.
     */
    private InteractiveChartSet interactiveChartSet;

    public static final String IMPORT_TAGNAME = "CFCHART";

    /**
     * Default for isBase64, read once at class load from the coldfusion.chart.base64 system
     * property. Boolean.valueOf yields true only for "true" in any letter case, so a missing or
     * other value gives false.
     */
    public static final boolean systemIsBase64 = Boolean.valueOf(System.getProperty("coldfusion.chart.base64", "false")).booleanValue();

    /**
     * Copied from the chart set in doStartTag; it selects the client-rendering branch in doEndTag.
     */
    private boolean clientChart = false;

    private String type;

    /**
     * Holds the ResultSet found by setQuery; it is cast to ResultSet when handed to the chart.
     */
    private Object query;

    private String itemColumn;

    /**
     * Size attributes keep the "-1" sentinel string until set; doStartTag and setParentValues skip
     * any that still hold it.
     */
    private String chartHeight = "-1";

    private String chartWidth = "-1";

    private String height = "-1";

    private String width = "-1";

    /**
     * -1 means unset, so an explicit scale bound of -1 is treated the same as no attribute.
     */
    private int scaleFrom = -1;

    private int scaleTo = -1;

    /**
     * Tri-state flag: -1 when the attribute was not given, 1 for true, 0 for false. doStartTag
     * calls the chart setter only for 0 or 1, so the chart default stays otherwise. The other byte
     * flags and the int font flags use the same scheme.
     */
    private byte showXGridlines = -1;

    private byte showYGridlines = -1;

    /**
     * Only values above zero reach the chart; 0, the reset value, and negatives are ignored.
     */
    private int gridlines = 0;

    private String seriesPlacement;

    private Map<String, Object> legend;

    private String foregroundColor;

    private String dataBackgroundColor;

    private String backgroundColor;

    private byte showBorder = -1;

    private String font;

    private int fontSize = -1;

    private int fontBold = -1;

    private int fontItalic = -1;

    private String xAxisTitle;

    private String yAxisTitle;

    /**
     * Either a plain String title or a Map of title settings. doStartTag routes each to a
     * different chart setter and ignores any other type.
     */
    private Object title;

    private byte show3D = -1;

    private double xOffset = -1;

    private double yOffset = -1;

    private byte rotated = -1;

    private byte showLegend = -1;

    private byte adjustLayout = -1;

    private String labelFormat;

    private String labelMask;

    private String tipStyle;

    private String tipBGColor;

    private byte showMarkers = -1;

    private byte showScaleMarkers = -1;

    private int markerSize = -1;

    private String pieSliceStyle;

    private String url;

    private int sortXAxis = -1;

    private String xAxisType;

    private String yAxisType;

    private String renderer;

    private Map<String, Integer> aspect3d;

    private Map<String, Integer> scaleR;

    private double alpha = -1;

    private Map<String, Object> plot;

    private Map<String, Object> plotarea;

    private Map<String, Object> preview;

    private Map<String, Object> xaxis;

    private Map<String, Object> yaxis;

    private Map<String, Object> xaxis2;

    private Map<String, Object> yaxis2;

    private Map<String, Object> tooltip;

    private Map<String, Object> zoom;

    private List<Map<String, Object>> labels;

    private Map<String, String> background;

    private Map<String, String> fill;

    private Map<String, String> border;

    private Object bevel;

    private Map<String, Object> crosshair;

    private List<Map<String, Object>> arrows;

    private List<Object> xaxisvalues;

    private List<Object> yaxisvalues;

    private String scales;

    /**
     * isBase64 starts from the system default. isBase64AttrPresent records that the tag attribute
     * was given, so setParentValues overrides the chart set's value only in that case.
     */
    private boolean isBase64 = systemIsBase64, isBase64AttrPresent = false;

    /**
     * When its type is "full" and it has a url, setParentValues moves that url to the chart set
     * and removes it from this map.
     */
    private Map<String, Object> refresh;

    private Map<String, Object> options;

    private Map<String, Object> markers;

    private ChartsetTag _chartSet;

    private String x;

    private String y;

    /**
     * Enclosing ChartsetTag, or a private one created in doStartTag when the chart stands alone;
     * isChild tells the two apart.
     */
    private ChartsetTag _parentChartSetTag;

    /**
     * True when an enclosing ChartsetTag exists, as decided in setAncestor. When false, this tag
     * configures and renders the chart set itself.
     */
    private boolean isChild = true;

    private String theme;

    /**
     * Runs reset so a fresh instance starts with the same sentinel values the fields get after
     * each use.
     */
    public ChartTag() {
        reset();
    }

    /**
     * Gives same-package code the chart under construction; it is null before doStartTag and after
     * reset.
     */
    InteractiveChart getInteractiveChart() {
        return (InteractiveChart) this.iChart;

    }

    /**
     * Accepts the attribute and ignores it; no state changes.
     */
    public void setNewcharting(boolean newcharting) {

    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    /**
     * Looks up the name through pageContext.findAttribute, which searches page, request, session
     * and application scopes in that order. Anything not found, or not a ResultSet, throws
     * GraphQueryException with the name. This happens when the attribute is set, not in
     * doStartTag.
     */
    public void setQuery(String queryName) {
        this.query = this.pageContext.findAttribute(queryName);
        if (this.query == null || !(this.query instanceof ResultSet)) {
            throw new ChartSeriesTag.GraphQueryException(queryName);
        }
    }

    public void setItemColumn(String itemColumn) {
        this.itemColumn = itemColumn;
    }

    public void setStyle(String style) {
        _style = style;
    }

    public void setName(String name) {
        _name = name;
    }

    private String getName() {
        return _name;
    }

    /**
     * Trims and lowercases the value, e.g. " PNG " becomes "png"; the format must be non-null. The
     * field default "PNG" is used unchanged when this setter is never called.
     */
    public void setFormat(String format) {
        _format = format.trim().toLowerCase( );
    }

    public void setChartHeight(String height) {
        this.chartHeight = height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setChartWidth(String width) {
        this.chartWidth = width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setAspect3d(Map<String, Integer> map) {
        this.aspect3d = map;
    }

    public void setScaleR(Map<String, Integer> map) {
        this.scaleR = map;
    }

    public void setAlpha(double value) {
        this.alpha = value;
    }

    public void setPlot(Map<String, Object> map) {
        this.plot = map;
    }

    public void setRefresh(Map<String, Object> map) {
        this.refresh = map;
    }

    public void setPlotarea(Map<String, Object> map) {
        this.plotarea = map;
    }

    public void setPreview(Map<String, Object> map) {
        this.preview = map;
    }

    public void setXaxis(Map<String, Object> map) {
        this.xaxis = map;
    }

    public void setYaxis(Map<String, Object> map) {
        this.yaxis = map;
    }

    public void setXaxis2(Map<String, Object> map) {
        this.xaxis2 = map;
    }

    public void setYaxis2(Map<String, Object> map) {
        this.yaxis2 = map;
    }

    public void setScales(String value) {
        this.scales = value;
    }

    public void setZoom(Map<String, Object> map) {
        this.zoom = map;
    }

    public void setTooltip(Map<String, Object> map) {
        this.tooltip = map;
    }

    public void setLabels(List<Map<String, Object>> list) {
        this.labels = list;
    }

    public void setScaleFrom(int scaleFrom) {
        this.scaleFrom = scaleFrom;
    }

    public void setScaleTo(int scaleTo) {
        this.scaleTo = scaleTo;
    }

    /**
     * Stores 1 or 0 so doStartTag can tell an explicit false from an attribute that was never
     * given (-1).
     */
    public void setShowXGridlines(boolean showXGridlines) {
        if (showXGridlines) {
            this.showXGridlines = 1;
        } else {
            this.showXGridlines = 0;
        }
    }

    public void setShowYGridlines(boolean showYGridlines) {
        if (showYGridlines) {
            this.showYGridlines = 1;
        } else {
            this.showYGridlines = 0;
        }
    }

    public void setGridlines(int numGridlines) {
        this.gridlines = numGridlines;
    }

    public void setSeriesPlacement(String seriesPlacement) {
        this.seriesPlacement = seriesPlacement;
    }

    public void setLegend(Map<String, Object> map) {
        this.legend = map;
    }

    public void setForegroundColor(String color) {
        this .foregroundColor = color;
    }

    public void setDataBackgroundColor(String color) {
        this.dataBackgroundColor = color;
    }

    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    public void setBackground(Map<String, String> map) {
        this.background = map;
    }

    public void setFill(Map<String, String> map) {
        this.fill = map;
    }

    public void setBorder(Map<String, String> map) {
        this.border = map;
    }

    public void setBevel(Object object) {
        this.bevel = object;
    }

    public void setCrosshair(Map<String, Object> map) {
        this.crosshair = map;
    }

    public void setArrows(List<Map<String, Object>> list) {
        this.arrows = list;
    }

    public void setXaxisvalues(List<Object> list) {
        this.xaxisvalues = list;
    }

    public void setYaxisvalues(List<Object> list) {
        this.yaxisvalues = list;
    }

    public void setShowBorder(boolean showBorder)
    {
        if (showBorder) {
            this.showBorder = 1;
        } else {
            this.showBorder = 0;
        }
    }

    public void setFont(String font)
    {
        this.font = font;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setFontBold(boolean fontBold)
    {
        if (fontBold) {
            this.fontBold = 1;
        } else {
            this.fontBold = 0;
        }
    }

    public void setFontItalic(boolean fontItalic)
    {
        if (fontItalic) {
            this.fontItalic = 1;
        } else {
            this.fontItalic = 0;
        }
    }

    public void setXAxisTitle(String title)
    {
        this.xAxisTitle = title;
    }

    public void setYAxisTitle(String title)
    {
        this.yAxisTitle = title;
    }

    public void setTitle(Object title)
    {
        this.title = title;
    }

    public void setShow3D(boolean show3D)
    {
        if (show3D) {
            this.show3D = 1;
        } else {
            this.show3D = 0;
        }
    }

    public void setXOffset(double offset)
    {
        this.xOffset = offset;
    }

    public void setYOffset(double offset)
    {
        this.yOffset = offset;
    }

    public void setRotated(boolean rotated)
    {
        if (rotated) {
            this.rotated = 1;
        } else {
            this.rotated = 0;
        }
    }

    public void setShowLegend(boolean showLegend)
    {
        if (showLegend) {
            this.showLegend = 1;
        } else {
            this.showLegend = 0;
        }
    }

    public void setAdjustLayout(boolean adjustLayout)
    {
        if (adjustLayout) {
            this.adjustLayout = 1;
        } else {
            this.adjustLayout = 0;
        }
    }

    public void setLabelFormat(String format)
    {
        this.labelFormat = format;
    }

    public void setLabelMask(String labelMask)
    {
        this.labelMask = labelMask;
    }

    public void setTipStyle(String tipStyle)
    {
        this.tipStyle = tipStyle;
    }

    public void setTipBGColor(String color)
    {
        this.tipBGColor = color;
    }

    /**
     * The raw Map is stored unchecked; doStartTag passes it on only when it is non-null.
     */
    public void setMarkers(Map markers) {
        this.markers = markers;
    }

    public void setShowMarkers(boolean showMarkers)
    {
        if (showMarkers) {
            this.showMarkers = 1;
        } else {
            this.showMarkers = 0;
        }
    }

    public void setShowScaleMarkers(boolean showScaleMarkers)
    {
        this.showScaleMarkers = ((byte) (showScaleMarkers ? 1 : 0));
    }

    public void setMarkerSize(int markerSize)
    {
        this.markerSize = markerSize;
    }

    public void setPieSliceStyle(String pieSliceStyle)
    {
        this.pieSliceStyle = pieSliceStyle;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setSortXAxis(boolean sortXAxis)
    {
        if (sortXAxis) {
            this.sortXAxis = 1;
        } else {
            this.sortXAxis = 0;
        }
    }

    public void setXAxisType(String type)
    {
        this.xAxisType = type;
    }

    public void setYAxisType(String type)
    {
        this.yAxisType = type;
    }

    /**
     * Marks the attribute as present, so setParentValues pushes this value to the chart set even
     * when it equals the system default.
     */
    public void setBase64(boolean isBase64) {
        this.isBase64AttrPresent = true;
        this.isBase64 = isBase64;
    }

    public void setReturnAsInputStream(boolean b) {
        this._retIS = b;
    }

    public void setOptions(Map<String, Object> map) {
        this.options = map;
    }

    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * Checks nesting, attaches to a chart set, then builds the InteractiveChart and copies the
     * recorded attributes onto it. The sentinel checks mean only attributes that were given are
     * applied. Returns EVAL_BODY_BUFFERED so the body is evaluated into a buffer before doEndTag.
     */
    public int doStartTag() {

        this.onTagStart();
        // Called with true before any chart is built; its result is not kept.
        ServiceFactory.getNewGraphingService(true);
        // cfchart tags cannot be nested inside one another
        Tag parent = getParent();
        // Walks every ancestor, not just the direct parent, so a chart at any depth inside another
        // chart is rejected. The exception carries the outer tag's public name, or its class name
        // for a tag that is not a GenericTag.
        while (parent != null) {
            if (parent instanceof ChartTag) {
                String parentTag;
                if (parent instanceof GenericTag) {
                    parentTag = ((GenericTag) parent).getTagPublicName();
                } else {
                    parentTag = parent.getClass().getName();
                }
                throw new ChartInvalidParentTagException(parentTag);
            }
            parent = parent.getParent();
        }

        // The new ChartsetTag is only a fallback: setAncestor keeps it only when no enclosing
        // ChartsetTag is found.
        setAncestor(new ChartsetTag());

        // Only a standalone chart pushes its settings to the chart set; a nested one leaves them
        // alone. This runs before setRefresh below, so a full-refresh url has already been removed
        // from the refresh map the chart receives.
        if (this.isChild == false) {
            setParentValues();
        }

        // Read after setParentValues, because that call may change the chart set's renderer and
        // format.
        this.clientChart = this._parentChartSetTag.isClientChart();

        this.iChart = new InteractiveChart();
        InteractiveChart interactiveChart = (InteractiveChart) this.iChart;
        // Server-side rendering is simply the inverse of the chart set's client flag.
        interactiveChart.setServerSideChart(!this.clientChart);
        if (this.type != null) {
            interactiveChart.setType(this.type);
        }
        // query is null when no query attribute was given; the cast then passes null through.
        interactiveChart.setQuery((ResultSet) this.query);
        interactiveChart.setItemColumn(this.itemColumn);

        interactiveChart.setStyle(this._style);

        interactiveChart.setLegend(this.legend);

        if(this.x != null)
            interactiveChart.setXPosition(this.x);
        if(this.y != null)
            interactiveChart.setYPosition(this.y);

        interactiveChart.setAspect3d(this.aspect3d);
        interactiveChart.setScaleR(this.scaleR);
        // alpha stays -1 when unset; an explicit -1 is treated as unset too.
        if (this.alpha != -1) {
            interactiveChart.setAlpha(this.alpha);
        }
        interactiveChart.setPlot(this.plot);
        interactiveChart.setOptions(this.options);
        interactiveChart.setRefresh(this.refresh);
        interactiveChart.setPlotarea(this.plotarea);
        interactiveChart.setPreview(this.preview);
        interactiveChart.setXaxis(this.xaxis);
        interactiveChart.setYaxis(this.yaxis);
        interactiveChart.setXaxis2(this.xaxis2);
        interactiveChart.setYaxis2(this.yaxis2);
        interactiveChart.setScales(this.scales);
        interactiveChart.setTooltip(this.tooltip);
        interactiveChart.setZoom(this.zoom);
        interactiveChart.setLabels(this.labels);
        interactiveChart.setBackground(this.background);
        interactiveChart.setFill(this.fill);
        interactiveChart.setBorder(this.border);
        interactiveChart.setBevel(this.bevel);
        interactiveChart.setCrosshair(this.crosshair);
        interactiveChart.setArrows(this.arrows);
        interactiveChart.setxaxisvalues(this.xaxisvalues);
        interactiveChart.setyaxisvalues(this.yaxisvalues);
        // Unlike the map setters above, which pass null through, markers are applied only when
        // non-null.
        if(this.markers != null)
            interactiveChart.setMarkers(this.markers);

        // The "-1" default from reset marks an unset size; in that case the chart keeps its own
        // dimensions.
        if (this.chartHeight != "-1") {
            this.iChart.setGraphHeight(this.chartHeight);
        }

        if (this.chartWidth != "-1") {
            this.iChart.setGraphWidth(this.chartWidth);
        }

        if (this.height != "-1") {
            interactiveChart.setHeight(this.height);
        }

        if (this.width != "-1") {
            interactiveChart.setWidth(this.width);
        }

        if (this.scaleFrom != -1) {
            // The int bound is widened to a double for the chart, e.g. 100 becomes 100.0.
            this.iChart.setScaleFrom(new Integer(this.scaleFrom).doubleValue());
        }

        if (this.scaleTo != -1) {
            this.iChart.setScaleTo(new Integer(this.scaleTo).doubleValue());
        }

        if (this.showXGridlines == 1) {
            this.iChart.setShowXGridlines(true);
        } else if (this.showXGridlines == 0) {
            this.iChart.setShowXGridlines(false);
        }

        if (this.showYGridlines == 1) {
            this.iChart.setShowYGridlines(true);
        } else if (this.showYGridlines == 0) {
            this.iChart.setShowYGridlines(false);
        }

        if (this.gridlines > 0) {
            this.iChart.setNumGridelines(this.gridlines);
        }

        if (this.seriesPlacement != null) {
            this.iChart.setPlaceStyle(this.seriesPlacement);
        }

        if (this.foregroundColor != null) {
            this.iChart.setForegroundNGridColor(this.foregroundColor);
        }

        if (this.dataBackgroundColor != null) {
            this.iChart.setInnerColor(this.dataBackgroundColor);
        }

        if (this.backgroundColor != null) {
            this.iChart.setOuterColor(this.backgroundColor);
        }

        if (this.showBorder == 1) {
            this.iChart.setShowBorder(true);
        } else if (this.showBorder == 0) {
            this.iChart.setShowBorder(false);
        }

        if (this.font != null) {
            this.iChart.setFont(this.font);
        }

        if (this.fontSize != -1) {
            this.iChart.setFontSize(this.fontSize);
        }

        if (this.fontBold == 1) {
            this.iChart.setFontBold(true);
        } else if (this.fontBold == 0) {
            this.iChart.setFontBold(false);
        }

        if (this.fontItalic == 1) {
            this.iChart.setFontItalic(true);
        } else if (this.fontItalic == 0) {
            this.iChart.setFontItalic(false);
        }

        if (this.xAxisTitle != null) {
            this.iChart.setXAxisTitle(this.xAxisTitle);
        }

        if (this.yAxisTitle != null) {
            this.iChart.setYAxisTitle(this.yAxisTitle);
        }

        if (this.title instanceof String) {
            this.iChart.setTitle((String)title);
        } else if(this.title instanceof Map) {
            ((InteractiveChart) this.iChart).setTitleMap((Map)this.title);
        }

        if (this.show3D == 1) {
            this.iChart.setIs3D(true);
        } else if (this.show3D == 0) {
            this.iChart.setIs3D(false);
        }

        if (this.xOffset != -1) {
            this.iChart.setXOffset(this.xOffset);
        }

        if (this.yOffset != -1) {
            this.iChart.setYOffset(this.yOffset);
        }

        if (this.rotated == 1) {
            this.iChart.setRotated(true);
        } else if (this.rotated == 0) {
            this.iChart.setRotated(false);
        }

        if (this.showLegend == 1) {
            this.iChart.setHasLegend(true);
        } else if (this.showLegend == 0) {
            this.iChart.setHasLegend(false);
        }

        if (this.adjustLayout == 1) {
            ((InteractiveChart) this.iChart).setAdjustLayout(true);
        } else if (this.adjustLayout == 0) {
            ((InteractiveChart) this.iChart).setAdjustLayout(false);
        }

        if (this.labelFormat != null) {
            this.iChart.setLabelFormat(this.labelFormat);
        }

        if (this.labelMask != null) {
            this.iChart.setLabelMask(this.labelMask);
        }

        if (this.tipStyle != null) {
            this.iChart.setTipStyle(this.tipStyle);
        }

        if (this.tipBGColor != null) {
            this.iChart.setTipBackgroundColor(this.tipBGColor);
        }

        if (this.showMarkers == 1) {
            this.iChart.setShowMarkers(true);
        } else if (this.showMarkers == 0) {
            this.iChart.setShowMarkers(false);
        }

        if (this.showScaleMarkers == 1) {
            this.iChart.setShowScaleMarkers(true);
        } else if (this.showScaleMarkers == 0) {
            this.iChart.setShowScaleMarkers(false);
        }

        if (this.markerSize != -1) {
            this.iChart.setMarkerSize(this.markerSize);
        }

        if (this.pieSliceStyle != null) {
            this.iChart.setPieSliceStyle(this.pieSliceStyle);
        }

        if (this.url != null) {
            this.iChart.setUrl(this.url);
        }

        if (this.sortXAxis == 1) {
            this.iChart.setSortColumnNames(true);
        } else if (this.sortXAxis == 0) {
            this.iChart.setSortColumnNames(false);
        }

        // Axis types are lowercased before they are passed on, e.g. "Scale" becomes "scale".
        if (this.xAxisType != null) {
            this.iChart.setXAxisType(this.xAxisType.toLowerCase());
        }

        if (this.yAxisType != null) {
            this.iChart.setYAxisType(this.yAxisType.toLowerCase());
        }

        return EVAL_BODY_BUFFERED;
    }

    /**
     * Non-static inner class, so each instance is tied to a ChartTag; parentTag holds the name of
     * the outer chart tag that was found.
     */
    public class ChartInvalidParentTagException extends ApplicationException {
        public String parentTag = "";

        public ChartInvalidParentTagException(String parentTag)
        {
            this.parentTag = parentTag;
        }
    }

    /**
     * Carries a theme file name in its public file field.
     */
    public static class UnknownThemeFileException extends NeoException {
        public String file;
        public UnknownThemeFileException(String file) {
            this.file = file;
        }
    }

    /**
     * Carries a style file name in its public file field.
     */
    public static class UnknownStyleFileException extends NeoException {
        public String file;
        public UnknownStyleFileException(String file) {
            this.file = file;
        }
    }
    /**
     * Adds the finished chart to the chart set in every case; a nested chart writes nothing here.
     * A standalone chart then writes its set's output to the page. Either way, the tag resets its
     * recorded attributes and returns EVAL_PAGE.
     */
    public int doEndTag() throws RuntimeServiceImpl.FileNotFoundException {

        interactiveChartSet.addChart(((InteractiveChart) this.iChart));

        if (this.isChild == false) {
            // When the writer is a CFOutput, cfoutput mode is switched on before the chart markup
            // is written.
            if (super.out instanceof CFOutput) {
                ((CFOutput) super.out).cfoutput(true);
            }
            try {
                // Client charts print the set's chartRenderer markup. ApplicationException passes
                // through unchanged. Any other exception, including an IOException from print, is
                // wrapped in RuntimeException because this inner catch sees it first.
                if (clientChart) {
                    try {
                        String chartRenderer = interactiveChartSet.chartRenderer();
                        super.out.print(chartRenderer);
                    } catch (ApplicationException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    // Server charts go through serverChartRenderer with the base64 flag, name,
                    // return-as-stream flag and page objects. Printing is skipped when it returns
                    // null or the "" literal.
                    FusionContext fusionContext = getfContext();
                    Object renderedChart = interactiveChartSet.serverChartRenderer(isBase64, getName(), _retIS, (NeoPageContext) pageContext, request, getParent(), fusionContext);
                    if(renderedChart != null && renderedChart != "")
                      super.out.print(renderedChart);
                }
            } catch (IOException ex) {
                // Only IOExceptions that escape the server branch reach here; they are wrapped in
                // GraphIOException.
                throw new GraphIOException(ex);
            }
        }
        // reset runs after rendering so the next use of this instance starts from sentinel values.
        // It also re-reads interactiveChartSet from the parent tag, which is still set.
        this.reset();
        this.onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * Accepts a series and discards it; no state changes here.
     */
    protected void addDataSeries(GraphDataSeries ds) {
    }

    /**
     * Copies chart-wide settings from this standalone tag to its private chart set and its
     * InteractiveChartSet. validateFormat runs after format and renderer are set, so it checks the
     * final pair.
     */
    protected void setParentValues() {
        this._parentChartSetTag.setFormat(this._format);
        if (isBase64AttrPresent) {
            this._parentChartSetTag.setBase64(this.isBase64);
        }
        if (renderer != null) {
            this._parentChartSetTag.setRenderer(renderer);
            this.interactiveChartSet.setRenderer(this.renderer);
        }
        this._parentChartSetTag.validateFormat();
        this.interactiveChartSet.setServerSideChart(!this._parentChartSetTag.isClientChart());
        this.interactiveChartSet.setImageFormat(_format);
        // height wins over chartHeight when both are given. Widths differ: both branches can run,
        // and chartWidth, applied second, overrides width. For example, width 400 and chartWidth
        // 300 leave the set at 300.
        if (this.height != "-1") {
            this.interactiveChartSet.setHeight(this.height);
        } else if (this.chartHeight != "-1") {
            this.interactiveChartSet.setHeight(this.chartHeight);
        }
        if (this.width != "-1") {
            this.interactiveChartSet.setWidth(this.width);
        }
        if (this.chartWidth != "-1") {
            this.interactiveChartSet.setWidth(this.chartWidth);
        }

        // The nested ifs require a refresh map whose type is a String equal to "full", ignoring
        // case, and that has a url. The url then becomes the set's data URL and is removed from
        // the stored refresh map. A map without a type entry throws NullPointerException here.
        if(this.refresh != null)
            if(((String)this.refresh.get("type")).equalsIgnoreCase("full"))
                if(this.refresh.get("url") != null) {
                    this.interactiveChartSet.setDataUrl((String)this.refresh.get("url"));
                    this.refresh.remove("url");
                }

        if(this.theme != null) {
            this.interactiveChartSet.setTheme(this.theme);

        }

        if(this.id != null)
            this.interactiveChartSet.setId(this.id);

        // Registers cfajax.js with the page's HtmlAssembler; only standalone charts reach this.
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
        htmlAssembler.importJS("/package/cfajax.js");
    }

    /**
     * findAncestorWithClass searches all ancestors for a ChartsetTag. When none exists, the given
     * tag becomes the parent and isChild turns false. The chart set reference is then refreshed to
     * match.
     */
    protected void setAncestor(Tag ancestor) {
        this._parentChartSetTag = (ChartsetTag) findAncestorWithClass(this, ChartsetTag.class);
        this.isChild = true;
        if (this._parentChartSetTag == null) {
            this.isChild = false;
            this._parentChartSetTag = (ChartsetTag) ancestor;
        }
        resetChartSetObjects();
    }

    /**
     * Leaves interactiveChartSet unchanged when there is no parent tag, as during the
     * constructor's reset.
     */
    private void resetChartSetObjects() {
        if (this._parentChartSetTag != null) {
            this.interactiveChartSet = this._parentChartSetTag.getInteractiveChartSet();
        }
    }

    /**
     * Wraps the IOException caught in doEndTag during server rendering.
     */
    public class GraphIOException extends NeoException {
        GraphIOException(Throwable th) {
            super(th);
        }
    }

    /**
     * Clears the recorded attributes, then drops the parent chart set tag before the superclass
     * release.
     */
    public void release() {
        reset();
        this._parentChartSetTag = null;
        super.release();
    }

    /**
     * Restores sentinel or null values for the fields listed here. Fields not listed, such as
     * _format, renderer, theme, id, options, markers, xaxis2 and yaxis2, keep their last values.
     */
    protected void reset() {
        _name = null;
        _retIS = false;
        _style = null;
        iChart = null;
        _graph = null;

        clientChart = false;

        type = null;
        query = null;
        itemColumn = null;

        chartHeight = "-1";
        chartWidth = "-1";
        height = "-1";
        width = "-1";
        scaleFrom = -1;
        scaleTo = -1;
        showXGridlines = -1;
        showYGridlines = -1;
        gridlines = 0;
        seriesPlacement = null;
        legend = null;

        foregroundColor = null;
        dataBackgroundColor = null;
        backgroundColor = null;

        showBorder = -1;
        font = null;
        fontSize = -1;
        fontBold = -1;
        fontItalic = -1;
        xAxisTitle = null;
        yAxisTitle = null;
        title = null;
        show3D = -1;
        xOffset = -1;
        yOffset = -1;
        rotated = -1;
        showLegend = -1;
        adjustLayout = -1;
        labelFormat = null;
        labelMask = null;
        tipStyle = null;
        tipBGColor = null;
        showMarkers = -1;
        markerSize = -1;
        pieSliceStyle = null;
        url = null;
        sortXAxis = -1;
        xAxisType = null;
        yAxisType = null;

        aspect3d = null;
        scaleR = null;
        alpha = -1;
        plot = null;
        plotarea = null;
        preview = null;
        xaxis = null;
        yaxis = null;
        tooltip = null;
        zoom = null;
        labels = null;
        background = null;
        fill = null;
        border = null;
        bevel = null;
        crosshair = null;
        arrows = null;
        xaxisvalues = null;
        yaxisvalues = null;
        scales = null;
        refresh = null;
        // Returns to the system default and clears the presence flag, so a later use without the
        // attribute does not override the chart set.
        isBase64 = systemIsBase64;
        isBase64AttrPresent = false;
        x = null;
        y = null;

        resetChartSetObjects();
    }

    /**
     * Empty: adds no imports to the assembler.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
    }

}
