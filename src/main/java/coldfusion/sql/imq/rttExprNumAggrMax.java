/*
 * Supplies the MAX-specific seeds and operators that rttExprNumAggr folds over a group. The seeds
 * are negative infinity and Long.MIN_VALUE, so Math.max with any first value returns that value.
 * For example, folding 3, 7 and 5 from -Infinity gives 3, then 7, then stays 7. The Comparable
 * form covers strings and dates.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

/**
 * MAX: the largest non-null value of its expression in a group; numbers, strings (compared
 * case-sensitively), dates and times.
 */
final class rttExprNumAggrMax extends rttExprNumAggr
{
    rttExprNumAggrMax(rttExprNum expr, boolean distinct)
    {
        super(expr, distinct);
    }

    @Override
    void validate(TableList tableList) throws imqException
    {
        super.validate(tableList, MIN_MAX);
    }

    @Override
    String getAggrFuncName()
    {
        return "MAX(expression)";
    }

    @Override
    double getDoubleAggrSeed()
    {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    long getLongAggrSeed()
    {
        return Long.MIN_VALUE;
    }

    @Override
    @SuppressWarnings("unchecked")
    Object aggrOperator(Comparable n1, Comparable n2)
    {
        // On a tie, n1 is kept.
        return n1.compareTo(n2) >= 0 ? n1 : n2;
    }

    @Override
    double aggrOperator(double n1, double n2)
    {
        return Math.max(n1, n2);
    }

    @Override
    long aggrOperator(long n1, long n2)
    {
        return Math.max(n1, n2);
    }

    @Override
    BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2)
    {
        return n1.compareTo(n2) >= 0 ? n1 : n2;
    }
}
