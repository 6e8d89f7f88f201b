/*
 * Negates a nested condition. Validation passes straight through, and both evaluation forms
 * evaluate the inner condition and invert its outcome.
 */
package coldfusion.sql.imq;

class rttExprCondNot extends rttExprCond {
   rttExprCond ExprCond;

   rttExprCondNot(rttExprCond Expr) {
      ExprCond = Expr;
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
      // The inner condition must be evaluated first, because its result field is read right after.
      result = !ExprCond.result;
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      return !ExprCond.evaluate(row);
   }

   @Override
   boolean hasAggrExpr() {
      return ExprCond.hasAggrExpr();
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // Planning is delegated to the inherited modusPonen, with the inner condition as the target.
      return modusPonen(qjp,parentCond,ExprCond);
   }
}
