/*
 * Casts an expression's value to the Java type that matches a SQL type name. The constructor maps
 * the name to a SQL type and then to a Java type, once. Both evaluation forms evaluate the inner
 * expression and convert its value with rttExpr.castTo.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.QueryFunction;

class rttExprDateCast extends rttExprDate {
   private rttExpr expr;

   rttExprDateCast(rttExpr expr, String castType) {
      this.expr = expr;
      // sqlType must be set before javaType, because the Java type is derived from it.
      sqlType = QueryFunction.isValidColumnType(castType);
      javaType = rttExpr.SqlToJavaMapping(sqlType);
   }

   @Override
   void evaluate(TableListIterator tblListIter) throws imqException {
      expr.evaluate(tblListIter);
      resultObj = rttExpr.castTo(expr.getResult(),javaType);
   }
   @Override
   Object evaluate(RowResolvable row) throws imqException {
      return rttExpr.castTo(expr.evaluate(row),javaType);
   }

   @Override
   void validate(TableList tableList) throws imqException {
      expr.validate(tableList);
   }
}
