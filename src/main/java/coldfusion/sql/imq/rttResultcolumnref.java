package coldfusion.sql.imq;

class rttResultcolumnref implements OrderedColumn {
private String tableName;
private String colName;
private int colId;
private ExprColumn exprCol;

rttResultcolumnref(String tblname, String colname)
{
    tableName = tblname;
    colName = colname;
    colId = -1;
    exprCol = null;
}

rttResultcolumnref(rttExprColumnref expr)
{
    tableName = expr.getTableName();
    colName = expr.getColumnName();
    colId = -1;
    exprCol = null;
}

String getTableName()
{
    return(tableName);
}

String getColumnName()
{
    return(colName);
}

public boolean isDescendingOrder()
{
    return(false);
}

public int getResultColumnId()
{
    return(colId);
}

void setResultColumnId(int columnId)
{
    colId = columnId;
}

void setExprColumn(ExprColumn exprColumn)
{
    exprCol = exprColumn;
}

ExprColumn getExprColumn()
{
    return(exprCol);
}

public Object getResult()
{
    return(exprCol.getExpr().getResult());
}

public int getSqlType()
{
    return(exprCol.getMetaData().colType);
}

public void evaluate(TableListIterator iter) throws imqException
{
    exprCol.evaluate(iter);
}

public Object evaluate(RowResolvable row) throws imqException
{
    return(exprCol.evaluate(row));
}

void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
{
    if (exprCol == null) {
        rttExprColumnref colref = new rttExprColumnref(tableName, colName);
        colref.validate(selectSpec.getTableList());

        if (tableName == null) {
            tableName = colref.getTableName();
        }

        ExprColumn selectExprCol = selectSpec.getExpandedSelectList().findByColumnName(tableName, colName);

        if (selectExprCol == null) {
            exprCol = new ExprColumn(colref, '\u0002');
            selectSpec.getExpandedSelectList().addColumn(exprCol);
        } else {
            // Group By Column Predefined In Select List Expr
            exprCol = selectExprCol;
            colId = selectExprCol.getResultColumnId();
        }
    }
}

}
