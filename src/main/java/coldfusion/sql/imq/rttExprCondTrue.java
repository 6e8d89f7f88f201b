/*
 * A constant-true condition: booleanValue and row evaluation both return true without reading any
 * row, and the planner gets false.
 */
package coldfusion.sql.imq;

class rttExprCondTrue extends rttExprCond {

   @Override
   boolean booleanValue() {
      return true;
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException {
      return true;
   }

   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond thisCond) {
      return false;
   }
}
