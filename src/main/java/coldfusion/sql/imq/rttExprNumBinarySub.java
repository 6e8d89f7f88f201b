/*
 * Subtracts the right subexpression from the left for SQL "-", over numbers and over Time,
 * Timestamp and Date values. combinedJavaType decides the result type. Both sides must pass
 * isMinusCompatible, numeric pairs take the larger type constant, and non-numeric sides must have
 * the same type. Evaluation then dispatches on that type, storing into resultObj in the iterator
 * path or returning the value for a single row.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

final class rttExprNumBinarySub extends rttExprNumBinary {
    rttExprNumBinarySub(rttExprNum left, rttExprNum right){
        super(left, right);
    }

    void evaluate(TableListIterator tblListIter) throws imqException {
        super.evaluate(tblListIter);
        
        switch(getJavaType()){
        case INT:
        case LONG:
            {
                // Long subtraction wraps on overflow, so Long.MIN_VALUE - 1 gives Long.MAX_VALUE.
                long lval = Le.getLong() - Re.getLong();
                resultObj = new Long(lval);
            }
            break;
        case FLOAT:
        case DOUBLE:
            {
                double dval = Le.getDouble() - Re.getDouble();
                resultObj = new Double(dval);
            }
            break;
        case BIGDECIMAL:
            {
                BigDecimal dval = Le.getBigDecimal().subtract(Re.getBigDecimal());
                resultObj = dval;
            }
            break;
        case TIME:
            {
                // The difference is taken in milliseconds and wrapped back into a Time, so 10:30
                // minus 10:00 yields a Time holding 1,800,000 ms rather than an interval type.
                long lval = ((Time)Le.getResult()).getTime() - ((Time)Re.getResult()).getTime();
                resultObj = new Time(lval);
            }
            break;
        case TIMESTAMP:
            {
                // Only the getTime milliseconds are subtracted, so any sub-millisecond nanos of
                // the operands drop out of the result.
                long lval = ((Timestamp)Le.getResult()).getTime() - ((Timestamp)Re.getResult()).getTime();
                resultObj = new Timestamp(lval);
            }
            break;
        case DATE:
            {
                // Two dates one day apart yield a Date holding 86,400,000 ms.
                long lval = ((Date)Le.getResult()).getTime() - ((Date)Re.getResult()).getTime();
                resultObj = new Date(lval);
            }
            break;
        }
    }

    Object evaluate(RowResolvable row) throws imqException {
        // Index 0 holds the left operand's value and index 1 the right one's.
        Object[] res = (Object[]) super.evaluate(row);

        switch(getJavaType()){
        case INT:
        case LONG:
                return this.Le.getLong(res[0]) - this.Re.getLong(res[1]);
        case FLOAT:
        case DOUBLE:
                return this.Le.getDouble(res[0]) - this.Re.getDouble(res[1]);
        case BIGDECIMAL:
                return this.Le.getBigDecimal(res[0]).subtract(this.Re.getBigDecimal(res[1]));
        case TIME:
                // combinedJavaType returns TIME only when both sides are TIME, which matches these
                // two casts.
                return new Time(((Time)res[0]).getTime() - ((Time)res[1]).getTime());
        case TIMESTAMP:
            {
                long lval = ((Timestamp)res[0]).getTime() - ((Timestamp)res[1]).getTime();
                return new Timestamp(lval);
            }
        case DATE:
                return new Date(((Date)res[0]).getTime() - ((Date)res[1]).getTime());
        }
        return null;
    }

    int combinedJavaType(int lt, int rt) throws imqException {
        // These SQL type codes are used only to build the error messages below.
        int lst = rttExpr.JavaToSqlMapping(lt);
        int rst = rttExpr.JavaToSqlMapping(rt);
        
        if (isMinusCompatible(lt) == false) {            
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("-", rttExpr.getSqlTypeName(lst), "left");
            throw new imqException(ex);
        }
        if (isMinusCompatible(rt) == false) {
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("-", rttExpr.getSqlTypeName(rst), "right");
            throw new imqException(ex);
        }
        // Two numeric types combine to whichever has the larger constant; equal types return that
        // type.
        if (rttExpr.isNumeric(lt) && rttExpr.isNumeric(rt)) {
            return (lt < rt) ? rt : lt;
        }
        else if (lt == rt) {
            // Non-numeric sides must match exactly, so DATE minus TIMESTAMP, or a number minus a
            // date, falls through to the mismatch error.
            return lt;
        }
        else {
            ImqTypeMismatchException ex = new ImqTypeMismatchException("-", rttExpr.getSqlTypeName(lst), rttExpr.getSqlTypeName(rst));
            throw new imqException(ex);
        }
    }
}
