/*
 * Presents an aggregate expression as a string expression. Both evaluate paths run the wrapped
 * aggregate and then copy its metadata flag and its SQL and Java types onto this node, so type
 * queries reflect the latest evaluation. getResult reads directly from the aggregate.
 */
package coldfusion.sql.imq;

class rttExprStringAggr extends rttExprString {
    private rttExprNumAggr expr;

    rttExprStringAggr(rttExprNumAggr aggrExpr) {
        expr = aggrExpr;
    }

    Object getResult() {
        return expr.getResult();
    }

    boolean hasAggrExpr() {
        return true;
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        expr.evaluate(tblListIter);
        // resultObj is copied as well, though getResult reads the aggregate directly.
        resultObj = expr.resultObj;
        metaDataKnown = expr.metaDataKnown;
        sqlType = expr.sqlType;
        javaType = expr.javaType;
    }

    Object evaluate(RowResolvable row) throws imqException {
        Object obj = expr.evaluate(row);
        metaDataKnown = expr.metaDataKnown;
        sqlType = expr.sqlType;
        javaType = expr.javaType;
        return obj;
    }
}
