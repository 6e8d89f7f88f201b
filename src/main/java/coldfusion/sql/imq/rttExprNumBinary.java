/*
 * Base of two-operand arithmetic: both operands are evaluated, left then right, and subclasses
 * combine their results by the type fixed in validate. combinedJavaType works out that type from
 * the operands' types. When exactly one side is numeric, the other side's null or blank string
 * result is replaced by "0" so that it converts cleanly.
 */
package coldfusion.sql.imq;

abstract class rttExprNumBinary extends rttExprNum 
{
    rttExprNum Le, Re;

    rttExprNumBinary(rttExprNum left, rttExprNum right)
    {
		Le = left;
		Re = right;
    }
	
    @Override
    void evaluate(TableListIterator tblListIter) throws imqException 
    {
	    Le.evaluate(tblListIter);
	    Re.evaluate(tblListIter);
    }

	@Override
	Object evaluate(RowResolvable row) throws imqException
    {
		// Returns the pair of operand values, left first, for subclasses to combine.
		return new Object[]{Le.evaluate(row), Re.evaluate(row)};
	}
	
    @Override
    void validate(TableList tableList) throws imqException 
    {
	    Le.validate(tableList);
	    Re.validate(tableList);
	    // The operand overload is used here and tolerates one non-numeric side; validateHaving
	    // uses the int overload, which in this class throws for any non-numeric side other than
	    // OBJECT.
	    javaType = combinedJavaType(Le, Re);
	    sqlType = rttExpr.JavaToSqlMapping(javaType);
    }

	@Override
    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
	{
		Le.validateGroupBy(selectSpec);
		Re.validateGroupBy(selectSpec);
	}

    @Override
    void validateHaving(rttSelectExprSpec selectSpec) throws imqException 
    {
        Le.validateHaving(selectSpec);
        Re.validateHaving(selectSpec);
        int Ljt = Le.getJavaType();
        int Rjt = Re.getJavaType();
        javaType = combinedJavaType(Ljt, Rjt);
        sqlType = rttExpr.JavaToSqlMapping(javaType);
    }

    void setResultObject(long lv)
    {
        resultObj = new Long(lv);
    }

    void setResultObject(double dv)
    {
        resultObj = new Double(dv);
    }

    int combinedJavaType(int lt, int rt) throws imqException 
    {
        // OBJECT on either side wins before the numeric check, so no exception is raised for it.
        if ( lt == OBJECT || rt == OBJECT )
			return OBJECT;

		if ( rttExpr.isNumeric(lt) == false || rttExpr.isNumeric(rt) == false)
			throw new imqException("Cannot apply the binary numeric operator [*|/] on a non numeric type");

		// Both codes are compared as plain ints and the larger is kept.
		return lt < rt ? rt : lt;
    }

    int combinedJavaType(rttExprNum re, rttExprNum le) throws imqException 
    {
        // Parameters bind by position: le is the second argument, which validate passes as Re.
        int leJavaType = le.getJavaType();
        int reJavaType = re.getJavaType();
        boolean isLeNumeric = rttExpr.isNumeric(leJavaType);
        boolean isReNumeric = rttExpr.isNumeric(reJavaType);
        if(isLeNumeric && isReNumeric) {
            return leJavaType > reJavaType ? leJavaType : reJavaType;
        }
        else if(isReNumeric) {
            // Only the numeric side's type is kept, and the other side's null or blank string
            // result becomes "0", so a blank plus 5 converts as 0 + 5.
            handleEmptyStringObject(le);
            return(reJavaType);
        }
        else if(isLeNumeric) {
            handleEmptyStringObject(re);
            return(leJavaType);
        }
        else {
            // With neither side numeric the int overload decides, and a subclass may override it.
            return(combinedJavaType(leJavaType, reJavaType));
        }
    }

    @Override
    boolean hasAggrExpr()
    {
		return Le.hasAggrExpr() || Re.hasAggrExpr();
    }
    
    /*
     * A null string operand or a blank string is treated as 0
     */
    void handleEmptyStringObject(rttExprNum num) { 
        // E.g. a result of "   ", or a null result on a STRING operand, is set to "0"; a non-blank
        // string such as "abc" is left as is.
        if(((num.getJavaType() == STRING) && (num.getResult() == null)) || ((num.getResult() instanceof String) && (((String)num.getResult()).trim().isEmpty())))
            num.setResult("0");
    }
}
