/*
 * Abstract base for select expression nodes. The owning statement registers itself through
 * setParentStmt, calls validate and then validateOrderBy when there is an ORDER BY, and reads back
 * the table a subclass stores with setResultTable.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

abstract class rttSelectExpr extends rttNode {
protected rttSelectStmt parentStmt;
protected QueryTable resultTable;
protected boolean hasOrderByList;

public rttSelectExpr()
{
}


abstract void setParentStmt(rttSelectStmt stmt);

protected rttSelectStmt getParentStmt()
{
 return(parentStmt);
}

protected void setResultTable(QueryTable qTable)
{
 resultTable = qTable;
}

protected QueryTable getResultTable()
{
 return(resultTable);
}

abstract void validate() throws imqException;

abstract void validateOrderBy(OrderByColumnList orderByList) throws imqException;

abstract SelectColumnList getExpandedSelectList();

} // class
