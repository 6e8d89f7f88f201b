/*
 * Casts a wrapped expression's result to the SQL type named by castType, for use as a string
 * expression. The constructor resolves the type codes once. Evaluation first reads a source whose
 * SQL type code is -7 as a boolean and turns it into 1 or 0, then converts. setMode also passes
 * the upper/lower mode down when the operand is itself a string expression.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.Cast;
import coldfusion.runtime.QueryFunction;

class rttExprStringCast extends rttExprString {
    private rttExpr expr;
    String castType;        // VARCHAR, INT, etc


    rttExprStringCast(rttExpr expr, String castType){
        this.expr = expr;
        this.castType = castType;
        sqlType = QueryFunction.isValidColumnType(castType);
        javaType = rttExpr.SqlToJavaMapping(sqlType);
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        expr.evaluate(tblListIter);

        // Such a source is read with Cast._boolean, so a true value cast to INT gives 1 and a
        // false one gives 0.
        if (expr.getSqlType() == -7) {
            boolean val = Cast._boolean(expr.getResult());
            resultObj = (val ? rttExpr.castTo(new Integer(1), javaType) : rttExpr.castTo(new Integer(0), javaType));

        } else {
            resultObj = rttExpr.castTo(expr.getResult(), javaType);
        }
 
    }

    Object evaluate(RowResolvable row) throws imqException {
        Object res = expr.evaluate(row);
        if (expr.getSqlType() == -7) {
            boolean val = Cast._boolean(res);
            // The int 1 or 0 is autoboxed before conversion, matching the iterator path.
            return rttExpr.castTo(val ? 1 : 0, javaType);

        } else {
            return rttExpr.castTo(res, javaType);
        }

    }

    void validate(TableList tableList) throws imqException {
        expr.validate(tableList);
    }

    void setMode(int Mode) {
        super.setMode(Mode);

        // Operands that are not string expressions keep their own behaviour; only this node's mode
        // changes.
        if (expr instanceof rttExprString) {
            ((rttExprString) expr).setMode(Mode);
        }
    }
}
