/*
 * Base for select-list entries; subclasses must validate, while evaluation returns null and the
 * result column id is ignored unless overridden.
 */
package coldfusion.sql.imq;

abstract class SelectColumn
{
    abstract void validate(SelectColumnList expandedList, TableList tableList) throws imqException;
    
    Object evaluate(TableListIterator tblListIter) throws imqException
    {
        return null;
    };

    Object evaluate(RowResolvable row) throws imqException
    {
        return null;
    }
    
    void setResultColumnId( int colId )
    {        
    };
}
