/*
 * Evaluates the bitwise SQL operator named by the string given at construction: &, |, ^, <<, >>,
 * or unary ~, which reads only the left operand. Operands are read as long and every path yields a
 * long, whether stored as the node's result or returned for a row. validate runs the superclass
 * validation, then requires each side's type constant to lie in INT..LONG or STRING..BOOLEAN.
 */
package coldfusion.sql.imq;

/**
 * rttExprNumBitwiseOp represents binary expression
 * of one of the bitwise operations
 */
public class rttExprNumBitwiseOp extends rttExprNumBinary {
    /**
     * Any string other than the six handled operators leaves the result at 0.
     */
    private String operatorType;

    rttExprNumBitwiseOp(rttExprNum left, rttExprNum right,String Op){
        super(left, right);
        operatorType = Op;
    }

    void evaluate(TableListIterator tblListItr)
            throws imqException {
        super.evaluate(tblListItr);
        // Stays 0 when the operator string matches no case.
        long result = 0L;

        switch (operatorType) {
            case "&": {
                result = Le.getLong() & Re.getLong();
                break;
            }
            case "|": {
                result = Le.getLong() | Re.getLong();
                break;
            }
            case "~": {
                // Unary ~ ignores the right operand, so ~5 is -6.
                result = ~Le.getLong();
                break;
            }
            case "^": {
                result = Le.getLong() ^ Re.getLong();
                break;
            }
            case "<<": {
                // The shift distance is cast to int, and Java uses only its low six bits for a
                // long, so 1 << 65 gives 2.
                result = Le.getLong() << (int) Re.getLong();
                break;
            }
            case ">>": {
                // >> is arithmetic and keeps the sign, so -8 >> 1 is -4.
                result = Le.getLong() >> (int) Re.getLong();
                break;
            }
        }

        setResultObject(result);
    }

    Object evaluate(RowResolvable row) throws imqException {
        Object[] res = (Object[]) super.evaluate(row);
        Object leRes = res[0];
        Object reRes = res[1];
        long result = 0L;
        switch (operatorType) {
            case "&": {
                return this.Le.getLong(leRes) & this.Re.getLong(reRes);
            }
            case "|": {
                return this.Le.getLong(leRes) | this.Re.getLong(reRes);
            }
            case "~": {
                return ~this.Le.getLong(leRes);
            }
            case "^": {
                return this.Le.getLong(leRes) ^ this.Re.getLong(reRes);
            }
            case "<<": {
                return this.Le.getLong(leRes) << (int) this.Re.getLong(reRes);
            }
            case ">>": {
                return this.Le.getLong(leRes) >> (int) this.Re.getLong(reRes);
            }
        }
        // Reached only when no case matched, so the row path also returns 0.
        return result;
    }

    void validate(TableList tableList) throws imqException {
        super.validate(tableList);

        int javaType = Le.getJavaType();
        if (!validateOperandTypes(javaType)) {
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException(operatorType, getSqlTypeName(JavaToSqlMapping(javaType)), "left");
            throw new imqException(ex);
        }

        javaType = Re.getJavaType();
        if (!validateOperandTypes(javaType)) {
            ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException(operatorType, getSqlTypeName(JavaToSqlMapping(javaType)), "right");
            throw new imqException(ex);
        }
    }

    private boolean validateOperandTypes(int javaType) {
        // Both ranges are inclusive of their end constants.
        return (javaType >= INT && javaType <= LONG) ||
               javaType >= STRING && javaType <= BOOLEAN;
    }


}
