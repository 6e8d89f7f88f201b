package coldfusion.sql.imq;

// Represents the column in select clause, ie (expr) [AS alias]
final class ExprColumn extends SelectColumn
{
    private String     aliasName = null; // can be null, if AS alias is omitted. ColName will be used instead
    private rttExpr    expr = null;
    private ColumnMetaData metaData; //JDBC Column MetaData
    
    /**
     * These are bit flags that addUse combines. For example, GROUPBY | ORDERBY gives 6.
     */
    static final char RESULT   = 1; // column used in result only
    static final char GROUPBY  = 2; // column used in group by
    static final char ORDERBY  = 4; // column used in order by
    static final char HAVING   = 8; // column used in having
    
    private int rsColId; // Index of column in the result set
    private int colUse;  // how this column used in (group by, order by, having...)
    
    ExprColumn(rttExpr expression, char columnUse) // no aliasName = Name
    {
        expr = expression;
        // Gives the expression a link back to this column.
        expr.setExprColumn(this);
        this.aliasName = null;
       	metaData = new ColumnMetaData(expression);
        colUse = columnUse;
    }    
    ExprColumn(rttExpr expression, String alias, char columnUse)
    {
        expr = expression;
        expr.setExprColumn(this);
        this.aliasName = alias;
       	metaData = new ColumnMetaData(expression);
        colUse = columnUse;
    }
    
    String getAliasName()
    {
        return aliasName;
    }
    
    void setMetaData( ColumnMetaData colMetaData )
    {
        this.metaData = colMetaData;
    }
    
    ColumnMetaData getMetaData()
    {
        return metaData;
    }    
    
    int getResultColumnId()
    {
        return this.rsColId;
    }
    
    @Override
    void setResultColumnId(int colId)
    {
        this.rsColId = colId;
    }    
    
    void addUse(char columnUse)
    {
        colUse |= columnUse;
    }

    boolean isResultColumnOnly()
    {
        // True only when no bit other than RESULT is set, including when colUse is 0.
        return (colUse | RESULT) == RESULT;
    }
    
    boolean hasAggrExpr()
    {
        return expr.hasAggrExpr();
    }

    rttExpr getExpr()
    {
        return expr;
    }

    /**
     * Falls back from alias to expression name to "Column_" plus the result slot. For example,
     * slot 3 with no name gives "Column_3".
     */
    String getName()
    {
        String name = "";
        if (aliasName != null)
            name = aliasName;
        else if (expr != null)
            name =  expr.getName();

        if ("".equals(name))
            name = "Column_" + String.valueOf(this.rsColId);

        return name;
    }

    int getType()
    {
        return metaData.colType;
    }
    
    @Override
    void validate(SelectColumnList expandedList, TableList tableList) throws imqException
    {
        expr.validate(tableList);
    
        // numeric expression of java type 9 is turned into a string expression
        if (expr instanceof rttExprNum && expr.getJavaType() == rttExpr.STRING)
        {
            expr = ((rttExprNum)expr).asRttExprString();
        }
            
        // Assigns rsColId. This must happen before getName so the fallback name uses the real
        // slot.
        expandedList.addColumn(this);
        
        metaData.colName = getName();
        metaData.colCase = expr.getCase();
        metaData.colType = expr.getSqlType();
    }
    
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException // find out whether expression in select list matches expression in group by list
    {       
        GroupByColumnList groupByList = selectSpec.getGroupByList();
        
        // An aliased, non-aggregate column named in GROUP BY binds that entry to this column's
        // result slot and skips validating the expression.
        if (groupByList != null && !expr.hasAggrExpr() && aliasName != null)
        {
            rttResultcolumnref colref = groupByList.findByAlias(aliasName);
            if (colref != null)
            {   
                colref.setResultColumnId(rsColId);
                colref.setExprColumn(this);
                return;
            }
        }

        expr.validateGroupBy(selectSpec);
    }

    @Override
    Object evaluate(TableListIterator tblListIter) throws imqException
    {
        // Reads the precomputed value from the first row's rsColId slot instead of evaluating
        // again.
        if (tblListIter.getEvaluationMode() == TableListIterator.EVAL_HAVING) // the current row already holds the evaluated column value
        {   
            return tblListIter.getCurrentRow(0).getColumn(rsColId);
        }
        else
        {
            expr.evaluate(tblListIter);
            return expr.getResult();
        }
    }

    @Override
    Object evaluate(RowResolvable row) throws imqException
    {
        return expr.evaluate(row);
    }
}
