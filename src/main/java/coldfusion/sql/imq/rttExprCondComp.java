/*
 * Evaluates a binary comparison by mapping the signed value from rttExprComparator to a boolean
 * through the operator code. The same class also serves joins. An equality between two column
 * references counts as a simple join condition. getJoinColumnsId records each table's column and
 * fills leftRight in table order, and evaluateSimpleJoin then compares in that order.
 * getJoinColumnsId must run before evaluateSimpleJoin, because leftRight stays null until then.
 */
package coldfusion.sql.imq;

class rttExprCondComp extends rttExprCond {
   /**
    * These operator codes drive evaluateComparisionCondition, optimize and toString. Any other
    * value makes evaluation throw, and toString then returns "unknown".
    */
   static final int LESS = 1;
   static final int LESSEQUAL = 2;
   static final int GREATER = 3;
   static final int GREATEREQUAL = 4;
   static final int EQUAL = 5;
   static final int NOTEQUAL = 6;

   rttExpr left;
   rttExpr right;
   int operator;
   /**
    * Holds the operands reordered so that index 0 is the table-0 column; only getJoinColumnsId
    * sets it.
    */
   rttExpr[] leftRight;

   rttExprCondComp(rttExpr LeftExpr, rttExpr RightExpr, int Operator) {
      left = LeftExpr;
      right = RightExpr;
      operator = Operator;
   }

   @Override
   boolean hasAggrExpr() {
      return left.hasAggrExpr() || right.hasAggrExpr();
   }

   @Override
   boolean isSimpleJoinCondition() {
      // Condition must be equal between to column reference
      if ((operator == EQUAL) && (left instanceof rttExprColumnref) &&
	  (right instanceof rttExprColumnref) ) {
	 return true;
      }
      return false;
   }

   @Override
   int[] getJoinColumnsId() {
      // The array is indexed by table id, so the two ids must be 0 and 1. The casts rely on
      // isSimpleJoinCondition having returned true. For example, left t1.c3 and right t0.c7 give
      // colId {7, 3} and leftRight {right, left}.
      int[] colId = new int[2];
      int leftTblId = ((rttExprColumnref)left).getTableId();
      int leftColId = ((rttExprColumnref)left).getColumnId();
      int rightTblId = ((rttExprColumnref)right).getTableId();
      int rightColId = ((rttExprColumnref)right).getColumnId();
      colId[leftTblId] = leftColId;
      colId[rightTblId] = rightColId;
      leftRight = new rttExpr[2];
      leftRight[0] = leftTblId == 0 ? left : right;
      leftRight[1] = leftTblId == 0 ? right : left;
      return colId;
   }

   @Override
   int evaluateSimpleJoin(TableListIterator tblListIter)
     throws imqException {
      left.evaluate(tblListIter);
      right.evaluate(tblListIter);
      // The sign of the result follows table order, not the order written in the query.
      return rttExprComparator.compare(leftRight[0],leftRight[1],"=");
   }

   @Override
   void validate(TableList tableList) throws imqException {
      left.validate(tableList);
      right.validate(tableList);
      rttExprComparator.validate(left,right);
   }
   @Override
   void validateHaving(rttSelectExprSpec SelectSpec) throws imqException {
      left.validateHaving(SelectSpec);
      right.validateHaving(SelectSpec);
      rttExprComparator.validate(left,right);
   }

   @Override
   void evaluate(TableListIterator tblListIter)
     throws imqException {
      left.evaluate(tblListIter);
      right.evaluate(tblListIter);
      // The operator text from toString is passed as the label for this comparison.
      int compVal = rttExprComparator.compare(left,right,toString());
      result = evaluateComparisionCondition(compVal);
   }

   /**
    * compVal is negative, zero or positive when left is less than, equal to or greater than right.
    * For example, -1 gives true for LESSEQUAL and false for GREATER.
    */
   boolean evaluateComparisionCondition(int compVal) throws imqException{
      switch (operator) {
	 case LESS:
	    return compVal < 0;
	 case LESSEQUAL:
	    return compVal <= 0;
	 case GREATER:
	    return compVal > 0;
	 case GREATEREQUAL:
	    return compVal >= 0;
	 case EQUAL:
	    return compVal == 0;
	 case NOTEQUAL:
	    return compVal != 0;
	 default:
	    throw new imqException("Unknown conditional operator");
      }
   }

   @Override
   Boolean evaluate(RowResolvable row) throws imqException{
		   Object leftRes = left.evaluate(row);
       Object rResult = right.evaluate(row);

		   int compVal = rttExprComparator.compare(left,right,this.toString(),leftRes,rResult,true);
      return evaluateComparisionCondition(compVal);
   }


   @Override
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // Only EQUAL and NOTEQUAL report true; ordering comparisons and unknown codes report false.
      switch (operator) {
	 case LESS:
	 case LESSEQUAL:
	 case GREATER:
	 case GREATEREQUAL:
	    return false;
	 case EQUAL:
	 case NOTEQUAL:
	    return true;
      }
      return false;
   }

   @Override
   public String toString() {
      switch (operator) {
	 case LESS:
	    return "<";
	 case LESSEQUAL:
	    return "<=";
	 case GREATER:
	    return ">";
	 case GREATEREQUAL:
	    return ">=";
	 case EQUAL:
	    return "=";
	 case NOTEQUAL:
	    return "<>";
      }
      return "unknown";
   }
}
