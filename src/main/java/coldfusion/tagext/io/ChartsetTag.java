/*
 * Checks a chart set's format and renderer. The setters trim and lowercase what they are given.
 * validateFormat then accepts only the known formats, and a renderer only together with the html
 * format. isClientChart tells callers whether the chart is drawn in the page rather than made as
 * an image. Each tag instance owns one InteractiveChartSet, which getInteractiveChartSet hands
 * out.
 */
package coldfusion.tagext.io;

import coldfusion.graph.InteractiveChartSet;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * The set that charts are drawn in, with the format of the picture (html for a chart drawn in
 * the browser's page; png, jpg or jpeg for an image made on the server), its renderer and
 * whether an image is kept as base64. A cfchart outside any set makes one of its own.
 */
public class ChartsetTag extends GenericTag
{
    private static final long serialVersionUID = 1L;

    /**
     * The format when none is set; setFormat(null) also falls back to it.
     */
    private String format = "png";
    private String renderer;
    private boolean base64;
    /**
     * Made together with the tag, so every call of getInteractiveChartSet on one instance returns
     * the same set.
     */
    private final InteractiveChartSet interactiveChartSet = new InteractiveChartSet();

    /**
     * The chart format {format} is not supported. Use html, png, jpg or jpeg.
     */
    public static class InvalidChartFormatException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String format;

        public InvalidChartFormatException(String format)
        {
            this.format = format;
        }
    }

    /**
     * The chart renderer {renderer} can't be used with the format {format}. A renderer (svg or canvas) applies to html charts only.
     */
    public static class InvalidChartRendererException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;

        public String renderer;
        public String format;

        public InvalidChartRendererException(String renderer, String format)
        {
            this.renderer = renderer;
            this.format = format;
        }
    }

    public void setFormat(String format)
    {
        // Trimmed and lowercased, so " PNG " is stored as "png" and passes the exact comparisons
        // in validateFormat.
        this.format = format == null ? "png" : format.trim().toLowerCase();
    }

    public void setRenderer(String renderer)
    {
        // null means no renderer, and validateFormat then skips the renderer check.
        this.renderer = renderer == null ? null : renderer.trim().toLowerCase();
    }

    public void setBase64(boolean base64)
    {
        this.base64 = base64;
    }

    public boolean isBase64()
    {
        return base64;
    }

    /** True for an html chart, which the browser's page shows. */
    public boolean isClientChart()
    {
        return format.equals("html");
    }

    /** Checks the format and the renderer together. */
    public void validateFormat()
    {
        // The format is tested first, so a bad format is reported even when the renderer is also
        // wrong.
        if (!format.equals("html") && !format.equals("png") && !format.equals("jpg") && !format.equals("jpeg")) {
            throw new InvalidChartFormatException(format);
        }
        // A renderer needs html and must be svg or canvas. svg with png throws, canvas with html
        // passes, and svg with html passes.
        if (renderer != null && (!isClientChart() || (!renderer.equals("svg") && !renderer.equals("canvas")))) {
            throw new InvalidChartRendererException(renderer, format);
        }
    }

    public InteractiveChartSet getInteractiveChartSet()
    {
        return interactiveChartSet;
    }
}
