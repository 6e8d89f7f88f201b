/*
 * Tests whether an expression yields null, as in SQL IS NULL; notFlag turns it into IS NOT NULL.
 */
package coldfusion.sql.imq;

class rttExprCondNull extends rttExprCond {
   rttExpr expr;
   boolean notFlag;
   
   rttExprCondNull(rttExpr Expr, boolean NotFlag) {
      expr = Expr;
      notFlag = NotFlag;
   }

   @Override
   void validate(TableList tableList) throws imqException {
      expr.validate(tableList);
   }

   @Override
   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
      expr.validateHaving(selectSpec);
   }

   @Override
   void evaluate(TableListIterator tblListIter) throws imqException {
      expr.evaluate(tblListIter);
      // Only a Java null counts here, so IS NULL is false for an empty string or zero.
      result = (expr.getResult() == null);
      if (notFlag)
	 result = !result;
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      // The row form checks the returned value directly instead of a stored result.
      boolean result = expr.evaluate(row) == null;
      if (notFlag)
	 result = !result;
      return result;
   }
   
   @Override
   boolean hasAggrExpr() {
      return expr.hasAggrExpr();
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // Reports true to the planner without looking at its arguments.
      return true;
   }
}
