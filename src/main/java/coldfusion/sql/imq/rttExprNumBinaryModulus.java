/*
 * Computes the SQL "%" remainder of two numeric subexpressions. It either stores the result on the
 * node when driven by a table list iterator or returns it for a single row. Both paths let the
 * superclass evaluate the operands first. They then reject a zero divisor for INT, LONG and
 * BIGDECIMAL result types before choosing long, double or BigDecimal arithmetic from the combined
 * Java type. validate runs the superclass validation and then checks each operand's own type.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

public class rttExprNumBinaryModulus  extends rttExprNumBinary {

    rttExprNumBinaryModulus(rttExprNum left, rttExprNum right){
        super(left, right);
    }

    void evaluate(TableListIterator tblListItr) throws imqException {
        super.evaluate(tblListItr);
        // The divisor is checked before the switch, so a long % 0 raises the query's
        // divide-by-zero error instead of Java's ArithmeticException.
        zeroDivisor(Re.getResult());

        switch(getJavaType()){
        case INT:
        case LONG:
            {
                // Java's % takes the sign of the left operand: -7 % 3 is -1 and 7 % -3 is 1.
                long lval = Le.getLong() % Re.getLong();
                setResultObject(lval);
            }
            break;
        case FLOAT:
        case DOUBLE:
            {
                // The double remainder also keeps the dividend's sign, so 7.5 % 2.0 is 1.5. A zero
                // divisor yields NaN because zeroDivisor lets FLOAT and DOUBLE through.
                double dval = Le.getDouble() % Re.getDouble();
                setResultObject(dval);
            }
            break;
        case BIGDECIMAL:
            {
                BigDecimal dval = Le.getBigDecimal().remainder(Re.getBigDecimal());
                setResult(dval);
            }
        }
    }

    Object evaluate(RowResolvable row) throws imqException {
        // The superclass returns the left operand's value at index 0 and the right one's at index
        // 1.
        Object[] res = (Object[]) super.evaluate(row);
        zeroDivisor(res[1]);

        switch(getJavaType()){
        case INT:
        case LONG:
                return this.Le.getLong(res[0]) % this.Re.getLong(res[1]);
        case FLOAT:
        case DOUBLE:
                return this.Le.getDouble(res[0]) % this.Re.getDouble(res[1]);
        case BIGDECIMAL:
                return this.Le.getBigDecimal(res[0]).remainder(this.Re.getBigDecimal(res[1]));
        }
        // Any combined type outside the numeric cases gives a null result.
        return null;
    }

    /** A zero (or null) divisor of long or BigDecimal operands is the error "/" gives; double ones give NaN. */
    private void zeroDivisor(Object divisor) throws imqException {
        int jt = getJavaType();
        // The divisor is read as a double, so a BigDecimal such as 0.00 also counts as zero.
        if ((jt == INT || jt == LONG || jt == BIGDECIMAL) && Re.getDouble(divisor) == 0) {
            throw new imqException(rttExprNumBinaryDiv.DIVIDE_BY_ZERO_EXCEPTION);
        }
    }

    void validate(TableList tableList) throws imqException {
        super.validate(tableList);

        // Each side is checked separately so the error can name "left" or "right" along with that
        // side's SQL type name.
        int javaType = Le.getJavaType();
        if (!validateOperandTypes(javaType)) {
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("%", getSqlTypeName(JavaToSqlMapping(javaType)), "left");
            throw new imqException(ex);
        }

        javaType = Re.getJavaType();
        if (!validateOperandTypes(javaType)) {
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("%", getSqlTypeName(JavaToSqlMapping(javaType)), "right");
            throw new imqException(ex);
        }
    }

    private boolean validateOperandTypes(int javaType) {
        // Accepts every type constant from INT through BIGDECIMAL inclusive, plus STRING and
        // NULL_TYPE.
        return (javaType >= INT && javaType <= BIGDECIMAL) ||
               javaType == STRING ||
               javaType == NULL_TYPE;
    }
}
