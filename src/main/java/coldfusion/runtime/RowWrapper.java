/*
 * Serializable carrier for a query Row: a plain bean holding the id, the link to the previous row
 * and the values, which readResolve turns back into a Row during deserialization.
 */
package coldfusion.runtime;

import coldfusion.sql.imq.Row;

import java.io.Serializable;

/**
 * The serialized form of a query's row (Row.writeReplace): its id, its previous row and its
 * values. Reading it back gives the Row again.
 */
public class RowWrapper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id;
    private Object prev;
    /**
     * Kept as the same array reference it is given, not copied.
     */
    private Object[] rowData;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Object getPrev()
    {
        return prev;
    }

    public void setPrev(Object prev)
    {
        this.prev = prev;
    }

    public Object[] getRowData()
    {
        return rowData;
    }

    public void setRowData(Object[] rowData)
    {
        this.rowData = rowData;
    }

    /**
     * Java serialization calls this after reading the object, so the reader receives a Row built
     * from these fields and not the wrapper.
     */
    protected Object readResolve()
    {
        return new Row(this);
    }
}
