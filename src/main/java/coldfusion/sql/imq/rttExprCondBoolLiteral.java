/*
 * A fixed TRUE or FALSE condition: both evaluation forms yield the stored value without reading
 * any row, and validation has nothing to check.
 */
package coldfusion.sql.imq;

class rttExprCondBoolLiteral extends rttExprCond {
   private final boolean value;

   rttExprCondBoolLiteral(boolean value) {
	  this.value = value;
   }

   @Override
   void evaluate(TableListIterator tblListIter) throws imqException
   {
      result = value;
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
       return value;
   }

   @Override
   void validate(TableList tableList) throws imqException
   {
   }

   @Override
   void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
   {
   }

   @Override
   boolean hasAggrExpr() {
      return false;
   }


   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond thisCond) {
	  // Reports false to the planner, unlike BETWEEN, IN and equality comparisons, which report
	  // true.
	  return false;
   }

   public boolean getValue() {
	  return value;
   }

   @Override
   public String toString() {
	  return Boolean.toString(value);
   }
}
