/*
 * Holds the logical AND of two conditions: it validates and optimizes both sides and evaluates
 * them with short-circuiting.
 */
package coldfusion.sql.imq;

/*
 * Internal representation of "left AND right"
 */
class rttExprCondAnd extends rttExprCond {
    rttExprCond left;
    rttExprCond right;
    
    rttExprCondAnd (rttExprCond LeftExpr, rttExprCond RightExpr) {
        left = LeftExpr;
        right = RightExpr;
    }

    void validate( TableList tableList )
        throws imqException
    {
        left.validate( tableList );
        right.validate( tableList );
    }

    void validateHaving (rttSelectExprSpec selectSpec)
        throws imqException
    {
        left.validateHaving (selectSpec);
        right.validateHaving (selectSpec);
    }

    /*
     * Evaluate the 'result' of the expression.
     * This does a standard, relational AND.
     */
    void evaluate (TableListIterator tblListIter)
        throws imqException
    {
        left.evaluate(tblListIter);

        // check for short circuit
        if ( !left.result ) {
            // When left is false, right is not evaluated, so right.result still holds its value
            // from an earlier row.
            result = left.result;
        } else {
        right.evaluate(tblListIter);
        result = left.result && right.result;
        }
    }

    Boolean evaluate (RowResolvable row)
        throws imqException
    {
        // Java's && stops after a false left result, so right.evaluate is then not called for that
        // row.
        return left.evaluate(row) && right.evaluate(row);
    }

    boolean optimize(QueryJoinPlan qjp, rttExprCond thisCond) {        
        
        // Succeeds only if both sides optimize; when left fails, right is not optimized at all.
        if ( !left.optimize(qjp, left) || !right.optimize(qjp, right)) return false;
        return true;
    }
}
