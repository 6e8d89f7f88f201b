/*
 * Implements division: the right operand is checked for zero before dividing. validate forces the
 * result type to DOUBLE after the usual operand checks, so integer operands still give a
 * fractional quotient, e.g. 7 / 2 gives 3.5.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.sql.Types;

final class rttExprNumBinaryDiv extends rttExprNumBinary {

	static final String DIVIDE_BY_ZERO_EXCEPTION = "Division by zero exception";
    rttExprNumBinaryDiv(rttExprNum left, rttExprNum right){
		super(left, right);
	}

    @Override
    void evaluate(TableListIterator tblListIter) throws imqException {
        super.evaluate(tblListIter);

		// The zero test converts the right side with getDouble, so null, false, "0" or 0.0 all
		// raise the division error before any quotient is formed.
		if(Re.getDouble() == 0) {
			throw new imqException(DIVIDE_BY_ZERO_EXCEPTION);
		}

        switch(getJavaType()){
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            double dval = Le.getDouble()/Re.getDouble();
            setResultObject(dval);	// result is a Double
            break;
        case BIGDECIMAL:
            // divide(divisor, roundingMode) keeps the left operand's scale, so the quotient has as
            // many decimal places as the dividend.
            BigDecimal dval1 = (Le.getBigDecimal()).divide(Re.getBigDecimal(), 5);
            setResult(dval1);
        }
    }

    @Override
    Object evaluate(RowResolvable row) throws imqException
    {
    	Object[] res = (Object[])super.evaluate(row);
        // The same zero check runs on the right value of the pair before either branch divides.
        if( Re.getDouble(res[1]) == 0) {
            throw new imqException(DIVIDE_BY_ZERO_EXCEPTION);
        }
        switch(getJavaType()){
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            return Le.getDouble(res[0])/Re.getDouble(res[1]);
        case BIGDECIMAL:
            return Le.getBigDecimal(res[0]).divide(Re.getBigDecimal(res[1]), 5);
        }
        return null;
    }

    @Override
    void validate(TableList tableList) throws imqException 
    {
	    // super.validate still runs the operand checks and blank-string handling; only the
	    // resulting type is then replaced.
	    super.validate(tableList);
	    javaType = DOUBLE;
	    sqlType = Types.DOUBLE;
    };
}
