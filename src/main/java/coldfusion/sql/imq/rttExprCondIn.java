/*
 * Evaluates SQL IN or NOT IN by comparing the tested expression with each list element in turn;
 * the test holds as soon as one element compares equal. Validation checks that each element is
 * comparable with the tested expression. The iterator form writes the outcome into the inherited
 * result field, while the row form returns it.
 */
package coldfusion.sql.imq;

import java.util.List;
import java.util.ListIterator;

class rttExprCondIn extends rttExprCond {
   rttExpr expr;
   List exprList;
   boolean notIn;

   rttExprCondIn(rttExpr Expr, List ExprList, boolean NotIn) {
      expr = Expr;
      exprList = ExprList;
      notIn = NotIn;
   }

   @Override
   void validate(TableList tableList) throws imqException {
      expr.validate(tableList);
      ListIterator iter = exprList.listIterator();
      while (iter.hasNext()) {
	 rttExpr element = (rttExpr) iter.next();
	 element.validate(tableList);
	 rttExprComparator.validate(expr,element);
      }
   }

   @Override
   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
      expr.validateHaving(selectSpec);
      // Unlike validate, this loop does not run validateHaving on the list elements; it only runs
      // the comparability check.
      ListIterator iter = exprList.listIterator();
      while (iter.hasNext()) {
	 rttExpr element = (rttExpr) iter.next();
	 rttExprComparator.validate(expr,element);
      }
   }

   @Override
   void evaluate(TableListIterator tblListIter) throws imqException {
      expr.evaluate(tblListIter);
      // The field keeps its value between rows, so it is reset here. With an empty list the loop
      // never runs, so IN yields false and NOT IN yields true.
      result = false;
      ListIterator iter = exprList.listIterator();
      while (iter.hasNext()) {
	 rttExpr element = (rttExpr) iter.next();
	 element.evaluate(tblListIter);
	 int compVal = rttExprComparator.compare(expr,element,"IN");
	 if (compVal == 0) {
	    result = true;
	    // Stopping at the first match means later elements are not evaluated for this row.
	    break;
	 }
      }
      if (notIn)
	 result = !result;
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      Object lResult = expr.evaluate(row);
      boolean result = false;
      ListIterator iter = exprList.listIterator();
      while (iter.hasNext()) {
	 rttExpr element = (rttExpr) iter.next();
	 Object rResult = element.evaluate(row);
	 int compVal = rttExprComparator.compare(expr,element,"IN",lResult,rResult,true);
	 if (compVal == 0) {
	    result = true;
	    break;
	 }
      }
      return notIn ? !result : result;
   }

   @Override
   boolean hasAggrExpr() {
      // Only the tested expression is checked for aggregates; the list elements are not.
      return expr.hasAggrExpr();
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      return true;
   }
}
