/*
 * Compares two evaluated query expressions and returns a negative, zero or positive int, choosing
 * how to compare from the Java types of both sides. compare wraps genericCompare. genericCompare
 * puts nulls first, then sends each type pair to a string, numeric, binary, date, time or boolean
 * helper. The mixed-type helpers read each side's meta-data flag to decide which reading wins, and
 * when neither side has meta data they try one reading and fall back to the other. Values come
 * from each expression's getResult(), or, when threadSafe is true, from the lResult and rResult
 * arguments passed down through every helper.
 */
package coldfusion.sql.imq;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.OleTime;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

class rttExprComparator {

    /**
     * Both sides are turned into String and compared by UTF-16 code unit, so case matters and "10"
     * sorts before "9".
     */
    private static int stringCompare( Object Lobj, Object Robj )
    {
        String lStr = rttExpr.castToString(Lobj);
        String rStr = rttExpr.castToString(Robj);

        return lStr.compareTo(rStr);
    }

    /**
     * Converts any non-Date value with castToDate. A null date sorts below any non-null date, and
     * two nulls are equal; otherwise the epoch milliseconds decide.
     */
    private static int dateCompare( rttExpr lrtt, rttExpr rrtt, Object lResult, Object rResult, boolean threadSafe )
	{
        Object lobj = (threadSafe)?lResult:lrtt.getResult();
        Object robj = (threadSafe)?rResult:rrtt.getResult();

        Date ldate;
        if (lobj instanceof Date) {
            ldate = (Date)lobj;
        }
        else {
            ldate = rttExpr.castToDate(lobj);
        }
        Date rdate;
        if (robj instanceof Date) {
            rdate = (Date)robj;
        }
        else {
            rdate = rttExpr.castToDate(robj);
        }

		if( ldate == null && rdate == null )
		    return 0;
		else if( ldate == null && rdate != null )
		    return -1;
		else if( ldate != null && rdate == null )
			return 1;

        long ldateMillis = ldate.getTime();
        long rdateMillis = rdate.getTime();
        
		return ldateMillis < rdateMillis ? -1 : ( ldateMillis == rdateMillis ? 0 : 1 );
	}
    /**
     * Same null rules as dateCompare, but values that are not already OleTime go through
     * castToTime, and only the time of day in the system default zone is compared.
     */
    private static int timeCompare( rttExpr lttExpr, rttExpr rrtt, Object lResult, Object rResult, boolean threadSafe )
	{
        Object lobj = (threadSafe)?lResult:lttExpr.getResult();
        Object robj = (threadSafe)?rResult:rrtt.getResult();

        Date ldate;
        if (lobj instanceof OleTime) {
            ldate = (OleTime)lobj;
        }
        else {
            ldate = rttExpr.castToTime(lobj);
        }
        Date rdate;
        if (robj instanceof OleTime) {
            rdate = (OleTime)robj;
        }
        else {
            rdate = rttExpr.castToTime(robj);
        }

		if( ldate == null && rdate == null )
		    return 0;
		else if( ldate == null && rdate != null )
		    return -1;
		else if( ldate != null && rdate == null )
			return 1;

        // the time of day: a time read from text has another day than one read from the database
        long ldateMillis = LocalTime.ofInstant(Instant.ofEpochMilli(ldate.getTime()), ZoneId.systemDefault()).toNanoOfDay();
        long rdateMillis = LocalTime.ofInstant(Instant.ofEpochMilli(rdate.getTime()), ZoneId.systemDefault()).toNanoOfDay();
        
		// Both values are nanoseconds since local midnight; for example, two timestamps on
		// different days, both at 10:00, each give 36,000,000,000,000 and compare equal.
		return ldateMillis < rdateMillis ? -1 : ( ldateMillis == rdateMillis ? 0 : 1 );
	}

    /**
     * BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
     */
    private static int bigDecimalCompare( Object Lobj, Object Robj )
    {
        BigDecimal Lbd = rttExpr.castToBigDecimal( Lobj );
        BigDecimal Rbd = rttExpr.castToBigDecimal( Robj );

        return Lbd.compareTo( Rbd );
    }

    /**
     * Double.compareTo puts NaN above every other value and puts -0.0 below 0.0.
     */
    private static int doubleCompare( Object Lobj, Object Robj)
    {
        Double Ld = rttExpr.castToDouble( Lobj );
        Double Rd = rttExpr.castToDouble( Robj );

        return Ld.compareTo(Rd);
    }

