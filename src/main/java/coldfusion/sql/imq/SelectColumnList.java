/*
 * Keeps the select list in order and builds result rows from it. Validation walks each column and
 * has it add itself to an expanded list, where addColumn gives it its position as its result
 * column id. Evaluate then fills one value per column into a new Row, either from a table iterator
 * or from a single row or group. Lookups by name, alias or table column are case-insensitive and
 * scan the list in order.
 */
package coldfusion.sql.imq;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeSet;

class SelectColumnList
{
    LinkedList colList = new LinkedList();
    private String [] colNames = null; //lazy
    
    int addColumn(SelectColumn col)
    {
        // The id is the position the column will occupy, so ids run 0, 1, 2 in insertion order.
        int colId = colList.size();
        
        col.setResultColumnId(colId);
        
        colList.add(col);
        return colId;
    }

    ExprColumn getColumn(int colId)
    {
        // Every entry is expected to be an ExprColumn; any other SelectColumn subtype here throws
        // ClassCastException.
        return (ExprColumn) colList.get(colId);
    }

    int getColumnCount()
    {
        return colList.size();
    }

    /**
     * Counts columns whose only use is the result; columns also used by group by, order by or
     * having are left out.
     */
    int getResultColumnCount() // Some columns may be used for evalution only and must not be in resultset
    {
        ListIterator iter = colList.listIterator();
        int count = 0;
        while (iter.hasNext())
        {
            ExprColumn col = (ExprColumn) iter.next();
            if (col.isResultColumnOnly())
                count ++;
        }
        return count;
    }

    String[] getColumnNames()
    {
        // Names are cached on the first call and not rebuilt, so they reflect the columns present
        // at that time.
        if (colNames == null)
        {
            ListIterator iter = colList.listIterator();
            colNames = new String[colList.size()];

            int i = 0;
            while (iter.hasNext()){
                ExprColumn col = (ExprColumn) iter.next();
                colNames[i++] = col.getName();
            }
        }
        return colNames;
    }

    int getColumnId(String colName)
    {
        getColumnNames();
        for (int i = 0; i < colNames.length; ++i){
            // Returns the first case-insensitive match, or -1 when there is none.
            if (colName.compareToIgnoreCase(colNames[i]) == 0)
                return i;
        }

        return -1;
    }

    boolean hasAggrExpr()
    {
        ListIterator iter = colList.listIterator();
        while (iter.hasNext()){
            ExprColumn col = (ExprColumn) iter.next();
            if (col.hasAggrExpr())
                return true;
        }

        return false;
    }

    // find column by its alias (case insensitive)
    ExprColumn findByAlias(String aliasName)
    {
        // A null alias never matches, not even columns that have no alias.
        if (aliasName == null)
            return null;
        
        ListIterator iter = colList.listIterator();
        while (iter.hasNext()){
            ExprColumn exprCol = (ExprColumn) iter.next();
            if (aliasName.equalsIgnoreCase(exprCol.getAliasName())) return exprCol;
        }
        return null;
    }

    // find column by table name/alias and column name
    ExprColumn findByColumnName(String tableName, String colName)
    {
        if (tableName == null || colName == null)
            return null;

        ListIterator iter = colList.listIterator();
        while (iter.hasNext()){
            ExprColumn exprCol = (ExprColumn) iter.next();
            rttExpr e = (rttExpr) exprCol.getExpr();
            // Only plain column references can match; computed expressions never do.
            if((e instanceof rttExprColumnref))
            {                
                rttExprColumnref colref = (rttExprColumnref) e;
                if (tableName.equalsIgnoreCase(colref.getTableName()) && colName.equalsIgnoreCase(colref.getColumnName())) return exprCol;
            }
        }
        return null;
    }

    Row evaluate(TableListIterator tblListIter) throws imqException //Build resulting row which will be added into result set from TableListIterator
    {
        Object[] data = new Object[this.colList.size()];

        ListIterator iter = colList.listIterator();
        int i = 0;
        while (iter.hasNext())
        {
            SelectColumn col = (SelectColumn) iter.next();
            // Rewinding before each column lets every aggregate scan the whole current group from
            // its first tuple.
            tblListIter.resetWithinGroup(0); //w/o group mode, will do nothing
            data[i++] = col.evaluate(tblListIter);
        }
        Row row = new Row(data);
        
        return row;
    }

    Row evaluate(RowResolvable row) throws imqException //Build resulting row which will be added into result set for single record or a group
    {
        Object[] data = new Object[this.colList.size()];

        ListIterator iter = colList.listIterator();
        int i = 0;

		while (iter.hasNext()) 
		{
			SelectColumn col = (SelectColumn) iter.next();

			data[i++] = col.evaluate(row);
		}
		return new Row(data);      
    }

    void validate(SelectColumnList expandedList, TableList tableList) throws imqException{
        ListIterator iter = colList.listIterator();

        while (iter.hasNext())
        {
            SelectColumn col = (SelectColumn) iter.next();
            col.validate(expandedList, tableList); //fill "Expanded select column list"
        }
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
    {
        ListIterator iter = colList.listIterator();
        
        while (iter.hasNext())
        {
            ExprColumn col = (ExprColumn) iter.next();
            col.validateGroupBy(selectSpec);
        }
    }
    
    void validateUniqueAliases() throws imqException
    {
    	// Aliases are compared exactly, so two that differ only in letter case do not raise the
    	// error; null aliases are skipped, and a repeat throws ImqAliasNotUniqueException wrapped
    	// in imqException.
    	TreeSet set = new TreeSet();
        
        ListIterator iter = colList.listIterator();
        
        while (iter.hasNext())
        {
            ExprColumn col = (ExprColumn) iter.next();
            String alias = col.getAliasName();
            if (alias != null && !set.add(alias))
            	throw new imqException( new ImqAliasNotUniqueException( alias ) );
        }
    }
}
