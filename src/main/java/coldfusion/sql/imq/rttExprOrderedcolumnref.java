package coldfusion.sql.imq;

/**
 * class rttExprOrderedcolumnref
 *
 *   Column reference expression with ORDER BY suffix.
 *
 *      <pre>
 *      &lt;ordered_column&gt;:
 *
 *          &lt;column_ref&gt; { ASC | DESC }
 *                         (etc.)
 *
 */
public class rttExprOrderedcolumnref extends rttExpr implements OrderedColumn {
    /**
     * Exactly one form is in use. Either colrefExpr names a column, or colId gives a select-list
     * position that validate turns into exprCol.
     */
    private rttExprColumnref    colrefExpr   = null;
    private int                 colId        = -1;
    private boolean             descendingOrder = false;

    // support order by x/order by 1
    private ExprColumn exprCol;
    /**
     * Constructor for ORDER BY numeric position expression.
     *
     *    @param ColId: column id of select list expression that is
     *                  the ORDER BY expression
     */
    rttExprOrderedcolumnref(int ColId) {
        colId = ColId;
        colrefExpr = null;
        descendingOrder = false;
    }
    public rttExprOrderedcolumnref(int ColId, boolean ord) {
        colId = ColId;
        colrefExpr = null;
        descendingOrder = ord;
    }

    /**
     * Constructor
     * @param ColrefExpr
     */
    rttExprOrderedcolumnref(rttExprColumnref ColrefExpr) {
        colId = -1;
        colrefExpr = ColrefExpr;
        descendingOrder = false;
    }

    /**
     * Set ORDER BY suffix to be DESC (descending) not ASC (default).
     */
    void setDescendingOrder() {
        descendingOrder = true;
    }

    /**
     * Get the column reference expression of the ordered column.
     *
     * @return  rttExprColumnref for the column reference.
     */
    rttExprColumnref getExprColumnref() {
        return colrefExpr;
    }

    /**
     *  Returns true if the ORDER BY suffix is DESC.
     *
     *  @return boolean: false for ORDER BY suffix ASC (default),
     *                   true for ORDER BY suffix DESC.
     */
    public boolean isDescendingOrder() {
        return descendingOrder;
    }

    /**
     *  Gets the column id if this is an expression in the select list.
     */
    public int getResultColumnId() {
        return colId;
    }
    /**
     *  Sets the column id if this is an expression in the select list.
     */
    void setResultColumnId(int columnId) {
        colId = columnId;
    }

    int getJavaType() {
        // Positional ORDER BY entries report type -1 until they are resolved through the select
        // list.
        if (colrefExpr != null) {
            return javaType;
        }
        return -1;
    }

    public int  getSqlType() {
        if (colrefExpr != null) {
            return sqlType;
        }
        return -1;
    }

    String getName() {
        return colrefExpr != null ? colrefExpr.getName() : "";
    }

    boolean getCase() {
        return colrefExpr != null ? colrefExpr.getCase() : false;
    }

    boolean hasAggrExpr() {
        return false;
    }

    public Object getResult() {
        return resultObj;
    }

    public void evaluate(TableListIterator tblListIter) throws imqException {
        if (colrefExpr != null) {
            colrefExpr.evaluate(tblListIter);
            resultObj = colrefExpr.getResult();
        } else {
            // exprCol is set only by validate for positional entries, so validate has to run
            // before evaluation.
            resultObj = exprCol.evaluate(tblListIter);

        }
    }
    public Object evaluate(RowResolvable row) throws imqException {
        Object resultObj;
        if (colrefExpr != null) {
            resultObj = colrefExpr.evaluate(row);
        } else {
            //order by 1
            resultObj = exprCol.evaluate(row);
        }
        return resultObj;
    }

    void validate(TableList tl) throws imqException {
        // validation is done against the select list instead
    }

    /**
     * Positions are checked against the expanded select list. ORDER BY 2 over three columns gives
     * colId 1, and ORDER BY 0 or 4 is rejected. colId is decremented in place, so this runs once
     * per instance.
     */
    void validate(SelectColumnList expandedList, TableList tableList) throws imqException {
        if (this.colrefExpr==null) {
        	int count = expandedList.getResultColumnCount();
        	if(colId>=1 && colId <=count){
        		colId = colId -1;// ORDER BY positions are 1-based
        		this.exprCol = expandedList.getColumn(colId);
            }else {
                throw new imqException("The ORDER BY position number is out of range of the number of items in the select list");
            }
            return;
        }
        // An unqualified name that already appears in the select list reuses that column. It is
        // then not validated against the tables.
        if (colrefExpr.getTableName() == null) {
            colId = expandedList.getColumnId(colrefExpr.getColumnName());
            if (colId >= 0) {
                return;
            }
        }

        colrefExpr.validate(tableList);

        // add to the select list
        ExprColumn exprCol = new ExprColumn(this.colrefExpr, (char) 0x4);
        // A column not yet selected is appended to the select list, and colId becomes its new
        // index.
        colId = expandedList.addColumn(exprCol);
    }
}
