package coldfusion.graph;

import java.io.IOException;

/**
 * Draws the charts of a chart set: the charting module's service (ServiceFactory's graphing
 * service) implements it.
 */
public interface ChartRenderer
{
    /** The picture as an image file's bytes, in the format png or jpg. */
    byte[] renderImage(InteractiveChartSet set, String format) throws IOException;

    /** The picture as an SVG element, for a chart of an HTML page. */
    String renderSvg(InteractiveChartSet set);
}
