package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A column named in the query. validate() resolves the name to a table id and a 1-based column id.
 * A HAVING reference may instead be pointed at a result column.
 */
class rttExprColumnref extends rttExpr {
    private String tableName;
    private String colName;
    private QueryTable table;
    private int tableId;
    private int colId;
    /**
     * Read once, when the class loads. When set, string column values are trimmed as they are
     * read.
     */
    private static final boolean trimDbResult =  Boolean.getBoolean("coldfusion.trim.dbresult");

    rttExprColumnref (String tblname, String colname) {
        tableName = tblname;
        colName   = colname;
        table  = null; // set after validate()
        // -1 means the table is not resolved yet. validate() replaces it, or throws when no table
        // matches.
        tableId   = -1;
        // Column ids are 1-based, as in ResultSetMetaData, so 0 never names a real column.
        colId     = 0;
    }

    public rttExprColumnref(String tblname, String colname, QueryTable tbl, int tblId, int columnId) {
        tableName = tblname;
        colName = colname;
        table = tbl;
        tableId = tblId;
        colId = columnId;
    }

    String getName() {
        return colName;
    }

    boolean getCase () {
        try
         {
            // If the metadata cannot be read, the column is treated as case-insensitive instead of
            // failing.
            return (table.getMetaData().isCaseSensitive(colId));
          } catch (SQLException e)
         {
            return (false);
          }
    }
    Object getValue () {
        return resultObj;
    }

    String getTableName () {
        return tableName;
    }

    String getColumnName () {
        return colName;
    }

    int getJavaType () {
        return javaType;
    }

    int getSqlType () {
        return sqlType;
    }

    Object getResult () {
        return resultObj;
    }

    // semantic: return true if this expr has a aggregate expr node (count, sum, min, ...)
    boolean hasAggrExpr () {
        return false;
    }

    String getQualifiedColumnName () {
        if (tableName != null)
            return (tableName + "." + colName);
        else
            return (colName);
    }

    int getTableId () {
        return tableId;
    }

    int getColumnId () {
        return colId;
    }

    void evaluate (TableListIterator tblListIter)
        throws imqException {
        // Reads this column's table from the row combination the iterator is positioned on.
        Row currRow = tblListIter.getCurrentRow(tableId);
        resultObj = evaluateInternal (currRow);
    }
    
    private Object evaluateInternal (Row currRow){
        // Row columns are 0-based and colId is 1-based: colId 3 reads getColumn(2).
        Object resultObj = currRow.getColumn(colId-1);
        if(trimDbResult &&  javaType == STRING && resultObj instanceof String){
            resultObj = ((String)resultObj).trim();
        }        
        return resultObj; 
    }
    

    Object evaluate (RowResolvable row)
        throws imqException {
        Row currRow =  row.resolve(tableId);
        return evaluateInternal (currRow);
    }

    /**
     * Performs name resolution of table and column name. It finds the table and column ids,
     * looks up the QueryTable in the table list and reads the column's type from its meta data.
     */
    void validate(TableList tableList)
        		throws imqException {
    	String qualColName = null;
    	String msg = null;
    	if (tableName != null) { // table and column name both should exist the table list
    		
    		tableId = tableList.getTableIdByTableName(tableName);
    		qualColName = tableName + "." + colName;
    		if(tableId == -1){
    			throw (new imqException(new ImqNotInTableListException(qualColName)));
    		}
    		table = tableList.getQueryTable(tableId);
    		// findColumn returns 0 when the table has no column of that name.
    		colId = table.findColumn(colName);
    		if (colId == 0) {
    			throw (new imqException(
    					new ImqColumnNotInTableException(qualColName, tableName)));
    		}
    	} 
    	else { // must find a table in the table list that contains the column name
    		tableId = tableList.getTableIdByColName(colName);
    		qualColName = colName;
    		if(tableId == -1){
    			throw (new imqException(new ImqColumnNotInTablesException(qualColName)));
    		}
    		
    		table = tableList.getQueryTable(tableId);
    		// Filled in so the qualified name and the group-by lookup by table name work for
    		// unqualified references.
    		tableName = tableList.getTableName(tableId);
    		
    		colId = table.findColumn(colName);
    	}
    	
    	ResultSetMetaData metadata = table.getMetaData(); 
    	try {

    		// Without metadata, the types and metaDataKnown keep their previous values. The
    		// comparator then guesses the types from the values.
    		if (metadata != null) {
    			metaDataKnown = true;
    			sqlType = metadata.getColumnType(colId);
    			javaType = SqlToJavaMapping (sqlType);
    		}
    	} catch (SQLException e) {
    		msg = "Failed to get meta_data for column" + tableName + "." + colName + " .";
    		imqException imqe =  new imqException(msg);
    		imqe.setNextException(e);
    		throw (imqe);
    	}
    }


    // Validate the following rule:
    //
    // A column ref in the select list must appear in the group by list.

    void validateGroupBy (rttSelectExprSpec selectSpec)
        throws imqException {

        GroupByColumnList groupByList = selectSpec.getGroupByList();

        if (groupByList == null)
            throw (new imqException(
                new ImqInvalidGroupbyColumnNoGrpException(
                    getQualifiedColumnName(),
                    "SELECT list")));

        // For an unqualified reference, tableName is only filled once validate() has run.
        rttResultcolumnref foundColRef = groupByList.findByColumnName (tableName, colName);

        if (foundColRef == null)
            throw (new imqException(
                new ImqInvalidGroupbyColumnException(
                    getQualifiedColumnName(),
                     "SELECT list")));
    }

    private void setHavingParams(ExprColumn exprCol){
        exprColumn = exprCol;
        exprColumn.addUse('\b');
        sqlType = exprColumn.getExpr().getSqlType();
        javaType= exprColumn.getExpr().getJavaType();
        metaDataKnown = exprColumn.getExpr().metaDataKnown;

        // Points at the grouped result row instead of a base table.
        tableId = 0;
        // we use -1 later when resolving the value, thus +1
        colId   = exprColumn.getResultColumnId() + 1;
    }

    // Validate the following rule:
    // An unqualified column name in a HAVING clause is first looked up as a select list alias,
    //   otherwise it must be a column in the group by list
    
    void validateHaving (rttSelectExprSpec selectSpec)
        throws imqException {

        GroupByColumnList groupByList = selectSpec.getGroupByList();

        // simple col name, check select list first
        if (tableName == null) {
            // Only unqualified names are looked up as aliases, and an alias match wins over a
            // table column of the same name.
            ExprColumn exprCol = selectSpec.getExpandedSelectList().findByAlias (colName);
            if (exprCol != null) {
                setHavingParams(exprCol);
                return;
            }
        }

        // nothing found in select list, go back to the
        // normal validate() to get the exprColumns set properly
        if (groupByList == null)
            throw (new imqException(
                new ImqInvalidGroupbyColumnNoGrpException(
                    getQualifiedColumnName(),
                    "HAVING")));


        // Runs first so an unqualified name gets its tableName before the group-by lookup.
        validate(selectSpec.getTableList());
        rttResultcolumnref foundColRef = groupByList.findByColumnName (tableName, colName);

        if (foundColRef == null)
            throw (new imqException(
                new ImqInvalidGroupbyColumnException(
                    getQualifiedColumnName(),
                    "HAVING")));

        // Once matched, the value comes from the group-by result column, not from the base table.
        setHavingParams(foundColRef.getExprColumn());
    }
}
