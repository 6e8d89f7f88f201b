/*
 * Evaluates a SQL BETWEEN or NOT BETWEEN test of one expression against a lower and an upper
 * bound, and the range includes both ends. Validation first runs each operand's own check. It then
 * checks that the tested expression is comparable with each bound. One evaluation form evaluates
 * the operands through the table iterator and stores the outcome in the inherited result field.
 * The other form computes the outcome for a single row and returns it.
 */
package coldfusion.sql.imq;

class rttExprCondBetween extends rttExprCond {
   rttExpr expr;
   rttExpr fromExpr;
   rttExpr toExpr;
   boolean notBetween;


   rttExprCondBetween(rttExpr Expr, rttExpr FromExpr, rttExpr ToExpr,
		      boolean NotBetween) {
      expr = Expr;
      fromExpr = FromExpr;
      toExpr = ToExpr;
      notBetween = NotBetween;
   }

   @Override
   void validate(TableList tableList) throws imqException {
      expr.validate(tableList);
      fromExpr.validate(tableList);
      toExpr.validate(tableList);
      rttExprComparator.validate(expr,fromExpr);
      rttExprComparator.validate(expr,toExpr);
   }

   @Override
   void validateHaving(rttSelectExprSpec selectSpec ) throws imqException {
      expr.validateHaving(selectSpec);
      fromExpr.validateHaving(selectSpec);
      toExpr.validateHaving(selectSpec);
      rttExprComparator.validate(expr,fromExpr);
      rttExprComparator.validate(expr,toExpr);
   }

   @Override
   void evaluate(TableListIterator tblListIter) throws imqException {
      expr.evaluate(tblListIter);
      fromExpr.evaluate(tblListIter);
      toExpr.evaluate(tblListIter);
      int compFromVal =
	 rttExprComparator.compare(fromExpr,expr,"BETWEEN");
      int compToVal = rttExprComparator.compare(expr,toExpr,"BETWEEN");
      // A compare value below 1 (zero or negative) means "not greater", so this holds when from <=
      // expr <= to. For example, with bounds 1 and 5 and expr 5, compToVal is 0 and the test
      // passes.
      result = (compFromVal<1) && (compToVal<1);
      if (notBetween) {
	 result = !result;
      }
   }
   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      Object res = expr.evaluate(row);
       Object fromRes = fromExpr.evaluate(row);
       Object toRes = toExpr.evaluate(row);
      // The bounds are compared in the same order as in the iterator form, so both forms give the
      // same answer for a given row.
      int compFromVal =
	 rttExprComparator.compare(fromExpr,expr,"BETWEEN",fromRes,res,true);
      int compToVal = rttExprComparator.compare(expr,toExpr,"BETWEEN",res,toRes,true);
      boolean result = (compFromVal<1) && (compToVal<1);
      return notBetween ? !result : result;
   }
   @Override
   boolean hasAggrExpr() {
      // Only the tested expression is checked for aggregates; the bounds are not.
      return expr.hasAggrExpr();
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // Reports true to the planner without looking at qjp or parentCond.
      return true;
   }

}
