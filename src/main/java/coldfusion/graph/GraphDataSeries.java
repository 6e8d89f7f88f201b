/*
 * Holds one series' data as the chart tags fill it: the type is fixed at construction, the label
 * and colours are set later, and points are appended in the order they are drawn.
 */
package coldfusion.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One series of a chart (cfchartseries): its label, type (bar, line, pie...), colour or colour
 * list, and its data points in order, each an item label and a number (null for no value).
 */
public class GraphDataSeries implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** One data point. */
    public static final class Point implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final String item;
        public final Double value;

        public Point(String item, Double value)
        {
            this.item = item;
            this.value = value;
        }
    }

    private final String type;
    private String label;
    private String color;
    private List<String> colorList = Collections.emptyList();
    private final List<Point> points = new ArrayList<>();

    public GraphDataSeries(String type)
    {
        // A null type means bar; otherwise it is trimmed and lowercased, so " Line " is stored as
        // "line".
        this.type = type == null ? "bar" : type.trim().toLowerCase();
    }

    public String getType()
    {
        return type;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    /** Colours for the points in turn (a pie's slices). */
    public List<String> getColorList()
    {
        return colorList;
    }

    public void setColorList(List<String> colors)
    {
        // The list is copied, so later changes to the caller's list don't reach the series; null
        // gives an empty list.
        this.colorList = colors == null ? Collections.emptyList() : new ArrayList<>(colors);
    }

    public void addPoint(String item, Double value)
    {
        points.add(new Point(item, value));
    }

    public List<Point> getPoints()
    {
        // The view can't be changed through it but shows points added after the call.
        return Collections.unmodifiableList(points);
    }
}
