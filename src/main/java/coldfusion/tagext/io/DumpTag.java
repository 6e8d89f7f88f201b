/*
 * Builds a tree of Table objects from a value, then writes that tree as HTML or as indented text.
 * doStartTag first works out the target (page or console) and the form (html or text). table and
 * tableOf then turn the value into Tables, recursing through table, which keeps path so that a
 * value already being shown is not shown again. write walks the finished tree. entries orders
 * struct keys, and escape guards every piece of text put into the HTML.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.StructOrdered;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.DumpHelper;
import coldfusion.xml.XmlNodeList;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * cfdump: shows a value as nested tables, in plain HTML (format html, the default) or as indented
 * text (format text): structs (keys in order), arrays, queries (up to top rows), components (their
 * this scope), XML elements (name, attributes, text and child elements) and Java objects (their
 * class, public fields and methods, through DumpHelper). top also limits how deep nested structs
 * are shown; with expand="no" the HTML tables start collapsed. output is browser (the page) or
 * console (the server's standard output). In a function with output="false" the dump still goes
 * to the page (the compiler sets insideFunctionNode).
 */
public class DumpTag extends GenericTag
{
    private Object var;
    private String label;
    /**
     * Integer.MAX_VALUE means no limit on query rows, array items or struct depth.
     */
    private int top = Integer.MAX_VALUE;
    /** The values being shown, from the dumped one down to the current one. */
    private final Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean expand = true;
    private String format;
    /**
     * Compared with equalsIgnoreCase after a trim, so " Console " selects the console.
     */
    private String output = "browser";
    /**
     * When true and the page has a CFOutput, the dump is written there rather than to the tag's
     * out writer.
     */
    private boolean insideFunctionNode;

