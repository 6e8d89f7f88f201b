package coldfusion.sql.imq;

// Used in ORDER BY to represent order by entries (columns and expressions, including aliases) in a single manner
interface OrderedColumn
{
    int getResultColumnId();
    boolean isDescendingOrder();
    void evaluate(TableListIterator tblListIter) throws imqException;
    Object evaluate(RowResolvable row) throws imqException;
    Object getResult();
    int getSqlType();
}
