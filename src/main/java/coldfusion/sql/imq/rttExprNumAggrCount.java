package coldfusion.sql.imq;

import java.math.BigDecimal;

/**
 * Without DISTINCT the result is the group size. Only with DISTINCT are the values evaluated, with
 * nulls dropped and duplicates removed before counting.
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
        if(distinctFlag) {
            // Only the size of the collected list is used; the aggrOperator overrides below are
            // never reached.
            setResult(new Long(super.evaluateGroup(giter).size()));
        }
        else {
            setResult(new Long(giter.getGroupSize()));
        }
    }

    @Override
    Object evaluate(RowResolvable rowResolvable) throws imqException
    {
        Group group = (Group)rowResolvable;
        if(distinctFlag) {
            return((long)(super.evaluateGroup(group).size()));
        }
        return((long)(group.size()));
    }

	@Override
	String getAggrFuncName()
	{
        return "COUNT(expression)";
	}

    /**
     * Both evaluate overrides count directly, so these return values never affect the result.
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
