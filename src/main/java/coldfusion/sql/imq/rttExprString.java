package coldfusion.sql.imq;

import java.sql.Types;

/**
 * class rttExprString
 *
 *      rttExprString represents a basic unit of an expression
 *      which is referenced in the parsing grammar as <mark_dataref>.
 *      This can be either a:
 *
 *           scalar         - token_stringlit, token_hex_stringlit,
 *                            token_varstringlit
 *           column or row reference
 *                          - rttExprColumnref
 */
class rttExprString extends rttExprRef {

    /**
     * Case conversion modes used by UpperLower.
     */
    static final int NONE  = 0;
    static final int UPPER = 1;
    static final int LOWER = 2;
    
    private int mode = NONE;  // or UPPER or LOWER

    Object processedResult;

	public Object getProcessedResult() {
		return processedResult;
	}

	public void setProcessedResult(Object processedResult) {
		this.processedResult = processedResult;
	}

    /**
     * Constructor
     */
    rttExprString() {}

    /**
     * Constructor for a string expression
     *
     *     @param strVal: string Value
     *
     */
    rttExprString(String strVal) {
        // Literal text has its doubled quotes reduced once at construction, and its type codes are
        // fixed at 9 and 12.
        resultObj = escapeSingleQuotes(strVal);
        colRefExpr = null;
        javaType = STRING;
        sqlType = Types.VARCHAR;
    }

    /**
     * Constructor for a column reference expression resulting in a string value
     *
     *     @param colExpr: column reference expression
     *
     */
    rttExprString(rttExprColumnref colExpr, int Mode) {
        // Type codes are left to the referenced column, which the inherited getters consult.
        resultObj = null;
        colRefExpr = colExpr;
        mode = Mode;
    }

    void setMode(int Mode) {
        mode = Mode;
    }
    
    boolean hasAggrExpr()
    {
        // Used by select-exprlist to decide on breaking up the aggregate portion.
        // rttExprString is never an aggregate, so always false.
        return false;
    }

    void validateGroupBy(rttSelectExprSpec selectSpec)
            throws imqException
    {
        if (this.colRefExpr != null)
            this.colRefExpr.validateGroupBy(selectSpec);
    }

    void validateHaving(rttSelectExprSpec selectSpec) throws imqException
    {
        if (this.colRefExpr != null) {
            this.colRefExpr.validateHaving(selectSpec);
            // The type codes are copied from the column after the having check, so later type
            // checks see the column's types.
            this.javaType = colRefExpr.javaType;
            this.sqlType = colRefExpr.sqlType;
        }
    }

    void UpperLower() {
        // Case conversion applies only to type code 9. Other types pass through unchanged.
        if (getJavaType() == STRING) {
            String result = ((String) getResult());
            if (result != null) {
                switch (mode) {
                case UPPER:
                    result = result.toUpperCase();
                    break;
                case LOWER:
                    result = result.toLowerCase();
                    break;
                }
            }
            
            // The converted value is written back into the column reference, because getResult
            // reads from it when one is present.
            if (colRefExpr != null)
                colRefExpr.resultObj = result;
            else
                resultObj = result;
        }
    }
    
    /**
     * The row-based form converts a copy and returns it, leaving the column untouched.
     */
    String UpperLower(String s) {
    	if (getJavaType() == STRING) {
    		if (s != null) {
	    		switch (mode) {
		            case UPPER:
		            	s = s.toUpperCase();
		            	break;
		            case LOWER:
		            	s = s.toLowerCase();
		            	break;
	            }
    		}
    	}
		return s;	
	}

    void evaluate(TableListIterator tblListIter) throws imqException {
        super.evaluate(tblListIter);
        UpperLower();
    }

    Object evaluate(RowResolvable row) throws imqException {
        Object res = super.evaluate(row);
        return UpperLower((String) res);
    }

    /**
     * Static function to turn all embedded single quote pairs into single quotes.
     *
     * @param s
     *
     * @return String with all embedded single quote pairs reduced to single quotes.
     */
    static String escapeSingleQuotes(String s)
    {
        // A null input is returned as null.
        if (s == null)
            return s;
            
        int beginLoc = 0;
        // Each pair of quotes becomes one quote, scanning left to right without overlap. So it''s
        // becomes it's, and four quotes become two.
        int quoteLoc = s.indexOf("''", beginLoc);
        if (quoteLoc >= 0) {
            StringBuffer workBuff = new StringBuffer();
            
            while (quoteLoc >= 0) {
                // append up to and including first single quote of pair.
                workBuff.append(s.substring(beginLoc, quoteLoc + 1));
                beginLoc = quoteLoc + 2;
                quoteLoc = s.indexOf("''", beginLoc);
            }
            
            // append rest of input string.
            workBuff.append(s.substring(beginLoc));
            
            return workBuff.toString();
        }
        
        return s;
    }
    
}
