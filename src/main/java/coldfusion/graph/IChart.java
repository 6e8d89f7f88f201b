/*
 * Lists the chart settings that the chart tag sets one by one; InteractiveChart implements each of
 * them by recording the value under the setting's own name.
 */
package coldfusion.graph;

/**
 * The settings that every chart has (cfchart's attributes of size, scale, grid, colours, fonts,
 * titles, legend, markers, labels and axes), as the chart tag gives them.
 */
public interface IChart
{
    /**
     * Sizes are taken as strings, as the tag gives them, with no parsing at this level.
     */
    void setGraphHeight(String height);

    void setGraphWidth(String width);

    /**
     * The primitive settings can't be given as null, so in InteractiveChart, where null removes a
     * setting, once set they stay set.
     */
    void setScaleFrom(double from);

    void setScaleTo(double to);

    void setShowXGridlines(boolean show);

    void setShowYGridlines(boolean show);

    void setNumGridelines(int count);

    /** How series share the plot: default, cluster, stacked or percent. */
    void setPlaceStyle(String placement);

    void setForegroundNGridColor(String color);

    /** The colour behind the data (the plot area). */
    void setInnerColor(String color);

    /** The colour of the whole chart. */
    void setOuterColor(String color);

    void setShowBorder(boolean show);

    void setFont(String font);

    void setFontSize(int size);

    void setFontBold(boolean bold);

    void setFontItalic(boolean italic);

    void setXAxisTitle(String title);

    void setYAxisTitle(String title);

    void setTitle(String title);

    void setIs3D(boolean is3D);

    void setXOffset(double offset);

    void setYOffset(double offset);

    void setRotated(boolean rotated);

    void setHasLegend(boolean legend);

    /**
     * The label format and mask are plain strings, with no check at this level.
     */
    void setLabelFormat(String format);

    void setLabelMask(String mask);

    void setTipStyle(String style);

    void setTipBackgroundColor(String color);

    void setShowMarkers(boolean show);

    void setShowScaleMarkers(boolean show);

    void setMarkerSize(int size);

    void setPieSliceStyle(String style);

    /** The link of a data point, with $ITEMLABEL$, $VALUE$ and $SERIESLABEL$ standing for the point's. */
    void setUrl(String url);

    void setSortColumnNames(boolean sort);

    void setXAxisType(String type);

    void setYAxisType(String type);
}
