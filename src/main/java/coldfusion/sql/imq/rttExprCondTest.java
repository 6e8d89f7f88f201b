/*
 * Implements IS TRUE and IS FALSE over a nested condition: the outcome holds when the inner result
 * equals isTrue. Join handling is passed to the inner condition. Only an IS TRUE test can count as
 * a simple join condition. Callers that check isSimpleJoinCondition first therefore reach
 * getJoinColumnsId and evaluateSimpleJoin only in that case.
 */
package coldfusion.sql.imq;

class rttExprCondTest extends rttExprCond {
   rttExprCond ExprCond;
   boolean isTrue;

   rttExprCondTest(rttExprCond Expr, boolean IsTrue) {
      ExprCond = Expr;
      isTrue = IsTrue;
   }

   @Override
   void validate(TableList tableList) throws imqException {
      ExprCond.validate(tableList);
   }

   @Override
   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
      ExprCond.validateHaving(selectSpec);
   }
   @Override
   void evaluate(TableListIterator tblListIter) throws imqException {

      ExprCond.evaluate(tblListIter);
      // This is the same as ExprCond.result == isTrue; for example, an inner false with isTrue
      // false gives true.
      result = (ExprCond.result && isTrue) ||
	 (!ExprCond.result && !isTrue);
   }
   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      boolean result = ExprCond.evaluate(row);
      return (result && isTrue) ||
	 (!result && !isTrue);
   }

   @Override
   boolean hasAggrExpr() {
      return ExprCond.hasAggrExpr();
   }

   @Override
   boolean isSimpleJoinCondition() {
      // IS FALSE inverts the join test, so it is never a simple join, even when the inner
      // condition is one.
      return ExprCond.isSimpleJoinCondition() && isTrue;
   }

   @Override
   int [] getJoinColumnsId() {
      return ExprCond.getJoinColumnsId();
   }

   @Override
   int evaluateSimpleJoin(TableListIterator tblListIter)
     throws imqException {
      return ExprCond.evaluateSimpleJoin(tblListIter);
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // For IS TRUE, the inner condition is passed as its own parent. For IS FALSE, planning goes
      // through modusPonen, as in rttExprCondNot.
      if (isTrue)
	 return ExprCond.optimize(qjp,ExprCond);
      else
	 return modusPonen(qjp,parentCond,ExprCond);
   }
}
