package coldfusion.sql.imq;

import java.math.BigDecimal;
import java.util.List;

/**
 * AVG reuses the SUM fold and divides the result by the number of non-null values summed
 * (distinct ones with DISTINCT).
 */
final class rttExprNumAggrAvg extends rttExprNumAggrSum 
{
    public static final int DEFAULT_BIGDECIMAL_SCALE = 4;

    @Override
    void evaluate(TableListIterator tblListIter) throws imqException 
    {
        // if we are in NON_AGGREGATE MODE or there are no elements in the group, return
        if ( tblListIter.getEvaluationMode() == 1 ) {
            super.evaluate(tblListIter);
            return;    
        }
        // the non-null values of the group, collected once: their sum over their count
        List<Object> values = evaluateGroup((GroupTableListIterator)tblListIter);
        setResult(aggrGroup(values));
	    int groupSize = values.size();
	    if ( groupSize == 0 || resultObj == null ) return;

	    switch ( javaType ) {
	    case LONG: 
                // Long division truncates: a sum of 7 over 2 rows gives 3.
                resultObj = new Long(((Number)resultObj).longValue() / groupSize);
	        break;

	    case DOUBLE: 
                resultObj = new Double(((Number)resultObj).doubleValue() / groupSize);
	        break;
            
        case BIGDECIMAL:                    
            // The quotient always has scale 4: 10 over 3 rows gives 3.3333.
            resultObj = ((BigDecimal)resultObj).divide(new BigDecimal(groupSize), DEFAULT_BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_DOWN);
            break;
	    }
    }
    
    @Override
    Object evaluate(RowResolvable group) throws imqException 
    {
	    List<Object> values = evaluateGroup((Group)group);
	    Object sum = aggrGroup(values);
	    int groupSize = values.size();
	    // Checked after the sum is taken, so the sum is never divided by 0.
	    if ( groupSize == 0 || sum == null ) return null;

	    switch ( javaType ) {
	    case LONG: 
                return ( ((Number)sum).longValue() / groupSize );

	    case DOUBLE: 
                return ( ((Number)sum).doubleValue() / groupSize );

        case BIGDECIMAL: 
            return ( ((BigDecimal)sum).divide(new BigDecimal(groupSize), DEFAULT_BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_DOWN) );
	    }
        
	    return null;
    }

	@Override
    String getAggrFuncName()
	{
		return "AVG(expression)";
	}
}
