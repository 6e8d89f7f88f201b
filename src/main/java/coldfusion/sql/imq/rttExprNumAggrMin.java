/*
 * Keeps the smaller of each pair of values, so folding a group's values through aggrOperator ends
 * at the minimum. The seeds are the largest values of their types, so the first real value
 * replaces them.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

/**
 * MIN: the smallest non-null value of its expression in a group; numbers, strings (compared
 * case-sensitively), dates and times.
 */
final class rttExprNumAggrMin extends rttExprNumAggr
{
    rttExprNumAggrMin(rttExprNum expr, boolean distinct)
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
        return "MIN(expression)";
    }

    @Override
    double getDoubleAggrSeed()
    {
        // Positive infinity is the identity of min: min(+inf, 7.5) is 7.5.
        return Double.POSITIVE_INFINITY;
    }

    @Override
    long getLongAggrSeed()
    {
        return Long.MAX_VALUE;
    }

    @Override
    @SuppressWarnings("unchecked")
    Object aggrOperator(Comparable n1, Comparable n2)
    {
        // On a tie (compareTo gives 0) n1 is kept. Strings compare by character code, so "B" (66)
        // is smaller than "a" (97).
        return n1.compareTo(n2) <= 0 ? n1 : n2;
    }

    @Override
    double aggrOperator(double n1, double n2)
    {
        return Math.min(n1, n2);
    }

    @Override
    long aggrOperator(long n1, long n2)
    {
        return Math.min(n1, n2);
    }

    @Override
    BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2)
    {
        // compareTo ignores scale, so 1.0 and 1.00 tie and n1's scale is kept.
        return n1.compareTo(n2) <= 0 ? n1 : n2;
    }
}
