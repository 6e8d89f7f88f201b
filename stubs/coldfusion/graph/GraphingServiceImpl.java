/*
 * Splits the set's height evenly among its charts and turns each chart into a flat list of Shape
 * records tagged 'r', 'l', 'a' or text, in pixel coordinates with y growing downward. renderImage
 * and renderSvg each call layout afresh and only translate those records, so a change to geometry
 * belongs in layout and shows in both outputs. Bar and line values are scaled between a min and
 * max that start at zero and widen to the data, unless scaleFrom or scaleTo are Doubles. Colours
 * come from a hex spec or a java.awt.Color field name, else from the palette by index.
 */
package coldfusion.graph;

import coldfusion.server.ServiceBase;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the charting module's service and its chart renderer, which can't be had here.
 * It is a plain renderer that lets cfchart's code run: each chart of a set is drawn in its share
 * of the picture as its title and plain shapes of its series' data (bars, or lines for line,
 * curve, step, area and scatter series, or slices for a pie), with no legend, axes or styles;
 * the same shapes are drawn into an image (png, jpg) or written as SVG.
 */
public class GraphingServiceImpl extends ServiceBase implements ChartRenderer
{
    private static final Color[] PALETTE = {new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
        new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b)};

    /** A shape of the picture: a rectangle, line or pie slice (x, y, w, h, start, extent) or a text. */
    private static final class Shape
    {
        final char kind;
        final double[] v;
        final Color color;
        final String text;

        Shape(char kind, Color color, String text, double... v)
        {
            this.kind = kind;
            this.color = color;
            this.text = text;
            this.v = v;
        }
    }

    private static Color color(String spec, int index)
    {
        if (spec != null) {
            String s = spec.trim();
            try {
                if (s.startsWith("#")) {
                    return new Color(Integer.parseInt(s.substring(1), 16));
                }
                return (Color) Color.class.getField(s.toLowerCase(Locale.ROOT)).get(null);
            } catch (ReflectiveOperationException | NumberFormatException ex) {
                // not a colour: the palette's
            }
        }
        return PALETTE[index % PALETTE.length];
    }

    private static List<Shape> layout(InteractiveChartSet set)
    {
        List<Shape> shapes = new ArrayList<>();
        int n = Math.max(1, set.getCharts().size());
        double w = set.getWidth(), h = set.getHeight() / (double) n;
        for (int c = 0; c < set.getCharts().size(); c++) {
            InteractiveChart chart = set.getCharts().get(c);
            double top = c * h;
            Object title = chart.getSetting("title");
            if (title instanceof String) {
                shapes.add(new Shape('t', Color.BLACK, (String) title, w / 2, top + 16));
            }
            double x0 = 30, y0 = top + 24, pw = w - 40, ph = h - 44;
            List<GraphDataSeries> series = chart.getSeries();
            if (!series.isEmpty() && series.get(0).getType().equals("pie")) {
                GraphDataSeries s = series.get(0);
                double total = 0, start = 90;
                for (GraphDataSeries.Point p : s.getPoints()) {
                    total += p.value == null ? 0 : Math.abs(p.value);
                }
                double d = Math.min(pw, ph);
                for (int i = 0; i < s.getPoints().size() && total > 0; i++) {
                    GraphDataSeries.Point p = s.getPoints().get(i);
                    double extent = 360 * (p.value == null ? 0 : Math.abs(p.value)) / total;
                    Color col = color(i < s.getColorList().size() ? s.getColorList().get(i) : null, i);
                    shapes.add(new Shape('a', col, p.item, x0 + (pw - d) / 2, y0, d, d, start, -extent));
                    start -= extent;
                }
                continue;
            }
            Set<String> items = new LinkedHashSet<>();
            double max = 0, min = 0;
            for (GraphDataSeries s : series) {
                for (GraphDataSeries.Point p : s.getPoints()) {
                    items.add(p.item);
                    if (p.value != null) {
                        max = Math.max(max, p.value);
                        min = Math.min(min, p.value);
                    }
                }
            }
            Object from = chart.getSetting("scaleFrom"), to = chart.getSetting("scaleTo");
            min = from instanceof Double ? (Double) from : min;
            max = to instanceof Double ? (Double) to : max;
            double range = max - min == 0 ? 1 : max - min;
            List<String> cats = new ArrayList<>(items);
            double slot = pw / Math.max(1, cats.size());
            shapes.add(new Shape('l', Color.GRAY, null, x0, y0 + ph, x0 + pw, y0 + ph));
            shapes.add(new Shape('t', Color.DARK_GRAY, format(max), x0 - 4, y0 + 4));
            for (int i = 0; i < cats.size(); i++) {
                shapes.add(new Shape('t', Color.DARK_GRAY, cats.get(i), x0 + slot * (i + 0.5), y0 + ph + 14));
            }
            for (int si = 0; si < series.size(); si++) {
                GraphDataSeries s = series.get(si);
                Color col = color(s.getColor(), si);
                boolean line = s.getType().matches("line|curve|step|area|scatter");
                double bw = slot * 0.8 / series.size(), px = -1, py = -1;
                for (GraphDataSeries.Point p : s.getPoints()) {
                    if (p.value == null) {
                        continue;
                    }
                    int i = cats.indexOf(p.item);
                    double y = y0 + ph - (p.value - min) / range * ph;
                    if (line) {
                        double x = x0 + slot * (i + 0.5);
                        if (px >= 0) {
                            shapes.add(new Shape('l', col, null, px, py, x, y));
                        }
                        px = x;
                        py = y;
                    } else {
                        double x = x0 + slot * i + slot * 0.1 + bw * si, base = y0 + ph - (0 - min) / range * ph;
                        shapes.add(new Shape('r', col, p.item + ": " + format(p.value), x, Math.min(y, base), bw, Math.abs(base - y)));
                    }
                }
            }
        }
        return shapes;
    }

    private static String format(double d)
    {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    public byte[] renderImage(InteractiveChartSet set, String format) throws IOException
    {
        boolean jpg = format != null && format.toLowerCase(Locale.ROOT).startsWith("jp");
        BufferedImage image = new BufferedImage(set.getWidth(), set.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, set.getWidth(), set.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.setStroke(new BasicStroke(2f));
        for (Shape s : layout(set)) {
            g.setColor(s.color);
            switch (s.kind) {
                case 'r': g.fill(new Rectangle2D.Double(s.v[0], s.v[1], s.v[2], s.v[3])); break;
                case 'l': g.draw(new Line2D.Double(s.v[0], s.v[1], s.v[2], s.v[3])); break;
                case 'a': g.fill(new Arc2D.Double(s.v[0], s.v[1], s.v[2], s.v[3], s.v[4], s.v[5], Arc2D.PIE)); break;
                default:
                    g.drawString(s.text, (float) (s.v[0] - g.getFontMetrics().stringWidth(s.text) / 2.0), (float) s.v[1]);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, jpg ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private static String hex(Color c)
    {
        return String.format("#%06x", c.getRGB() & 0xffffff);
    }

    private static String xml(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public String renderSvg(InteractiveChartSet set)
    {
        StringBuilder b = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + set.getWidth() + "\" height=\""
                + set.getHeight() + "\" font-family=\"sans-serif\" font-size=\"11\">");
        for (Shape s : layout(set)) {
            String fill = hex(s.color);
            switch (s.kind) {
                case 'r':
                    b.append(String.format(Locale.ROOT, "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"><title>%s</title></rect>",
                            s.v[0], s.v[1], s.v[2], s.v[3], fill, xml(s.text)));
                    break;
                case 'l':
                    b.append(String.format(Locale.ROOT, "<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"%s\" stroke-width=\"2\"/>",
                            s.v[0], s.v[1], s.v[2], s.v[3], fill));
                    break;
                case 'a': {
                    double cx = s.v[0] + s.v[2] / 2, cy = s.v[1] + s.v[3] / 2, r = s.v[2] / 2;
                    double a1 = Math.toRadians(s.v[4]), a2 = Math.toRadians(s.v[4] + s.v[5]);
                    b.append(String.format(Locale.ROOT, "<path d=\"M%.1f,%.1f L%.1f,%.1f A%.1f,%.1f 0 %d,1 %.1f,%.1f Z\" fill=\"%s\"><title>%s</title></path>",
                            cx, cy, cx + r * Math.cos(a1), cy - r * Math.sin(a1), r, r, Math.abs(s.v[5]) > 180 ? 1 : 0,
                            cx + r * Math.cos(a2), cy - r * Math.sin(a2), fill, xml(s.text)));
                    break;
                }
                default:
                    b.append(String.format(Locale.ROOT, "<text x=\"%.1f\" y=\"%.1f\" text-anchor=\"middle\" fill=\"%s\">%s</text>",
                            s.v[0], s.v[1], fill, xml(s.text)));
            }
        }
        return b.append("</svg>").toString();
    }
}
