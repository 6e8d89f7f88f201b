/*
 * Top node of a SELECT, pairing a select expression with an optional ORDER BY list. The
 * constructor makes itself the expression's parent and records whether ORDER BY exists, which
 * selects the expression's grouping path. validate checks the expression, then the ORDER BY
 * columns against it. evaluate runs the expression, keeps its result table, and sorts it only when
 * there is more than one row.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

/******************************************************************************
 * rtt - Run time Tree
 * Select Statement Node
 ***************************************************************************** */

class rttSelectStmt extends rttNode
{
private rttSelectExpr expr;
private OrderByColumnList orderByList;
private jdbcStatement jdbcStmt;
private QueryTable resultTable;


rttSelectStmt(rttSelectExpr sexpr, OrderByColumnList OrderByList)
{
    expr = sexpr;
    expr.setParentStmt(this);
    orderByList = OrderByList;
    expr.hasOrderByList = (orderByList != null);
}

void setJdbcStatement(jdbcStatement stmt)
{
    jdbcStmt = stmt;
}

jdbcStatement getJdbcStatement()
{
    return(jdbcStmt);
}

void setResultTable(QueryTable qTable)
{
    resultTable = qTable;
}

QueryTable getResultTable()
{
    return(resultTable);	
}

void evaluate() throws imqException
{
    expr.evaluate();
    resultTable = expr.getResultTable();
    // Sorting is skipped for zero or one row, since the order cannot change.
    if (orderByList != null && resultTable.row_count > 1) {
        ((imqTable)resultTable).sort(orderByList);
    }
}

void validate() throws imqException
{
    expr.validate();
    if (orderByList != null) {
        expr.validateOrderBy(orderByList);
    }		
}

}
