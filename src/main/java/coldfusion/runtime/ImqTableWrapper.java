/*
 * Holds a query's parts as plain bean properties, so this object can be serialized in place of the
 * query. Java serialization calls readResolve after reading the wrapper and uses its result
 * instead, so the reader always gets a QueryTable built from these fields. The column names,
 * column count, metadata and cache flag are copied across first, then the rows are taken from
 * rowVector.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.Row;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The serialized form of a query (imqTable.writeReplace): its columns, metadata, rows and first
 * and last row. Reading it back gives a query with the same columns and rows, its rows linked
 * again in list order.
 */
public class ImqTableWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean cached;
    private int col_count;
    private String[] col_names;
    private Object head;
    private Object tail;
    private Object metaData;
    private int row_count;
    private List rowVector;

    public boolean isCached()
    {
        return cached;
    }

    public void setCached(boolean cached)
    {
        this.cached = cached;
    }

    public int getCol_count()
    {
        return col_count;
    }

    public void setCol_count(int col_count)
    {
        this.col_count = col_count;
    }

    public String[] getCol_names()
    {
        return col_names;
    }

    public void setCol_names(String[] col_names)
    {
        this.col_names = col_names;
    }

    public Object getHead()
    {
        return head;
    }

    public void setHead(Object head)
    {
        this.head = head;
    }

    public Object getTail()
    {
        return tail;
    }

    public void setTail(Object tail)
    {
        this.tail = tail;
    }

    public Object getMetaData()
    {
        return metaData;
    }

    public void setMetaData(Object metaData)
    {
        this.metaData = metaData;
    }

    public int getRow_count()
    {
        return row_count;
    }

    public void setRow_count(int row_count)
    {
        this.row_count = row_count;
    }

    public List getRowVector()
    {
        return rowVector;
    }

    public void setRowVector(List rowVector)
    {
        this.rowVector = rowVector;
    }

    protected Object readResolve()
    {
        QueryTable q = new QueryTable(0, new String[0]);
        q.setColumnNames(col_names, true);
        q.setCol_count(col_count);
        // metaData must be a QueryTableMetaData or null; anything else makes the cast fail during
        // deserialization.
        q.setMeta((QueryTableMetaData) metaData);
        q.setCached(cached);
        List<Row> rows = new ArrayList<>(row_count);
        // Takes at most row_count rows and never more than rowVector holds. With row_count 5 and
        // three rows stored, three rows are read, and a null rowVector gives an empty query.
        for (int i = 0; i < row_count && rowVector != null && i < rowVector.size(); i++) {
            rows.add((Row) rowVector.get(i));
        }
        // The row count is set from the rows actually taken, so it always matches the row list.
        q.setRow_count(rows.size());
        q.setRowVector(rows);
        return q;
    }
}
