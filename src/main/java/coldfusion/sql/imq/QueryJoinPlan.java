package coldfusion.sql.imq;

/**
 * The plan that a join's WHERE condition is optimized into (rttExprCond.optimize): the
 * conditions pass it down to their parts as they are rewritten. It carries no state of its own.
 */
final class QueryJoinPlan
{
}