    /**
     * Gives no order: 0 when both booleans match, otherwise 1, so true against false and false
     * against true both return 1.
     */
    private static int booleanCompare( Object Lobj, Object Robj)
    {
        Boolean Lb = rttExpr.castToBoolean( Lobj );
        Boolean Rb = rttExpr.castToBoolean( Robj );

        return (Lb.booleanValue() == Rb.booleanValue()) ? 0 : 1;
    }

    /**
     * Returns 0 only for arrays of equal length and identical bytes; any difference returns 1 and
     * never -1, so byte arrays have no order.
     */
    private static int binaryCompare( Object Lobj, Object Robj)
    {
        byte[] Lb = rttExpr.castToBinary( Lobj );
        byte[] Rb = rttExpr.castToBinary( Robj );
        
        if (Lb.length != Rb.length) 
        	return 1;
        for (int i = 0; i < Lb.length; i++) {
            if (Lb[i] != Rb[i])
            	return 1;
        }
        return 0;
    }

    
    /**
     * When only one side has meta data, that side's type decides: a string means text comparison,
     * a time means time-of-day comparison, anything else means date comparison. When both sides
     * have meta data, they must both be strings, both times or both dates, or the comparison is
     * rejected.
     */
    private static int stringOrDateCompare( rttExpr Lexp, rttExpr Rexp, String operator, Object lResult, Object rResult, boolean threadSafe )
    {
        // lResult or rResult are non-null if 'threadSafe' is true
        Object Lobj = threadSafe?lResult:Lexp.getResult();
        Object Robj = threadSafe?rResult:Rexp.getResult();
        
        if ( Lexp.isMetaDataKnown() && !Rexp.isMetaDataKnown() ) {
            if( Lexp.isString() )
            	return stringCompare( Lobj, Robj );
            // A timestamp on the left against a time on the right is also compared by time of day
            // only, so its date part is ignored.
            if(Lexp.isTime() || (Lexp.isTimeStamp() && Rexp.isTime()))
                return timeCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
			return dateCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
        }
        else if( !Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
            if( Rexp.isString() )
                return stringCompare(Lobj, Robj);
            if(Rexp.isTime() || (Lexp.isTime() && Rexp.isTimeStamp()))
                return timeCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
			return dateCompare( Lexp, Rexp, lResult,  rResult, threadSafe );
        }
        else if( Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
            if( Lexp.isString() && Rexp.isString() )
            	return stringCompare( Lobj, Robj );
            if( Lexp.isTime() && Rexp.isTime() ) 
            	return timeCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
            else if( Lexp.isDate() && Rexp.isDate() )
				return dateCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
            else
                throw new ImqIncompatibleTypeComparisonException( 
                		rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
                		rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
                		operator);
        }
        else {
			//   { prefer date comparison if no meta data }
			try { 
				// With no meta data on either side, a date comparison is tried first; if the
				// conversion throws, the values are compared as text, and only if that also throws
				// is the comparison rejected.
				return dateCompare( Lexp, Rexp, Lobj,  Robj, threadSafe );
			} catch (Exception e1) {
				try {
					return stringCompare( Lobj, Robj );
				} catch (Exception e2) {
					throw new ImqIncompatibleTypeComparisonException( 
						rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
						rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
							operator);
				}
        	}
        }
    }