    public void setVar(Object var)
    {
        this.var = var;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setTop(int top)
    {
        this.top = top;
    }

    public void setExpand(boolean expand)
    {
        this.expand = expand;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    public void setOutput(String output)
    {
        this.output = output;
    }

    public void setInsideFunctionNode(boolean inside)
    {
        this.insideFunctionNode = inside;
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        boolean browser = "browser".equalsIgnoreCase(output.trim());
        if (!browser && !"console".equalsIgnoreCase(output.trim()))
            throw new IllegalAttributeValueException("cfdump", "output", "it must be browser or console");
        // With no format, the browser gets HTML and the console gets text. Any format other than
        // "text" gives HTML, so format="xml" still writes HTML.
        boolean html = format == null ? browser : !"text".equalsIgnoreCase(format.trim());
        StringBuilder sb = new StringBuilder();
        // The tree is built before the label is applied, so for a Table the label prefixes its
        // title: label "orders" on a query gives the title "orders - query".
        Object value = table(var, 0);
        if (label != null && value instanceof Table)
            ((Table) value).title = label + " - " + ((Table) value).title;
        else if (label != null)
            sb.append(html ? escape(label) : label).append(": ");
        write(sb, value, html, 0);
        // Text output ends with a line break, so consecutive console dumps start on lines of their
        // own.
        if (!html)
            sb.append(System.lineSeparator());
        // A console dump goes only to standard output and nothing is written to the page.
        if (!browser) {
            System.out.print(sb);
            return SKIP_BODY;
        }
        CFOutput cfout = ((NeoPageContext) pageContext).getCFOutput();
        try {
            (insideFunctionNode && cfout != null ? cfout : out).write(sb.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * A value as shown; one that holds itself (a child component's this.parent) is named where it
     * comes again, not shown again.
     */
    private Object table(Object value, int depth)
    {
        // path compares by identity and holds only the values being shown above this one. For a
        // struct s with s.self = s, the self row shows "[circular reference]". null is never
        // added, so null values never count as repeats.
        if (value != null && !path.add(value))
            return "[circular reference]";
        try {
            return tableOf(value, depth);
        } finally {
            // Removing in finally keeps path matched to the current branch even if tableOf throws.
            // Because of this, an object that appears twice side by side (not nested in itself) is
            // shown both times.
            path.remove(value);
        }
    }

    /**
     * A value as shown: a Table for complex values, text for simple ones.
     */
    private Object tableOf(Object value, int depth)
    {
        // A proxy is unwrapped to its object. When it has no object, it is shown as its class,
        // whose static fields carry the values.
        if (value instanceof JavaProxy)
            value = ((JavaProxy) value).getObject() != null ? ((JavaProxy) value).getObject() : ((JavaProxy) value).getClazz();
        // Only the first node of an XML node list is shown.
        if (value instanceof XmlNodeList)
            value = ((XmlNodeList) value).getFirstNode();
        if (value == null)
            return "[undefined]";
        // Tested before IsSimpleValue so that an empty string is visible rather than printed as
        // nothing.
        if (value instanceof String && ((String) value).isEmpty())
            return "[empty string]";
        if (CFPage.IsSimpleValue(value))
            return Cast._String(value);
        if (value instanceof UDFMethod)
            return "function " + ((UDFMethod) value).getName();
        Table t;
        if (value instanceof QueryTable) {
            QueryTable q = (QueryTable) value;
            String[] columns = q.getColumnNames();
            // The extra first column holds 1-based row numbers under a blank head. Columns id and
            // name give the head ["", "id", "name"] and a first row of ["1", id value, name
            // value].
            t = new Table("query", new String[columns.length + 1]);
            System.arraycopy(columns, 0, t.head, 1, columns.length);
            t.head[0] = "";
            // top limits the rows. Each cell is shown one level deeper.
            for (int r = 0; r < Math.min(q.getRowCount(), top); r++) {
                Object[] row = new Object[columns.length + 1];
                row[0] = String.valueOf(r + 1);
                for (int c = 0; c < columns.length; c++)
                    row[c + 1] = table(q.getRow(r).getColumn(c), depth + 1);
                t.rows.add(row);
            }
        } else if (value instanceof TemplateProxy) {
            // Tested before Map, so a component's this scope is shown at any depth; the top depth
            // limit applies only to plain structs.
            t = entries("component " + ((TemplateProxy) value).getCfcFullyQualifiedName(), (Map) value, depth);
        } else if (value instanceof Map) {
            // With top=1 the outer struct (depth 0) is shown with its entries, and a struct nested
            // inside it (depth 1) is shown only as the word "struct".
            if (depth >= top)
                return "struct";
            t = entries("struct", (Map) value, depth);
        } else if (CFPage.IsArray(value)) {
            t = new Table("array", null);
            // Covers both List values and Java arrays; top limits the items, which are keyed 1, 2
            // and so on.
            int n = value instanceof List ? ((List) value).size() : java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < Math.min(n, top); i++)
                t.add(String.valueOf(i + 1), table(value instanceof List ? ((List) value).get(i) : java.lang.reflect.Array.get(value, i), depth + 1));
        } else if (value instanceof Node) {
            // A Document is shown through its root element.
            Node node = value instanceof Document ? ((Document) value).getDocumentElement() : (Node) value;
            if (!(node instanceof Element))
                return node.getNodeValue();
            t = new Table("xml element", null);
            t.add("XmlName", node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            // Attributes are keyed with a leading "@" so that they can't clash with child element
            // names in the same table.
            for (int i = 0; i < attrs.getLength(); i++)
                t.add("@" + attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            StringBuilder text = new StringBuilder();
            // Each child element gets a row of its own, so repeated names give repeated rows. Text
            // and CDATA pieces are joined, and other node types are skipped.
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element)
                    t.add(child.getNodeName(), table(child, depth + 1));
                else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                    text.append(child.getNodeValue());
            }
            // Whitespace-only text between elements adds no XmlText row. Non-blank text is trimmed
            // and placed after the child rows.
            if (text.toString().trim().length() > 0)
                t.add("XmlText", text.toString().trim());
        } else if (DumpHelper.getMetaData(value) != null) {
            // The helper's metadata is shown at the same depth as the value, and its title is
            // replaced by the helper's label for the value.
            Object shown = table(DumpHelper.getMetaData(value), depth);
            if (shown instanceof Table)
                ((Table) shown).title = DumpHelper.getLabel(value);
            return shown;
        } else {
            // A Class value is described as that class itself, not as java.lang.Class.
            Class c = value instanceof Class ? (Class) value : value.getClass();
            t = new Table("object of " + DumpHelper.getTypeName(c), null);
            t.add("Class", DumpHelper.getTypeName(c));
            Table fields = new Table("fields", null);
            for (Field f : DumpHelper.getAllFields(c)) {
                try {
                    // a field's value is shown when it is simple, else its class is; a class
                    // has values only in its static fields
                    Object v = value instanceof Class && !Modifier.isStatic(f.getModifiers()) ? f.getType() : f.get(value);
                    // null and simple values go through table, so null shows as "[undefined]".
                    // Complex values are shown only as their type name, which keeps the dump from
                    // walking object graphs.
                    fields.add(f.getName(), v == null || CFPage.IsSimpleValue(v) ? table(v, depth) : DumpHelper.getTypeName(v instanceof Class ? (Class) v : v.getClass()));
                } catch (IllegalAccessException e) {
                    // One unreadable field is marked and does not stop the rest of the dump.
                    fields.add(f.getName(), "[not accessible]");
                }
            }
            // The Fields row appears only when there are fields, while the Methods row is always
            // added, even when empty.
            if (!fields.rows.isEmpty())
                t.add("Fields", fields);
            Table methods = new Table("methods", null);
            for (Method m : DumpHelper.getPublicClassMethods(c))
                methods.add(DumpHelper.getMethodSignature(m), DumpHelper.getTypeName(m.getReturnType()));
            t.add("Methods", methods);
            if (DumpHelper.getSuperClass(c) != null)
                t.add("Superclass", DumpHelper.getTypeName(DumpHelper.getSuperClass(c)));
        }
        return t;
    }

    /** The entries of a struct or a component's this scope; keys sorted unless ordered. */
    private Table entries(String title, Map map, int depth)
    {
        // An ordered struct keeps its own order. Other maps are copied into a case-insensitive
        // TreeMap, so keys "b" and "A" are shown as A, then b.
        Map shown = map instanceof StructOrdered ? map : new TreeMap(String.CASE_INSENSITIVE_ORDER);
        if (shown != map) {
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // Keys that differ only by case collapse into one row: the first key's spelling is
                // kept and the later value wins.
                shown.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Table t = new Table(title, null);
        for (Iterator i = shown.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            t.add(String.valueOf(e.getKey()), table(e.getValue(), depth + 1));
        }
        return t;
    }

    /**
     * Writes a shown value: a Table as an HTML table (in a details element, open when expand) or
     * as its title followed by one indented line a row.
     */
    private void write(StringBuilder sb, Object value, boolean html, int depth)
    {
        if (!(value instanceof Table)) {
            // Plain values are escaped only for HTML. Text output writes them unchanged.
            sb.append(html ? escape(String.valueOf(value)) : value);
            return;
        }
        Table t = (Table) value;
        if (html) {
            // The open attribute is what makes expand="no" start each table collapsed.
            sb.append("<details class=\"cfdump\"").append(expand ? " open" : "").append("><summary>")
                .append(escape(t.title)).append("</summary><table border=\"1\">");
            if (t.head != null) {
                sb.append("<tr>");
                for (String h : t.head)
                    sb.append("<th>").append(escape(h)).append("</th>");
                sb.append("</tr>");
            }
        } else {
            sb.append(t.title);
            if (t.head != null)
                sb.append(System.lineSeparator()).append("  ".repeat(depth + 1)).append(String.join(" | ", t.head).trim());
        }
        for (Object[] row : t.rows) {
            if (html)
                sb.append("<tr><th>").append(escape(String.valueOf(row[0]))).append("</th>");
            else
                sb.append(System.lineSeparator()).append("  ".repeat(depth + 1)).append(row[0]).append(':');
            for (int i = 1; i < row.length; i++) {
                // In text, the first cell follows the colon after a space and later cells are
                // separated by " | ". Only queries have more than one cell.
                sb.append(html ? "<td>" : i == 1 ? " " : " | ");
                // Nested tables are written one level deeper, which is what increases the text
                // indentation.
                write(sb, row[i], html, depth + 1);
                if (html)
                    sb.append("</td>");
            }
            if (html)
                sb.append("</tr>");
        }
        if (html)
            sb.append("</table></details>");
    }

    private static String escape(String s)
    {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again: "a<b" becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Restores every attribute default. path needs no reset, because each table call removes what
     * it added.
     */
    public void release()
    {
        var = null;
        label = null;
        top = Integer.MAX_VALUE;
        expand = true;
        format = null;
        output = "browser";
        insideFunctionNode = false;
        super.release();
    }

    /** A complex value as shown: its title, the column heads (for queries) and its rows. */
    private static class Table
    {
        /**
         * Not final, because the label and the metadata branch rename a table after it is built.
         */
        String title;
        /**
         * Set only for queries; every other table has key and value rows and no head row.
         */
        final String[] head;
        final List<Object[]> rows = new ArrayList<>();

        Table(String title, String[] head)
        {
            this.title = title;
            this.head = head;
        }

        void add(String key, Object value)
        {
            // A row is its key followed by one value.
            rows.add(new Object[] { key, value });
        }
    }
}
