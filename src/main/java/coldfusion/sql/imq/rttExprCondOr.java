/*
 * Combines two conditions with logical OR. Left is evaluated first, and right is evaluated only
 * when left is false.
 */
package coldfusion.sql.imq;

class rttExprCondOr extends rttExprCond {
   rttExprCond left;
   rttExprCond right;

   rttExprCondOr(rttExprCond LeftExpr, rttExprCond RightExpr) {
      left = LeftExpr;
      right = RightExpr;
   }

   @Override
   void validate(TableList tableList) throws imqException {
      left.validate(tableList);
      right.validate(tableList);
   }

   @Override
   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
      left.validateHaving(selectSpec);
      right.validateHaving(selectSpec);
   }

   @Override
   void evaluate(TableListIterator tblListIter)
     throws imqException {
      left.evaluate(tblListIter);
      // When left already holds, right is not evaluated, so right.result keeps whatever it held
      // from an earlier row.
      if (left.result)
	 result = left.result;
      else {
	 right.evaluate(tblListIter);
	 // Here left.result is false, so the outcome equals right.result.
	 result = left.result || right.result;
      }
   }
  @Override
  Boolean evaluate(RowResolvable row) throws imqException{
    // Java's || also short-circuits, so the row form skips right in the same cases as the iterator
    // form.
    return left.evaluate(row) || right.evaluate(row);
  }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond thisCond) {
      return false;
   }
}
