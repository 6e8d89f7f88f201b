/*
 * Implements + for numbers, date/time values and strings. When neither operand is numeric, the
 * overridden combinedJavaType(int, int) requires both to be plus-compatible and of the same type.
 * Evaluation then adds longs, doubles or BigDecimals via the operand converters, adds the
 * millisecond values of two TIME, TIMESTAMP or DATE values, or concatenates two strings.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

final class rttExprNumBinaryAdd extends rttExprNumBinary 
{
    rttExprNumBinaryAdd(rttExprNum left, rttExprNum right){
		super(left, right);
    }

    @Override
    void evaluate(TableListIterator tblListIter) throws imqException 
    {
        super.evaluate(tblListIter);

        switch ( getJavaType() ) {
        case INT:
        case LONG:
            // Each side is converted by getLong, so a string result "12" plus an int 3 gives 15.
            long lval = Le.getLong() + Re.getLong();
            setResultObject(lval);  // sets result from 'long'
            break;
            
        case FLOAT:
        case DOUBLE:
            double dval = Le.getDouble() + Re.getDouble();
            setResultObject(dval);  // sets result from 'double'
            break;
        case BIGDECIMAL:
            // BigDecimal addition keeps full precision, e.g. 0.1 plus 0.2 gives exactly 0.3.
            BigDecimal dval1 = (Le.getBigDecimal()).add(Re.getBigDecimal());
            setResult(dval1);    // dval1
            break;
        case TIME:
            // Date and time values are added by their millisecond counts, e.g. 1000 ms plus 2000
            // ms gives a Time of 3000 ms; both results must be of the cast class.
            lval =  ((Time)Le.getResult()).getTime() + ((Time)Re.getResult()).getTime();
	    resultObj = new Time(lval);  // sets result from 'long'
            break;
        case TIMESTAMP:
            lval =  ((Timestamp)Le.getResult()).getTime() + ((Timestamp)Re.getResult()).getTime();
	    resultObj = new Timestamp(lval);  // sets result from 'long'
            break;
        case DATE:
            lval =  ((Date)Le.getResult()).getTime() + ((Date)Re.getResult()).getTime();
	    resultObj = new Date(lval);  // sets result from 'long'
            break;
        case STRING:
            resultObj = (String)Le.getResult()+(String)Re.getResult();	// two strings concatenated 
			break;										// together to form a string.
        }
    }

    @Override
    Object evaluate(RowResolvable row) throws imqException
    {
    	Object[] res = (Object[])super.evaluate(row);
        switch ( getJavaType() ) {
        case INT:
        case LONG:
            // Same rules as above, applied to the value pair from the superclass; sums come back
            // boxed as Long or Double.
            return Le.getLong(res[0]) + Re.getLong(res[1]);
        case FLOAT:
        case DOUBLE:
        return Le.getDouble(res[0]) + Re.getDouble(res[1]);
        case BIGDECIMAL:
        return (Le.getBigDecimal(res[0])).add(Re.getBigDecimal(res[1]));
        case TIME:
        return new Time(((Time)res[0]).getTime() + ((Time)res[1]).getTime());            
        case TIMESTAMP:
        return new Timestamp(((Timestamp)res[0]).getTime() + ((Timestamp)res[1]).getTime());            
        case DATE:
        return new Date(((Date)res[0]).getTime() + ((Date)res[1]).getTime());            
        case STRING:
        return (String)res[0]+(String)res[1];							
        }
    	// A javaType outside the listed cases, e.g. OBJECT, gives null.
    	return null;
    }

    @Override
    int combinedJavaType(int lt, int rt) throws imqException 
    {
		int lst = rttExpr.JavaToSqlMapping(lt);
		int rst = rttExpr.JavaToSqlMapping(rt);

		// Each side is checked for + support separately, so the error names the offending side,
		// left or right.
		if ( rttExpr.isPlusCompatible(lt) == false )
		{
			ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("+", rttExpr.getSqlTypeName(lst), "left");
			throw new imqException(ex);
		}

		if ( rttExpr.isPlusCompatible(rt) == false )
		{
			ImqWrongOperandTypeException ex = new ImqWrongOperandTypeException("+", rttExpr.getSqlTypeName(rst), "right");
			throw new imqException(ex);
		}

		if ( rttExpr.isNumeric(lt) && rttExpr.isNumeric(rt) )
		{
			return lt < rt ? rt : lt;
		}

		// Two equal non-numeric types, e.g. STRING and STRING, keep that type; any other pair
		// raises a type mismatch.
		if ( lt == rt )
		{
			return lt;
		}

		ImqTypeMismatchException ex = new ImqTypeMismatchException( "+",
									rttExpr.getSqlTypeName(lst),
									rttExpr.getSqlTypeName(rst));
		throw new imqException(ex);
    }

    @Override
    rttExprString asRttExprString()
    {
        rttExprString Lse, Rse;

	    // Both operands are turned into string expressions and joined by a concatenation node.
	    Lse = Le.asRttExprString();
	    Rse = Re.asRttExprString();

        return new rttExprStringConcat(Lse, Rse);
    }
}
