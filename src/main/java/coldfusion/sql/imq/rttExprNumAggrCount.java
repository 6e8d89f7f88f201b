/*
 * Implements COUNT(expression): the result is the number of non-null operand values in a group, as
 * a long. Both evaluate methods count the list from evaluateGroup rather than calling aggrGroup,
 * so the fold operators are never used.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

/**
 * The values are evaluated with nulls dropped, and with DISTINCT duplicates removed, before
 * counting.
 */
final class rttExprNumAggrCount extends rttExprNumAggr
{
	public rttExprNumAggrCount(rttExprNum Expr, boolean AllDistinct)
	{
		super(Expr, AllDistinct);
	}

	@Override
	void validate(TableList tableList) throws imqException
	{
		// COUNT_EXPR lets string and date operands through and makes the result type LONG.
		super.validate(tableList, COUNT_EXPR);
	}

    @SuppressWarnings("unchecked")
    @Override
    void evaluate(TableListIterator tblListIter) throws imqException 
    {    	
    	if ( tblListIter.getEvaluationMode() == 1 )
    	{
    		setResult(getExprColumn().evaluate(tblListIter));
            return;
    	}

	    GroupTableListIterator giter = (GroupTableListIterator)tblListIter;
        // E.g. values 4, null, 4 give 2, or 1 with DISTINCT; an all-null group gives 0 rather than
        // null.
        setResult(new Long(super.evaluateGroup(giter).size()));
    }

    @Override
    Object evaluate(RowResolvable rowResolvable) throws imqException
    {
        Group group = (Group)rowResolvable;
        return((long)(super.evaluateGroup(group).size()));
    }

	@Override
	String getAggrFuncName()
	{
        return "COUNT(expression)";
	}

    /**
     * Fixed results; nothing in this class calls the fold operators.
     */
    @Override
    double aggrOperator(double n1, double n2)
    {
        return 0;
    }

    @Override
    long aggrOperator(long n1, long n2)
    {
        return 0;
    }
    
    @Override
    BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2)
    {
        return null;
    }
    
	@Override
    Object aggrOperator(Comparable n1, Comparable n2)
	{
        return null;
	}
}
