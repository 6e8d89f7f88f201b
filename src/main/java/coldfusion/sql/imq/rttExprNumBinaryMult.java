/*
 * Multiplies two numeric subexpressions for SQL "*". It stores the product on the node in the
 * iterator path and returns it in the per-row path. Both paths evaluate the operands through the
 * superclass, then pick long, double or BigDecimal arithmetic from the combined Java type.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

final class rttExprNumBinaryMult extends rttExprNumBinary {

    rttExprNumBinaryMult(rttExprNum left, rttExprNum right){
        super(left, right);
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        super.evaluate(tblListIter);

        switch(getJavaType()){
        case INT:
        case LONG:
            {
                // Long multiplication wraps silently on overflow, so Long.MAX_VALUE * 2 gives -2.
                long lval = Le.getLong() * Re.getLong();
                setResultObject(lval);
            }
            break;
        case FLOAT:
        case DOUBLE:
            {
                double dval = Le.getDouble() * Re.getDouble();
                setResultObject(dval);
            }
            break;
        case BIGDECIMAL:
            {
                // BigDecimal multiply is exact and its scale is the sum of the operand scales, so
                // 1.5 * 2.25 gives 3.375.
                BigDecimal dval = Le.getBigDecimal().multiply(Re.getBigDecimal());
                setResult(dval);
            }
            break;
        }
    }

    Object evaluate(RowResolvable row) throws imqException {
        Object[] res = (Object[]) super.evaluate(row);

        switch(getJavaType()){
        case INT:
        case LONG:
                return this.Le.getLong(res[0]) * this.Re.getLong(res[1]);
        case FLOAT:
        case DOUBLE:
                return this.Le.getDouble(res[0]) * this.Re.getDouble(res[1]);
        case BIGDECIMAL:
                return this.Le.getBigDecimal(res[0]).multiply(this.Re.getBigDecimal(res[1]));
        }
        // Combined types other than the numeric ones give null.
        return null;
    }
}