    /**
     * A BigDecimal on either side forces an exact decimal comparison before any meta-data check.
     * Otherwise a boolean side with meta data means boolean equality, and the rest compares as
     * Double. When both sides have meta data, they must both be boolean or both numeric, or the
     * comparison is rejected.
     */
    private static int numericCompare( rttExpr Lexp, rttExpr Rexp, String operator, Object lResult, Object rResult, boolean threadSafe )
    {

        // lResult or rResult are non-null if 'threadSafe' is true
        Object Lobj = threadSafe?lResult:Lexp.getResult();
        Object Robj = threadSafe?rResult:Rexp.getResult();
		
        if ( Lobj instanceof BigDecimal|| Robj instanceof BigDecimal ) return bigDecimalCompare( Lobj, Robj );
        else if ( Lexp.isMetaDataKnown() && !Rexp.isMetaDataKnown() ) {
		    if( Lexp.isBoolean() )
		        return booleanCompare( Lobj, Robj );
		    return doubleCompare( Lobj, Robj );
        }
		else if( !Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Rexp.isBoolean() )
		        return booleanCompare( Lobj, Robj );
		    return doubleCompare( Lobj, Robj );
        }
		else if( Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Lexp.isBoolean() && Rexp.isBoolean() )
		        return booleanCompare( Lobj, Robj );
		    else if( Lexp.isNumeric() && Rexp.isNumeric() )
		    	return doubleCompare( Lobj, Robj );
			else
				throw new ImqIncompatibleTypeComparisonException( 
						rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
						rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
						operator);
		}
		else //   { reasonable default if no meta data }
				return doubleCompare( Lobj, Robj ); // prefer Double
    }

    /**
     * Follows the same meta-data rules as stringOrDateCompare: a known string side means text
     * comparison, and otherwise byte arrays are compared. When both sides are known, they must
     * both be strings or both be binary.
     */
    private static int stringOrBinaryCompare( rttExpr Lexp, rttExpr Rexp, String operator, Object lResult, Object rResult, boolean threadSafe )
    {

        // lResult or rResult are non-null if 'threadSafe' is true
        Object Lobj = threadSafe?lResult:Lexp.getResult();
        Object Robj = threadSafe?rResult:Rexp.getResult();
		
        if ( Lexp.isMetaDataKnown() && !Rexp.isMetaDataKnown() ) {
            if( Lexp.isString() )
            	return stringCompare( Lobj, Robj );
            return binaryCompare( Lobj, Robj );
        }
        else if( !Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Rexp.isString() )
		        return stringCompare( Lobj, Robj );
		    return binaryCompare( Lobj, Robj );
        }
        else if( Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Lexp.isString() && Rexp.isString() )
		        return stringCompare( Lobj, Robj );
		    else if( Lexp.isBinary() && Rexp.isBinary() )
		    	return binaryCompare( Lobj, Robj );
			else
				throw new ImqIncompatibleTypeComparisonException( 
						rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
						rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
						operator);
		}
		else {
			// preference binary comparison if no meta data
				try {
					// With no meta data, the bytes are compared first; only if castToBinary throws
					// are the values compared as text.
					return binaryCompare( Lobj, Robj ); 
				} catch (Exception e1) {
					try {
						return stringCompare( Lobj, Robj );
					} catch (Exception e2) {
						throw new ImqIncompatibleTypeComparisonException( 
								rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
								rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
								operator);
					}
			}
        }
    }
    
    /**
     * A known string side means text comparison; otherwise numericCompare decides, including its
     * BigDecimal and boolean rules. When both sides are known, they must both be strings or both
     * be numeric.
     */
    private static int stringOrNumericCompare( rttExpr Lexp, rttExpr Rexp, String operator, Object lResult, Object rResult, boolean threadSafe )
    {
        // lResult or rResult are non-null if 'threadSafe' is true
        Object Lobj = threadSafe?lResult:Lexp.getResult();
        Object Robj = threadSafe?rResult:Rexp.getResult();
		
        if ( Lexp.isMetaDataKnown() && !Rexp.isMetaDataKnown() ) {
            if( Lexp.isString() )
            	return stringCompare( Lobj, Robj );
            return numericCompare( Lexp, Rexp, operator, Lobj, Robj, threadSafe );
        }
        else if( !Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Rexp.isString() )
		        return stringCompare( Lobj, Robj );
		    return numericCompare( Lexp, Rexp, operator, Lobj, Robj, threadSafe );
        }
        else if( Lexp.isMetaDataKnown() && Rexp.isMetaDataKnown() ) {
		    if( Lexp.isString() && Rexp.isString() )
		        return stringCompare( Lobj, Robj );
		    else if( Lexp.isNumeric() && Rexp.isNumeric() )
		    	return numericCompare( Lexp, Rexp, operator, Lobj, Robj, threadSafe );
			else
				throw new ImqIncompatibleTypeComparisonException( 
						rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
						rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
						operator);
		}
		else {
			// preference numeric comparison if no meta data
				try {
					// Numeric comparison comes first; if it throws, the values are compared as
					// text, where "10" sorts before "9".
					return numericCompare( Lexp, Rexp, operator, Lobj, Robj, threadSafe ); 
				} catch (Exception e1) {
					try {
						return stringCompare( Lobj, Robj );
					} catch (Exception e2) {
						throw new ImqIncompatibleTypeComparisonException( 
								rttExpr.getSqlTypeName( Lexp.getSqlType() ), 
								rttExpr.getSqlTypeName( Rexp.getSqlType() ), 
								operator);
					}
			}
        }
    }

    /**
     * The order of the checks matters. Two strings are compared directly. A boolean equality test
     * comes before the type-pair checks. Pure pairs, such as two numerics, are handled before the
     * mixed string-or-numeric and string-or-date paths can claim them. A pair that matches nothing
     * is rejected as unsupported.
     */
    private static int genericCompare( rttExpr left, rttExpr right, String operator, Object lResult, Object rResult, boolean threadSafe )
    {
        // lResult or rResult are non-null if 'threadSafe' is true
        Object Lobj = threadSafe?lResult:left.getResult();
        Object Robj = threadSafe?rResult:right.getResult();

        // Two nulls are equal and a null sorts below any value, so the typed helpers below never
        // get a null from here.
        if( Lobj == null && Robj == null )
            return 0;
        if( Lobj == null && Robj != null )
            return -1;
        if( Lobj != null && Robj == null )
            return 1;

        int ljt = left.getJavaType();
        int rjt = right.getJavaType();

        // These combinations are safe
        if( ljt == rttExpr.STRING && rjt == rttExpr.STRING )
            return ((String)Lobj).compareTo((String)Robj);
        // a boolean beside a number or text (active = 1, active <> 'true') is tested for equality
        // as a boolean; it has no order
        if( ( "=".equals(operator) || "<>".equals(operator) ) && ( rttExpr.isBoolean(ljt) || rttExpr.isBoolean(rjt) )
                && ( rttExpr.isBoolean(ljt) || rttExpr.isNumericOrString(ljt) ) && ( rttExpr.isBoolean(rjt) || rttExpr.isNumericOrString(rjt) ) )
            return booleanCompare( Lobj,  Robj );
        if( rttExpr.isBinaryOrString(ljt) && rttExpr.isBinaryOrString(rjt) ) 
            return stringOrBinaryCompare( left, right, operator, Lobj,  Robj, threadSafe );
        if( rttExpr.isNumeric(ljt) && rttExpr.isNumeric(rjt) )
            return numericCompare( left, right, operator, Lobj,  Robj, threadSafe );

        // These all need meta data analysis
        if( rttExpr.isNumericOrString(ljt) && rttExpr.isNumericOrString(rjt) )
            return stringOrNumericCompare( left, right, operator, Lobj,  Robj, threadSafe );
        // Reached only when the pair is not binary-or-string or numeric-or-string, for example a
        // date against a string.
        if( rttExpr.isDateOrString(ljt) && rttExpr.isDateOrString(rjt) )
            return stringOrDateCompare( left, right, operator, Lobj,  Robj, threadSafe );
        throw new ImqUnsupportedTypeComparisonException( 
        		rttExpr.getJavaTypeName( ljt ),  
        		rttExpr.getJavaTypeName( rjt ),
        		operator);
    }

    /**
     * Passes no values and threadSafe false, so every helper reads getResult(); both expressions
     * must already have been evaluated.
     */
    static int compare( rttExpr left, rttExpr right, String operator )
    {
    	return compare(left, right, operator, null, null, false);
    }
    
    /**
     * Any NeoException from a conversion is rethrown as ImqComparisonException with its detail and
     * the operator.
     */
    static int compare( rttExpr left, rttExpr right, String operator, Object lResult, Object rResult, boolean threadSafe )
    {
        try {
                    return genericCompare( left, right, operator, lResult, rResult, threadSafe );

        } catch (NeoException e) {
            String exceptionDetail = e.getDetail();
            // A blank detail is replaced by the exception message, so the rethrown error still has
            // some text.
            if( exceptionDetail.trim().equals("") )
                exceptionDetail = e.getMessage();
            throw new ImqComparisonException(exceptionDetail, operator);
        }
    }

    /**
     * Does nothing: types are checked only when compare runs.
     */
    static void validate( rttExpr left, rttExpr right )
		throws imqException
	{
    }

    /**
     * Represents comparison exceptions at run time.
     * This is thrown when a comparison fails at runtime.
     */
    public static class ImqComparisonException extends ImqRuntimeException
    {
        /**
         * The comparison operator in use, for example "<".
         */
        private String operator;
        private String msg;

        /**
         * Creates a new ImqComparisonException.
         */
        public ImqComparisonException (String msg,
                                         String operator
        )
        {
            
            // The message is kept in this field, and getMsg returns it.
            this.msg = msg;
            this.operator = operator;
        }

        /**
         * Returns the partial error
         * @return the partial error message
         */
        public String getMsg()
        {
            return msg;
        }


        /**
         * Returns the operator that caused the exception
         * @return the operator as a String
         */
        public String getOperator()
        {
            return operator;
        }
    }

}
