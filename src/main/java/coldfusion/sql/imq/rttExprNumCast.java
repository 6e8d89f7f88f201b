/*
 * Converts the result of any wrapped expression to the SQL type named by castType, for use as a
 * numeric expression. The constructor resolves the name to SQL and Java type codes once. Both
 * evaluate paths run the inner expression and convert its value with rttExpr.castTo.
 * asRttExprString rebuilds the same cast as a string expression.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.QueryFunction;

class rttExprNumCast extends rttExprNum {
    private rttExpr expr;
    String castType;        // VARCHAR, INT, etc


    rttExprNumCast(rttExpr expr, String castType){
        this.expr = expr;
        this.castType = castType;
        // The type codes are resolved here once, so each evaluation only reuses javaType.
        sqlType = QueryFunction.isValidColumnType(castType);
        javaType = rttExpr.SqlToJavaMapping(sqlType);
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        expr.evaluate(tblListIter);
        resultObj = rttExpr.castTo(expr.getResult(), javaType);
    }

    Object evaluate(RowResolvable row) throws imqException {
        return rttExpr.castTo(expr.evaluate(row), javaType);
    }

    void validate(TableList tableList) throws imqException {
        expr.validate(tableList);
    }

    rttExprString asRttExprString(){
        return new rttExprStringCast(expr, castType);
    }
}
