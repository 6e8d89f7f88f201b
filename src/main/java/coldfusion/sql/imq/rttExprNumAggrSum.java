/*
 * Adds pairs of values in each numeric representation the aggregation uses, so folding a group's
 * values through aggrOperator gives its sum. The no-argument constructor lets the subclass build
 * itself without an expression.
 */
package coldfusion.sql.imq;

import java.math.BigDecimal;

/**
 * SUM: adds the non-null numeric values of its expression in a group; AVG extends it.
 */
class rttExprNumAggrSum extends rttExprNumAggr
{
    rttExprNumAggrSum()
    {
    }

    rttExprNumAggrSum(rttExprNum expr, boolean distinct)
    {
        super(expr, distinct);
    }

    @Override
    void validate(TableList tableList) throws imqException
    {
        super.validate(tableList, SUM_AVG);
    }

    @Override
    String getAggrFuncName()
    {
        return "SUM(expression)";
    }

    /** Only numbers are summed (validate refuses other operands); they are added as doubles here. */
    @Override
    Object aggrOperator(Comparable n1, Comparable n2)
    {
        return rttExpr.castToDouble(n1) + rttExpr.castToDouble(n2);
    }

    @Override
    double aggrOperator(double n1, double n2)
    {
        return n1 + n2;
    }

    @Override
    long aggrOperator(long n1, long n2)
    {
        // Long addition wraps without an error: Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
        return n1 + n2;
    }

    @Override
    BigDecimal aggrOperator(BigDecimal n1, BigDecimal n2)
    {
        // BigDecimal.add keeps the larger scale: 1.5 plus 2.25 is 3.75.
        return n1.add(n2);
    }
}
