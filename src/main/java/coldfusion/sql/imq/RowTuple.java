/*
 * Holds one row per table, or per group, for the combination being evaluated; resolve returns the
 * row at the given slot.
 */
package coldfusion.sql.imq;

class RowTuple implements RowResolvable 
{
    private int size; //Number of tables or number of groups

    protected Row tuple[];

    RowTuple(int tupleSize)
    {
        size = tupleSize;
        tuple = new Row[tupleSize];
    }

    RowTuple(Row[] rows)
    {
        size = rows.length;
        tuple = new Row[size];
        set(rows);
    }

    RowTuple(Row row)
    {
        size = 1;
        tuple = new Row[size];
        set(0, row);
    }

    RowTuple(Row row1, Row row2) // This constructor is the best way to create pairs
    {
        size = 2;
        tuple = new Row[size];
        set(0, row1);
        set(1, row2);
    }

    RowTuple(RowTuple rowTuple)
    {
        // Builds a new array but shares the same Row objects.
        this(rowTuple.tuple);
    }

    Row get(int id)
    {
        return tuple[id];
    }

    void set(int id, Row row)
    {
        tuple[id] = row;
    }

    void set(Row[] rows)
    {
        // Copies the first size entries, so rows must have at least that many.
        for (int i = 0; i < size; i++)
            tuple[i] = rows[i];
    }

    void set(RowTuple rt)
    {
        set(rt.tuple);  
    }
    
    void next(int id)
    {
        // Advances one slot along the row's next link; the slot becomes null after the last row.
        tuple[id] = tuple[id].next;
    }

    @Override
    public Row resolve(int tab) {
        return tuple[tab];
    }
}
