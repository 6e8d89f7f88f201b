/*
 * Holds a query's column names and rows for document-literal web services. The rows are kept in a
 * flat Object[] whose elements are each an Object[] of column values, since arrays of arrays can't
 * be described there. The no-argument constructor gives a query with no columns and no rows.
 */
package coldfusion.xml.rpc;

import java.io.Serializable;

/**
 * A query as a document-literal web service passes it, where arrays of arrays can't be
 * described: the column names, and the rows as a list of rows, each row an array of the column
 * values in order.
 */
public class DocumentQueryBean implements Serializable
{
    private String[] columnList;
    private Object[] rows;

    public DocumentQueryBean() {
        this(new String[0], new Object[0]);
    }

    public DocumentQueryBean(String[] columnList, Object[] rows) {
        this.columnList = columnList;
        this.rows = rows;
    }

    public String[] getColumnList() {
        return columnList;
    }

    public void setColumnList(String[] columnList) {
        this.columnList = columnList;
    }

    /** Each element an Object[] with one value per column. */
    public Object[] getRows() {
        return rows;
    }

    public void setRows(Object[] rows) {
        this.rows = rows;
    }
}
