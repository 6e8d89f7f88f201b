/*
 * Implements COUNT(*): the result is the number of rows in the group, nulls included, as a long.
 * No operand is validated or evaluated, and the fold operators return fixed values that nothing
 * here calls.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.sql.Types;

final class rttExprNumAggrCountstar extends rttExprNumAggr 
{
    @Override
    void validate(TableList tableList) throws imqException 
    {
	    // The type is fixed at LONG and BIGINT without any operand check, and the metadata is
	    // marked as known.
	    javaType = LONG;
	    sqlType = Types.BIGINT;
        metaDataKnown = true;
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
	    // Rows are counted directly, so a group of three rows whose values are all null still
	    // gives 3, where COUNT(expression) gives 0.
	    setResult(new Long(giter.getGroupSize()));
    }

	@Override
	Object evaluate(RowResolvable row) throws imqException
    {
		Group grp = (Group)row;
		return (long)grp.size();
	}

	@Override
	String getAggrFuncName()
	{
		return "COUNT(*)";
	}

	@Override
    Object aggrOperator(Comparable n1, Comparable n2)
	{
        return null;
	}

    @Override
    double aggrOperator(double n1, double n2)
    {
        return 0.0;
    }

    @Override
    long aggrOperator(long n1, long n2)
    {
		return 0L;
	}
	
    @Override
    BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2)
    {
        return null;
    }	
}
