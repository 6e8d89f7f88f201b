/*
 * Abstract base for boolean conditions. By default a condition reports a BIT SQL type and the
 * boolean Java type, and its value lives in result. Subclasses override evaluate to set result and
 * must implement optimize. modusPonen rewrites a negated OR or a double NOT before passing the
 * condition on to optimize.
 */
package coldfusion.sql.imq;

import java.sql.Types;

abstract class rttExprCond extends rttExpr {
    /**
     * Set by a subclass's evaluate; booleanValue and getResult read it, so both show the last
     * evaluation.
     */
    protected boolean result;

    void evaluate (TableListIterator tblListIter)
        throws imqException {
    }

    /**
     * By default every row evaluates to false.
     */
    Boolean evaluate (RowResolvable row)
        throws imqException {
        return false;
    }


    void evaluate () {
    }

    boolean booleanValue () {
        return result;
    }

    // 11 is the boolean java type
    int getJavaType () {
        return 11;
    }

    int getSqlType () {
        return Types.BIT;
    }

    String getName () {
        return "";
    }

    boolean getCase () {
        return false;
    }

    Object getResult () {
        // Built from result, the value of the last evaluation.
        resultObj = result?(Boolean.TRUE):(Boolean.FALSE);
        return resultObj;
    }


    boolean hasAggrExpr() {
        return (false);
    }
    
    boolean isSimpleJoinCondition() {
        return false;
    }
    
    int[] getJoinColumnsId() {
        return null;
    }
    
    int evaluateSimpleJoin (TableListIterator tblListIter)
        throws imqException {
        return 1;
    }
    
    abstract boolean optimize (QueryJoinPlan qjp, rttExprCond thisCond);
    
    
    /**
     * ExprCond is the operand under a NOT. A negated AND is not optimized, which returns false. A
     * negated OR becomes a new AND of two NOTs, and NOT NOT x becomes x. Reassigning parentCond
     * only changes the local variable; the caller's tree is left as it is.
     */
    boolean modusPonen(QueryJoinPlan qjp, rttExprCond parentCond, rttExprCond ExprCond) {
        if (ExprCond instanceof rttExprCondAnd) {
            return false;
        }
        
        if ( ExprCond instanceof rttExprCondOr ) {
            // NOT (a OR b) becomes (NOT a) AND (NOT b)
            rttExprCond leftCond  = new rttExprCondNot(((rttExprCondOr)ExprCond).left);
            rttExprCond rightCond = new rttExprCondNot(((rttExprCondOr)ExprCond).right);
            parentCond = new rttExprCondAnd(leftCond, rightCond);
            return parentCond.optimize(qjp, parentCond);
        }
        
        if ( ExprCond instanceof rttExprCondNot ) {
            parentCond = ((rttExprCondNot)ExprCond).ExprCond;
            return parentCond.optimize(qjp, parentCond);
        }
        
        return ExprCond.optimize(qjp, ExprCond);
    }

}
