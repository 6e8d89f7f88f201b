/*
 * Represents a numeric expression node that either holds a literal value, whose SQL and Java type
 * codes are fixed by the constructor chosen, or stands for a column reference kept in colRefExpr.
 * The getLong, getDouble and getBigDecimal converters turn the current result, or any object
 * passed in, into a number. Binary operators and aggregates call these converters on their
 * operands' results. Group-by and having checks are passed on to the column reference when there
 * is one, and literals skip them.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.sql.Types;

class rttExprNum extends rttExprRef  
{
    /**
     * True only when the Object constructor was given null; every other constructor leaves it
     * false.
     */
    protected boolean isInitializedNull = false;

    rttExprNum() 
    {
    }

    rttExprNum(Float fObj)
    {
        // The value is widened to a Double while javaType stays FLOAT, so readers must treat
        // resultObj as a Number, since a cast to Float would fail.
        resultObj = new Double(fObj.doubleValue());
        sqlType = Types.REAL;
        javaType = FLOAT;       // resultObj.type is double
    }

    rttExprNum(Double dObj)
    {
        resultObj = dObj;
        sqlType = Types.DOUBLE;
        javaType = DOUBLE;
    }

    rttExprNum(Integer iObj)
    {
        // Likewise an Integer is stored as a Long under javaType INT, e.g. 7 becomes 7L.
        resultObj = new Long(iObj.longValue());
        sqlType = Types.INTEGER;
        javaType = INT;         // resultObj.type is long
    }

    rttExprNum(Long lObj)
    {
        resultObj = lObj;
        sqlType = Types.BIGINT;
        javaType = LONG;
    }

    rttExprNum(Object obj)
    {
        resultObj = obj;
        if(resultObj == null){
            isInitializedNull = true;
        }
        // Whatever the value's class, the codes are NULL and OBJECT, and OBJECT makes
        // rttExprNumBinary's combinedJavaType(int, int) yield OBJECT for any pair it is in.
        sqlType  = Types.NULL;
        javaType = OBJECT;
    }

    rttExprNum(String strObj)
    {
		// The string is stored as returned by rttExprString.escapeSingleQuotes, not as given.
		resultObj = rttExprString.escapeSingleQuotes(strObj);
        sqlType = Types.VARCHAR;
        javaType = STRING;
    }

    rttExprNum(rttExprColumnref colExpr)
    {
        // Only the column reference is set here; resultObj, sqlType and javaType keep their
        // default values.
        colRefExpr = colExpr;
    }

    @Override
    boolean hasAggrExpr() {
        return false;
    }

    rttExprString asRttExprString()
    {
		// A column reference takes priority; otherwise resultObj is cast to String, so this branch
		// needs a string literal.
		if ( colRefExpr != null )
			return new rttExprString(colRefExpr, 0);
		else
			return new rttExprString((String)resultObj);
    }

    @Override
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
    {
        // Literals need no group-by check; only a column reference is checked.
        if ( colRefExpr != null )
            colRefExpr.validateGroupBy(selectSpec);
    }

    @Override
    void validateHaving(rttSelectExprSpec selectSpec) throws imqException
    {
        if ( colRefExpr != null )
            colRefExpr.validateHaving(selectSpec);
    }

    long getLong() throws imqException
    {
        return getLong(getResult());
    }

    long getLong(Object obj) throws imqException
    {
        // Checks run in this order: null, Boolean, Number, Character, String, char[]; e.g.
        // Boolean.TRUE gives 1, '7' gives 7, "42" gives 42, while "4.5" or 'x' throw imqException
        // naming the value's class.
        if(obj == null) {
            return 0L;
        } else if(obj instanceof Boolean) {
            return (Boolean) obj ? 1L : 0L;
        } else if ( obj instanceof Number ) {
            return ((Number)obj).longValue();
        } else if ( obj instanceof Character ) {
            char ch = (Character)obj;
            if ( '0' <= ch && ch <= '9' )
                return Character.digit(ch, 10);
            else
                throw new imqException(obj.getClass().getName()+" -> long");
        } else if ( obj instanceof String ) {
            try {
                // Long.parseLong takes only whole numbers with an optional sign, so "4.5" and " 4"
                // both fail here.
                return Long.parseLong(obj.toString());
            } catch(NumberFormatException ex) {
                throw new imqException(obj.getClass().getName()+" -> long");
            }
        } else if ( obj instanceof char[]) {
            // Any char[] counts as 1, whatever its contents.
            return 1L;
        }

        // Any other class, e.g. a java.util.Date, falls through to this error.
        throw new imqException(obj.getClass().getName()+" -> long");
    }

    double getDouble() throws imqException
    {
        return getDouble(getResult());
    }

    double getDouble(Object obj) throws imqException
    {
        if(obj == null) {
            return 0.0;
        } else if(obj instanceof Boolean) {
            return (Boolean) obj ? 1.0 : 0.0;
        } else if ( obj instanceof Number ) {
            return ((Number)obj).doubleValue();
        } else if ( obj instanceof Character ) {
            char ch = (Character)obj;
            if ( '0' <= ch && ch <= '9' )
                return (double)Character.digit(ch, 10);
            else
                throw new imqException(obj.getClass().getName()+" -> double");
        } else if ( obj instanceof String ) {
            try {
                // Unlike getLong, Double.parseDouble also takes decimals and exponents, so "4.5"
                // gives 4.5 and "1e3" gives 1000.0.
                return Double.parseDouble(obj.toString());
            } catch(NumberFormatException ex) {
                throw new imqException(obj.getClass().getName()+" -> double");
            }
        } else if ( obj instanceof char[]) {
            return 1.0;
        }

        throw new imqException(obj.getClass().getName()+" -> double");
    }

    public BigDecimal getBigDecimal() throws imqException
    {
        return getBigDecimal(getResult());
    }
    
    /**
     * Null gives 0, as in getLong and getDouble (a null DECIMAL cell in arithmetic).
     */
    public BigDecimal getBigDecimal(Object obj) throws imqException
    {
        if ( obj == null ) {
            return BigDecimal.ZERO;
        } else if ( obj instanceof BigDecimal ) {
            // An existing BigDecimal is returned as the same instance, keeping its scale.
            return (BigDecimal)obj;
        } else if ( obj instanceof Number ){
            try {
                // Going through toString keeps the decimal form: a Double 0.1 becomes exactly 0.1,
                // while NaN or infinity, whose strings are not numbers, raise imqException.
                return new BigDecimal(obj.toString());
            } catch(NumberFormatException ex) {
                throw new imqException(obj.getClass().getName()+" -> BigDecimal");
            }
        } else if ( obj instanceof String ){
            try {
                return new BigDecimal(obj.toString());
            } catch(NumberFormatException ex) {
                throw new imqException(obj.getClass().getName()+" -> BigDecimal");
            }
        } else if ( obj instanceof Character ) {
            char ch = (Character)obj;
            if ( '0' <= ch && ch <= '9' )
                return new BigDecimal(obj.toString());
            else
                throw new imqException(obj.getClass().getName()+" -> BigDecimal");
        } else if ( obj instanceof char[]) {
            return new BigDecimal(1);
        } else if ( obj instanceof Boolean ) {
            return ((Boolean)obj ? new BigDecimal(1) : new BigDecimal(0));
        }

        throw new imqException(obj.getClass().getName()+" -> BigDecimal");
    }   
}
